/*
 * Builds an admin form for one named datastore and runs column maintenance on it through
 * SQLDatastore. The form's document holds two values: a Template value, chosen from the
 * datastore's global template types registered as a collection, and a secret Password value. Every
 * handler reads the chosen template through getTemplate, which shows a message and returns null
 * when none is chosen or found. Finding unused columns only lists them, and creating missing
 * columns runs a structure check. Deleting first asks for the user's password and a confirmation,
 * and then a Deleter drops each column.
 */
package com.cyteto.v20.datastore.admin;

import com.cyteto.bsmcommons.StringList;
import com.cyteto.v20.BSM;
import com.cyteto.v20.J;
import com.cyteto.v20.access.password.PasswordManager;
import com.cyteto.v20.access.password.util.PasswordUtils;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.dialog.AnswerListener;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.util.ActionListenerHelper;

import java.awt.event.ActionEvent;
import java.util.List;

public class DatastoreAdminView extends View {
 
    /**
     * Set as the view's action listener in installGui; the buttons there carry action strings
     * named after this class's public handlers.
     */
    private ActionListenerHelper actions
        = new ActionListenerHelper( this );
    

    private String datastoreName;
    
    
    public DatastoreAdminView( Application application, String datastoreName ) {
        
        super( application );
        this.datastoreName = datastoreName;
        installGui();
       
    }
    
    
    public void findUnusedColumns( ActionEvent actionEvent, View view ) throws Exception {

        // A null result means getUnusedColumns has already reported why. Unlike
        // deleteUnusedColumns, an empty list is not singled out here.
        List<String> unused
            = getUnusedColumns();
        if( unused == null ) return; // error message already shown
        application.showMessage( StringList.toString( unused, "\n" ) );
        
    }
    
    
    public void deleteUnusedColumns( ActionEvent actionEvent, View view ) throws Exception {

        List<String> unused
            = getUnusedColumns();
        if( unused == null ) return; // error message already shown
        if( unused.isEmpty() ) {
            showMessage( "No unused columns found" );
            return;
        }
        
        Application application = view.getApplication();
        Document document = view.getDocument();
        // The Password field starts with a random value from installGui, so the user must
        // overwrite it with their own password before this check passes.
        String password = document.stringValue( "Password" );
        PasswordManager passwordManager = application.getComponentOfType( PasswordManager.class );
        if( !passwordManager.passwordOK(
            application.getUser(), password ) ) {
            showMessage(
                new LocalizedString( "Password", "Wrong password" ) );
            return;
        }
        
        String columns = StringList.toString( unused, "\n" );
        
        // Deletion waits for the user's answer to the dialog and is carried out by the Deleter.
        // The columns listed in the prompt are the ones it will drop.
        BSM.answer(
            application, Phrase.reallyDelete( columns ),
            new Deleter( view, unused ),
            BSM.Answer.YES, BSM.Answer.CANCEL
        );
        
    }
    
    
    /**
     * Holds the column list captured when the dialog opened; the template is read again from the
     * form when the answer arrives.
     */
    class Deleter implements AnswerListener {
        
