package com.cyteto.v20.flyer2;

import com.cyteto.v20.application.BsmRuntimeException;
import com.cyteto.v20.locale.LocalizedString;

/**
 * A file could not be changed because another user holds its lock.
 */
public class LockException extends BsmRuntimeException {

    private static final long serialVersionUID = 1L;

    public LockException( Lock lock ) {
        super( new LocalizedString( "Flyer", "File '$0' is locked", lock.getLockedFile().toString() ) );
    }

}
