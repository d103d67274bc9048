package com.cyteto.v20.application.friendly;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.util.ViewUtils;

/**
 * Wrapper for loading documents.
 * 
 * Objects of this class are simple stateless objects and can be created like
 * values, e.g. strings or numbers.
 * 
 * There are multiple ways for displaying:
 * 
 * <ul>
 * <li>
 * <code>new DocumentLoader("Employee", new Value("E100")).show(application);</code> to show
 * the document in a window</li>
 * <li>
 * <code>new DocumentLoader("Employee", new Value("E100")).load(application);</code> to load
 * the document without showing it</li>
 * 
 * <li>
 * <code>new DocumentLoader("Employee", new Value("E100")).print(application);</code> to show
 * the document in a print window</li>
 * 
 * </ul>
 */
public class DocumentLoader {

    /**
     * A null client means the application chooses the client when loading.
     */
    private final String client;

    private final String datastore;

    private final String type;

    private final Value id;

    /**
     * 
     * @param type document tyoe
     * @param id document id
     */
    public DocumentLoader( String type, Value id ) {
        // With no datastore given, the "Default" datastore is used and the client is left null.
        this( null, "Default", type, id );
    }

    /**
     * 
     * @param client client id
     * @param datastore datastore name
     * @param type document tyoe
     * @param id document id
     */
    public DocumentLoader( String client, String datastore, String type,
        Value id ) {
        this.client = client;
        this.datastore = datastore;
        this.type = type;
        this.id = id;
    }

    /**
     * Returns a new document loader for the given client.
     * 
     * @param client client id
     * @return reuslting new document loader
     */
    public DocumentLoader client( String client ) {
        // Loaders never change after construction; client() and datastore() return a new loader
        // with one field replaced.
        return new DocumentLoader( client, datastore, type, id );
    }

    /**
     * Returns a new document loader for the given datastore name.
     * 
     * @param datastore datastore name
     * @return reuslting new document loader
     */
    public DocumentLoader datastore( String datastore ) {
        return new DocumentLoader( client, datastore, type, id );
    }

    /**
     * Loads the document link and shows it in a window. Exceptions are
     * displayed in a message box
     * 
     * @param application application
     */
    public void show( Application application ) {
        // Failures in loading or showing are reported in a message box and never thrown to the
        // caller.
        try {
            Document document = load( application );
            application.show( document );
        }
        catch (BsmException ex) {
            application.show( ex );
        }
    }

    /**
     * Loads the document link from the datastore.
     * 
     * @param application application
     * @return loaded document
     * @throws DataNotFoundException if the resolved document was not found
     */
    public Document load( Application application )
        throws DataNotFoundException {
        // Without a client, the application's own client is used; with one, the document is read
        // from that client's data.
        if ( client == null ) {
            return application.load( getDocumentLink() );
        }
        else {
            return application.load( client, getDocumentLink() );
        }
    }

    /**
     * Loads the document link from the datastore.
     * 
     * @param application application
     * @return loaded document, or null if not found
     */
    public Document loadIfExists( Application application ) {
        // Only the not-found case becomes null. Any other exception from load still propagates.
        try {
            return load( application );
        }
        catch (DataNotFoundException ex) {
            return null;
        }
    }

    /**
     * @return document link
     */
    public DocumentLink getDocumentLink() {
        // Builds a new link on every call from the current datastore, type and id.
        return new DocumentLink( datastore, type, id );
    }

    /**
     * @param application application
     * @return true if the link was found in the datastore
     */
    public boolean exists( Application application ) {
        // Loads the whole document just to check that it exists; the loaded document is discarded.
        try {
            load( application );
            return true;
        }
        catch (DataNotFoundException ex) {
            return false;
        }
    }

    /**
     * @param application application
     * @return debug output of document
     * @throws DataNotFoundException if not found
     */
    public String debug( Application application )
        throws DataNotFoundException {
        // Not-found propagates to the caller here, while showDebug turns it into a message box.
        Document document = load( application );
        return document.debug();
    }

    /**
     * Debugs the document.
     * 
     * @param application application
     */
    public void showDebug( Application application ) {
        try {
            application.showMessage( debug( application ) );
        }
        catch (BsmException ex) {
            application.show( ex );
        }
    }

    /**
     * Prints the document.
     * 
     * @param application application
     */
    public void print( Application application ) {
        // Failures in loading or printing are shown to the user, not thrown.
        try {
            Document document = load( application );
            ViewUtils.printDocument( document );
        }
        catch (BsmException ex) {
            application.show( ex );
        }
    }

}
