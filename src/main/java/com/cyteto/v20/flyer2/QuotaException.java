package com.cyteto.v20.flyer2;

import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.locale.LocalizedString;

/**
 * A folder's file storage could not be reached or created because of a storage limit.
 */
public class QuotaException extends BsmException {

    private static final long serialVersionUID = 1L;

    public QuotaException( String folderId ) {
        super( new LocalizedString( "Flyer", "Quota exceeded for folder '$0'", folderId ) );
    }

}
