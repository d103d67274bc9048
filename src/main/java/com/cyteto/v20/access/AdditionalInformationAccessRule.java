package com.cyteto.v20.access;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;

/**
 * An "AdditionalInformation" document belongs to the document its field "Document" links to
 * (see {@link Document#getAdditionalInformation(boolean)}). This rule gives the user the same
 * access to it as to that document.
 */
public class AdditionalInformationAccessRule implements AccessRule {

    private static final long serialVersionUID = 1L;

    private static final String DOCUMENT_TYPE = "AdditionalInformation";


    @Override
    public AccessResult evaluate( Document document ) {

        AccessResult result = new AccessResult().setAccess( (byte) 0 );

        Application application = document.getApplication();
        if( application == null || !DOCUMENT_TYPE.equals( document.getType() ) || !document.hasValue( "Document" ) ) {
            return result;
        }

        Value value = document.getValue( "Document" );
        if( value == null || value.isNull() ) {
            return result;
        }

        // The owning document is loaded without the load's own check, because its access is
        // evaluated here for the same user.
        DocumentLink link = new DocumentLink( value.documentLinkValue() );
        link.setAccessControl( false );

        try {

            Document owner = application.getDocument( document.getClientId(), link, false );
            AccessManager accessManager = application.getAccessManager();
            if( owner != null && accessManager != null ) {
                result.setAccess( accessManager.getAccess( owner ) ).setNote( DOCUMENT_TYPE + ": " + link );
            }

        } catch( AccessException | DataNotFoundException ex ) {
            // an owner that cannot be read grants nothing
        }

        return result;
    }

}
