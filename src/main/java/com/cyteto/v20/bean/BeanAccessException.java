/*
 * Runtime error raised when a bean field may not be read or written. It carries the field's name
 * alongside the localized message.
 */
package com.cyteto.v20.bean;

import com.cyteto.v20.application.BsmRuntimeException;
import com.cyteto.v20.locale.LocalizeableObject;

public class BeanAccessException extends BsmRuntimeException {

    private static final long serialVersionUID = 1L;

    private String field;
    
    public BeanAccessException( String field, LocalizeableObject message ) {
        super( message );
        this.field = field;
    }
    
    public String getField() {
        return field;
    }
    
}
