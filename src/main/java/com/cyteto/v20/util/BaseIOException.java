package com.cyteto.v20.util;

import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.locale.LocalizedString;

import java.io.IOException;

/**
 * Base class for I/O exceptions.
 * Wraps an IOException as root cause and provides
 * a localized message naming the exception class.
 */
public class BaseIOException extends BsmException {
    
    private static final long serialVersionUID = 1L;        
        
    public BaseIOException( IOException ex ) {
        
        rootCause = ex;

        localizedMessage = new LocalizedString(
            "BaseIOException", ex.getClass().getName() );
        
    }

}
