/*
 * Builds a small form in the constructor and answers two buttons. installGui registers a sorted
 * list of datastore names as a named collection, which the "Datastore" field uses as its choices,
 * and fills a read-only "Current" field. Both button handlers go through getChosenDatastore, so an
 * empty or unknown name stops the action after a message. Select changes the application's current
 * datastore and then refreshes the "Current" field.
 */
package com.cyteto.v20.datastore;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.admin.DatastoreAdminView;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.util.ActionListenerHelper;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists the datastores of the session. A chosen datastore can be made the current one or opened
 * in the admin view.
 */
public class DatastoresView extends View {

    /**
     * Every instance registers its name list under this one collection name.
     */
    private static final String COLLECTION_NAME = "DatastoresView_Names";

    private ActionListenerHelper actions
        = new ActionListenerHelper( this );


    public DatastoresView( Application application ) {

        super( application );
        installGui();

    }


    /**
     * Makes the chosen datastore the current one of the session.
     */
    public void select( ActionEvent actionEvent, View view ) throws Exception {

        Datastore datastore = getChosenDatastore();
        // getChosenDatastore has already shown the reason, so a null result just ends the action.
        if( datastore == null ) return;
        application.setCurrentDatastore( datastore );
        // Keeps the read-only field in step with the application, because the document is not
        // refilled from it; redisplay then shows the new value.
        getDocument().setValue( "Current", datastore.getName() );
        redisplay();

    }


    public void admin( ActionEvent actionEvent, View view ) throws Exception {

        Datastore datastore = getChosenDatastore();
        if( datastore == null ) return;
        application.show( new DatastoreAdminView( application, datastore.getName() ) );

    }


    /**
     * Returns null, after showing a message, when no datastore or an unknown one is chosen.
     */
    private Datastore getChosenDatastore() {

        String datastoreName = getDocument().stringValue( "Datastore" );
        if( J.isNull( datastoreName ) ) {
            showMessage( Phrase.mustNotBeEmpty( Loc.name( "Datastore" ) ) );
            return null;
        }
        Datastore datastore = application.getDatastore( datastoreName );
        if( datastore == null ) {
            // The lookup's null is still returned, so callers stop here too.
            showMessage( Phrase.notFound( Loc.name( "Datastore" ).append( datastoreName ) ) );
        }
        return datastore;

    }


    private void installGui() {

        Document document = getDocument();

        // The choice lists the datastores created so far, sorted by name.
        List<String> names = new ArrayList<String>( application.getDatastores().getNames() );
        Collections.sort( names );
        ValueList collection = new ValueList();
        for( String name : names ) {
            collection.add( name );
        }
        // The list is a copy taken when the view is built, so datastores created later are not
        // offered until a new view is opened.
        application.getCollectionManager().put( COLLECTION_NAME, collection );

        Datastore current = application.getCurrentDatastore();
        // With no current datastore both fields start empty, and Select then shows the
        // must-not-be-empty message.
        document.addValue( "Current", current == null ? "" : current.getName() );
        document.setProperty( "Current", "Enabled", false );
        document.addValue( "Datastore", current == null ? "" : current.getName() );
        document.setProperty( "Datastore", "Collection", COLLECTION_NAME );

        setCaption( "Datastores" );
        setActionListener( actions );

        // Each row puts a label at g and its field at g.next(); the button rows call next() first,
        // so the buttons sit under the fields rather than the labels.
        Geometry g = new Geometry();

        addLabel( g, "Current" );
        g = g.next();
        addField( g, "Current" );
        g = g.newLine();

        addLabel( g, "Datastore" );
        g = g.next();
        addField( g, "Datastore" );
        g = g.newLine();

        g = g.next();
        addButton( g, "Select", null, null, "actionEvent:Select" );
        g = g.newLine();

        g = g.next();
        addButton( g, "Admin", null, null, "actionEvent:Admin" );

    }

}
