package com.cyteto.v20.access;

import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.Phrase;

/**
 * Thrown when the current user lacks the access an operation on a document or a resource needs.
 */
public class AccessException extends BsmException {

    private static final long serialVersionUID = 1L;


    /**
     * The message names the document's type and link, e.g. "No access to Order Default.Order.12".
     */
    public AccessException( Document document ) {

        super( Phrase.noAccessTo( document == null
                ? Loc.name( "Document" )
                : Loc.name( document.getType() ).append( " ", Loc.untranslated( String.valueOf( document.createDocumentLink() ) ) ) ) );
    }


    public AccessException( LocalizeableObject message ) {

        super( message );
    }

}
