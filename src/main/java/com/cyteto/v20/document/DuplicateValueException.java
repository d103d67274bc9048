package com.cyteto.v20.document;

import com.cyteto.v20.application.BsmRuntimeException;
import com.cyteto.v20.locale.Loc;

/**
 * Thrown when a field is added to a document that already has a field of that name. It is
 * unchecked, since fields are mostly added by code that knows the names it adds.
 */
public class DuplicateValueException extends BsmRuntimeException {

    private static final long serialVersionUID = 1L;


    public DuplicateValueException( String message ) {
        super( Loc.untranslated( message ) );
    }

}
