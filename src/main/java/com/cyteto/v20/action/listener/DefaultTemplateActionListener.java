package com.cyteto.v20.action.listener;

import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentValidator;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.ActionListenerHelper;

import java.awt.event.ActionEvent;

/**
 * This class provides checking the document's validity
 * and additional member functions.
 */
public class DefaultTemplateActionListener
implements ExtendedActionListener {


    /**
     * The helper is bound to this listener, so actionPerformed hands each event to it for dispatch
     * to this object's methods.
     */
    private ActionListenerHelper actionHelper = new ActionListenerHelper( this );


    @Override
    public void actionPerformed( ActionEvent actionEvent ) throws Exception {
        actionHelper.handle( actionEvent );
    }


    /**
     * Creates a DocumentValidator, performs validity checks for the
     * document and adds the document's messages.
     *
     * @param document the document to check
     * @return true if validity checking was successful, false otherwise
     */
    public boolean validityChecking( ActionEvent actionEvent, Document document ) {
        DocumentValidator validator = new DocumentValidator();
        DocumentValidity validity = validator.validate( document );
        // The validity stored on the document is cleared before the validator result is merged
        // with document.getValidity(), so the stored value is replaced rather than accumulated.
        document.setValidity( null );

        // add document's message
        if( validity == null ) {
            validity = document.getValidity();
        } else {
            validity.add( document.getValidity() );
        }

        // mark failure if validity is not null
        if( validity != null ) {
            document.setValidity( validity );
            // Any non-null merged validity counts as failure, however many fields it marks.
            return false;
        }
        return true;
    }


    /**
     * Called through the helper for the command "BeforeInsert". Does nothing here.
     */
    public void beforeInsert( ActionEvent actionEvent, Document document ) {
    }


    /**
     * Called through the helper for the command "BeforeUpdate". Does nothing here.
     */
    public void beforeUpdate( ActionEvent actionEvent, Document document ) {
    }


    /**
     * Called through the helper for the command "AfterUpdate". Does nothing here.
     */
    public void afterUpdate( ActionEvent actionEvent, Document document ) {
    }


    @Deprecated
    protected DocumentValidity invalidate( Document document, DocumentValidity validity, String field, LocalizedString message ) {
        return document.markError( field, message );
    }


    @Deprecated
    protected DocumentValidity warn( Document document, DocumentValidity validity, String field, LocalizedString message ) {
        return document.markWarning( field, message );
    }

}
