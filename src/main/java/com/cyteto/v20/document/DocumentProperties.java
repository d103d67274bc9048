package com.cyteto.v20.document;

import com.cyteto.v20.access.model.IndividualAccessRights;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.gui.SimpleInputDialog;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.ActionListenerHelper;

import java.awt.event.ActionEvent;
import java.text.ParseException;

/**
 * A dialog with the properties of a document: its type, datastore, creation and change stamps and
 * its access rights. The owner of the document, or anyone while it has no rights, may change the
 * rights; OK puts them into the document and, when asked for, saves it.
 */
public class DocumentProperties {

    private static final String ACCESS_RIGHTS = "AccessRights";

    private static final String[] STAMP_FIELDS = {
        Document.CREATED_FIELD_NAME, Document.CREATED_BY_FIELD_NAME,
        Document.LAST_MODIFIED_FIELD_NAME, Document.LAST_MODIFIED_BY_FIELD_NAME };

    private final Application application;

    private final Document document;

    private final boolean save;

    private final boolean mayChangeRights;

    private final Document data;

    private final SimpleInputDialog dialog;


    /**
     * @param save whether OK saves the document, for documents that no view of their own saves
     */
    public DocumentProperties( Application application, Document document, boolean save ) {
        this.application = application;
        this.document = document;
        this.save = save;

        IndividualAccessRights rights = document.getAccessRights();
        mayChangeRights = rights == null || rights.getOwner() == null
            || application.getAccessManager().isOwner( application.getUser(), rights );

        data = new Document( application );
        data.addValue( "Type", new Value( application.getCaption( "Document", document.getType() ) ), false );
        data.setProperty( "Type", "Enabled", new Value( false ) );
        data.addValue( "Datastore", new Value( document.getDatastoreName() ), false );
        data.setProperty( "Datastore", "Enabled", new Value( false ) );
        for ( String field : STAMP_FIELDS ) {
            if ( document.hasValue( field ) ) {
                data.addValue( field, new Value( document.getValue( field ) ), false );
                data.setProperty( field, "Enabled", new Value( false ) );
            }
        }
        data.addValue( ACCESS_RIGHTS, new Value( rights == null ? null : rights.format() ), false );
        data.setProperty( ACCESS_RIGHTS, "Enabled", new Value( mayChangeRights ) );

        // The default buttons fire "OK" and "Cancel", handled by oK and cancel.
        dialog = new SimpleInputDialog(
            new LocalizedString( "System", "Properties of $0", document.getDisplayName( true ) ).toString( application ),
            data, new ActionListenerHelper( this ) );
    }


    public View getView() {
        return dialog;
    }


    /**
     * Empty rights remove the rights of the document. Rights that cannot be read are reported and
     * the dialog stays open.
     */
    public void oK( ActionEvent e, View view ) throws Exception {
        if ( mayChangeRights ) {
            String text = data.stringValue( ACCESS_RIGHTS );
            IndividualAccessRights rights = null;
            if ( text != null && text.trim().length() > 0 ) {
                try {
                    rights = new IndividualAccessRights( text.trim() );
                } catch ( ParseException ex ) {
                    view.showError( new LocalizedString( "Error", "Invalid access rights: $0", text ) );
                    return;
                }
            }
            document.setAccessRights( rights );
            if ( save ) {
                document.save( true );
            }
        }
        application.close( view );
    }


    public void cancel( ActionEvent e, View view ) throws Exception {
        application.close( view );
    }

}
