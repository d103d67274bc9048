/*
 * Exposes a comparable date-time as both a Date and LocalDateTime.
 */
package com.cyteto.v20.util;

import java.time.LocalDateTime;
import java.util.Date;

public interface DateTimeBase extends Comparable<DateTimeBase>
{

    public Date getTimeImpl();
    
    
    public LocalDateTime getLocalDateTime();

}
