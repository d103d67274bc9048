package com.cyteto.v20.flyer2;

import com.cyteto.v20.application.BsmRuntimeException;

/**
 * The file storage of Flyer failed (a directory or file could not be read or written).
 */
public class BackendProblem extends BsmRuntimeException {

    private static final long serialVersionUID = 1L;

    public BackendProblem( Throwable rootCause ) {
        super( rootCause );
    }

    @Override
    public String getMessage() {
        Throwable cause = getRootCause();
        return cause != null ? cause.getMessage() : super.getMessage();
    }

}
