/*
 * Lets the user choose files in numbered upload slots. On OK it adds them to the flyer folder of a
 * host document, appends each file's URL to a collection field of the host, and saves the host.
 * getView builds the view once from a layout resource, then createFields adds the slot values and
 * table rows. actionPerformed handles "OK", handles "More" by adding five slots, and closes the
 * dialog on any other command. getView must run before actionPerformed, because view is only
 * assigned there.
 */
package com.cyteto.v20.gui;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.FileManager;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.flyer.DocumentBasedFlyerConfig;
import com.cyteto.v20.flyer.Flyer;
import com.cyteto.v20.flyer.Folder;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.gui.view.LocalizeableComponent;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class MultiUploadDialog implements ExtendedActionListener {

    private View view;
    private Application application;
    private Document host;
    private String fieldName;
    /**
     * The initial slot count is 10. A new value takes effect at the next createFields and in the
     * OK loop.
     */
    private int slotCount = 10;

    public MultiUploadDialog( Application application, Document host, String fieldName ) {
        this.application = application;
        this.host = host;
        this.fieldName = fieldName;
    }

    public View getView() {
        if ( view == null ) {
            view = application.getViewManager().createView();
            // If the layout cannot be read, the error is logged and the slots are still added to
            // the bare view.
            try {
                RapidView rapidView = new RapidView( application, view, "MultiUploadDialog.rav" );
                rapidView.install( view );
                view.redisplay();
            } catch ( IOException ex ) {
                application.log( ex );
            }

            /*
             Add the upload slots to the gui tree, so the view can hold
             as many slots as slotCount asks for.
             */
            createFields();
            view.setActionListener( this );
        }
        return view;
    }

    private void createFields() {
        Document document = view.getDocument();
        document.setProperty( "Multipart", new Value( "1" ) );
        for ( int i = 0; i < slotCount; ++i ) {
            // Existing slots are skipped, so repeated calls after "More" add only the new indexes
            // and never reset chosen files.
            if ( !document.hasValue( "File_" + i ) ) {
                try {
                    document.addValue( "File_" + i, new Value( "" ), false );
                } catch ( DuplicateValueException e ) {
                }
                document.setProperty( "File_" + i, "ShowLoadButton", new Value( true ) );
            }
        }

        for ( int i = 0; i < slotCount; ++i ) {
            // Each slot gets a row with a label showing i+1, so File_0 is labeled "1", and its
            // field placed at the next geometry. The row is skipped when the table already holds a
            // component at the label's position.
            Geometry geometry = new Geometry( 1, 1, 0, i );
            if ( view.get( "UploadTable", geometry.getX(), geometry.getY() ) == null ) {
                ViewComponent c = view.addLabel( geometry, "" + ( i + 1 ), null, "UploadTable" );
                ( (LocalizeableComponent) c ).setAutoTranslate( false );
                geometry = geometry.next();
                c = view.addField( geometry, "File_" + i, "UploadTable" );
            }
        }
    }

    public int getSlotCount() {
        return slotCount;
    }

    public void setSlotCount( int slotCount ) {
        this.slotCount = slotCount;
    }

    @Override
    public void actionPerformed( ActionEvent e ) throws Exception {
        if ( e.getActionCommand().equals( "OK" ) ) {
            FileManager fileManager = Server.getServer().getFileManager();

            Flyer flyer = (Flyer) application.getModule( "Flyer" );
            Folder folder = flyer.getFolder( host );
            Document document = view.getDocument();

            try {
                String comment = "";
                Document config = ( (DocumentBasedFlyerConfig) folder.getFlyer().getConfig() ).getDocument();
                ValueList collection = host.collectionValue( fieldName );
                String url = ( (ServletApplication) application ).getServerURL() + "/"
                        + config.stringValue( "FilesAlias" ) + "/"
                        + folder.getDocument().intValue( "Id" );

                for ( int i = 0; i < slotCount; i++ ) {
                    String field = "File_" + i;
                    // A slot may yield several files or none, and a null array simply skips the
                    // slot.
                    File[] files = fileManager.getFileObjects( document, field );
                    for ( int j = 0; files != null && j < files.length; j++ ) {
                        String filename = files[ j ].getName();
                        // Each file is added to the folder under its own name and then deleted
                        // from disk. Its URL is appended to the host's collection.
                        folder.addFile( filename, new FileInputStream( files[ j ] ), application.getUser(), comment );
                        files[ j ].delete();

                        collection.add( new Value( url + "/" + filename ) );
                    }
                }
                // The dialog is closed before the host is saved, so a save error is shown in the
                // current view instead.
                application.close( view );
                try {
                    host.save( true );
                } catch ( BsmException ex ) {
                    application.getCurrentView().show( ex );
                }
            } catch ( IOException ex ) {
                // An I/O failure leaves the dialog open with an error message. Files already added
                // before the failure stay in the folder.
                view.showMessage(
                        application.getCaption( "Flyer", "Error copying directory" ) + ": " + ex.getMessage() );
            }
        } else if ( e.getActionCommand().equals( "More" ) ) {
            // Adds five more slots, for example 10 to 15, then rebuilds only the missing rows and
            // redisplays the view.
            slotCount += 5;
            createFields();
            view.redisplay();
        } else {
            // Any other command closes the dialog without storing files or saving the host.
            application.close( view );
        }
    }
}
