/*
 * Holds, without setters, the timestamp and message text of one plain protocol entry;
 * SimpleProtocol.log stamps it with the time of logging.
 */
package com.cyteto.v20.report.simple;

import com.cyteto.v20.util.DateTime;

/**
 * A protocol entry.
 *
 */
public class SimpleProtocolEntry
{


    private DateTime date;
    private String message;


    public SimpleProtocolEntry( DateTime date, String message )
    {
        this.date = date;
        this.message = message;
    }


    public DateTime getDate()
    {
        return date;
    }


    public String getMessage()
    {
        return message;
    }


}