        private View view;
        private List<String> unused;
        
        
        public Deleter( View view, List<String> unused ) {
            this.view = view;
            this.unused = unused;
        }

        
        @Override
        public void afterAnswer( BSM.Answer answer ) {
            
            if( answer == BSM.Answer.YES ) {
                
                Application application = view.getApplication();
                
                DocumentTemplate template = getTemplate();
                // If the Template field was cleared after the prompt, getTemplate reports it and
                // nothing is dropped.
                if( template == null ) return;

                StringList log = new StringList( "\n" );
                
                // The cast follows getUnusedColumns, which returned a list only when the datastore
                // under this name was an SQLDatastore.
                SQLDatastore sqlDatastore = (SQLDatastore)application.getDatastore( datastoreName );
                for( String column : unused ) {
                    // Each column is dropped on its own. A DatastoreException is logged, recorded
                    // in the report, and the loop moves on. For example, with three columns where
                    // the second fails, the report has two Deleted lines and one error line.
                    try {
                        sqlDatastore.dropColumnByColumnName( template, column );
                        log.add( "Deleted " + column );
                    }
                    catch( DatastoreException ex ) {
                        BsmLogger.log( ex );
                        log.add( "Error at column " + column + ": " + ex.getMessage() );
                    }
                }
                
                showMessage( log.toString() );
                
            }
            
        }

        
    }
    
    
    private List<String> getUnusedColumns() {
        
        Application application = getApplication();
        
        Datastore datastore = application.getDatastore( datastoreName );
        // A missing datastore is null and also fails this instanceof test, so it gets the same
        // message.
        if( !( datastore instanceof SQLDatastore ) ) {
            showMessage( Phrase.mustBe( Loc.name( "DatastoreType" ).append( "SQL" ) ) );
            return null;
        }
        
        DocumentTemplate template = getTemplate();
        if( template == null ) return null;
        
        SQLDatastore sqlDatastore = (SQLDatastore)datastore;
        return sqlDatastore.findUnusedColumns( template );
        
    }
    
    
    private DocumentTemplate getTemplate() {
        
        Document document = getDocument();
        String templateName = document.stringValue( "Template" );
        if( J.isNull( templateName ) ) {
            showMessage( Phrase.mustNotBeEmpty( Loc.name( "Template" ) ) );
            return null;
        }
        
        DocumentTemplate template
            = application.getTemplate( datastoreName, templateName );
        
        if( template == null ) {
            showMessage( 
                Phrase.notFound( Loc.name( "Template" ).append( templateName ) ) );
            return null;
        }
        
        return template;

    }
    

    public void createMissingColumns( ActionEvent actionEvent, View view ) throws Exception {
        
        Application application = view.getApplication();
        
        // The template is looked up only to require a valid selection; checkStructure(true, true)
        // then runs on the datastore as a whole, not for that template.
        DocumentTemplate template = getTemplate();
        if( template == null ) return;
        
        SQLDatastore sqlDatastore = (SQLDatastore)application.getDatastore( datastoreName );
        sqlDatastore.checkStructure( true, true );

    }

    
    private void installGui() {
        
        Document document = getDocument();
        document.addValue( "Template", "" );
        
        // The collection is registered with the application's collection manager under a name
        // derived from the datastore, and the Template field refers to it by that name to offer
        // the template types.
        String collectionName = "TemplatesOf" + datastoreName;
        document.setProperty( "Template", "Collection", collectionName );
        ValueList allTemplates = new ValueList();
        for( DocumentTemplate template : Templates.getGlobalTemplates( datastoreName ) ) {
            allTemplates.add( template.getType() );
        }
        application.getCollectionManager().put( collectionName, allTemplates );
        
        // Fills the secret field with a random value rather than leaving it empty.
        document.addValue( "Password", PasswordUtils.createRandomPassword( 10, 2, 2, 2, 2, 2 ) );
        document.setProperty( "Password", "Secret", true );

        setCaption( "Admin" );
        setActionListener( actions );
        
        // Layout: the template label and field come first, then the find button in the field
        // column. The create button starts the next row, followed by the password label and field,
        // with the delete button under the password field.
        Geometry g = new Geometry();
        
        addLabel( g, "Template" );
        g = g.next();
        addField( g, "Template" );
        
        g = g.newLine();
        g = g.next();
        
        addButton( g, "Find unused columns", null, null, "actionEvent:FindUnusedColumns" );
        g = g.newLine();
            
        addButton( g, "Create missing columns", null, null, "actionEvent:CreateMissingColumns" );
        g = g.newLine();

        addLabel( g, "Password" );
        g = g.next();
        addField( g, "Password" );
        g = g.newLine();

        g = g.next();

        addButton( g, "Delete unused columns", null, null, "actionEvent:DeleteUnusedColumns" );

        
    }
        
        
}
