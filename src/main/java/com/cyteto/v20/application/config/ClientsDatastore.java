package com.cyteto.v20.application.config;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.application.components.ConfigDatastore;
import com.cyteto.v20.cache.DocumentPoolConfig;
import com.cyteto.v20.datastore.DatastoreConfigs;
import com.cyteto.v20.datastore.XMLDatastore;
import com.cyteto.v20.document.ChangeState;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;

import org.picocontainer.Startable;

/**
 * Datastore, which allows customization of configs per client. The base
 * datastore has always client id = 0. Customized configs are copied to the
 * respective client folder and can be edited there.
 */
public class ClientsDatastore
    extends XMLDatastore
    implements ApplicationComponent, Startable {

    /**
     * Serialized along with the XMLDatastore state it extends.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Key used to look up this datastore's settings in DatastoreConfigs; it must match the name
     * set in ClientsDatastoreConfiguration.
     */
    public final static String DATASTORE_NAME = "Clients";

    private ConfigDatastore configDatastore;

    /**
     * Creates the clients datastore.
     * 
     * @param application application
     * @param configDatastore config datastore for reading the original cue that shall be copied (if necessary)
     * @param documentPoolConfig document pool config
     */
    public ClientsDatastore(
        Application application,
        ConfigDatastore configDatastore,
        DocumentPoolConfig documentPoolConfig ) {
        // The settings come from DatastoreConfigs under DATASTORE_NAME, not from the caller.
        super(
            application,
            DatastoreConfigs.get( DATASTORE_NAME ),
            documentPoolConfig );
        this.configDatastore = configDatastore;
        // Registers itself with the application while still being constructed, so only the
        // superclass state and configDatastore are set at that point.
        application.getDatastores().add( this );
    }

    /**
     * @param documentType document type to load (may be "CDL", "DAL", etc.)
     * @param name document link, e.g. "viewmode"
     * @return document, from base client folder (0) or client's folder
     */
    public Document getConfigDocument( String documentType, String name ) {
        // Uses the application's current client id, and copies the document into that client's
        // folder if it is missing.
        return getConfigDocument(
            application.getClientId(),
            documentType,
            name );
    }

    
    /**
     * @param clientId optional client id
     * @param documentType document type to load (may be "CDL", "DAL", etc.)
     * @param name document link, e.g. "viewmode"
     * @return document, from base client folder (0) or client's folder
     */
    public Document getConfigDocument(
        String clientId,
        String documentType,
        String name ) {
        // Copying is on by default, so a lookup for a missing document can create and save a new
        // one.
        return getConfigDocument(
            clientId,
            documentType,
            name,
            true );
    }

    /**
     * @param clientId client id
     * @param documentType document type to load (may be "CDL", "DAL", etc.)
     * @param name document link, e.g. "viewmode"
     * @param copyFromConfigDatastore copy document from config datastore if not yet existent 
     * @return document, from base client folder (0) or client's folder
     */
    public Document getConfigDocument(
        String clientId,
        String documentType,
        String name,
        boolean copyFromConfigDatastore ) {
        // A null result means "not in this client's folder". Any load failure counts the same way,
        // including a missing document.
        Document document =
            getConfigDocumentImpl(
                clientId,
                documentType,
                name );

        // From here on clientId must not be null, because it is compared by calling equals on it.
        if ( document == null && copyFromConfigDatastore ) {
            // Client "0" is the base folder. Only the base folder is filled from the config
            // datastore; every other client is filled from the base folder.
            if ( clientId.equals( "0" ) ) {
                // read config from datastore and copy to client datastore

                Document originalDocument =
                    configDatastore.getConfigDocument(
                        documentType,
                        name );
                document = originalDocument;
                if ( document != null ) {
                    // Saves a copy rather than the original, so the config datastore's own
                    // document is never rebound to this datastore.
                    document = new Document( document );
                    document.setDatastore( this );
                    document.setClientId( clientId );
                    // Marked New so the save creates the document instead of updating one.
                    document.setChangeState( ChangeState.New );
                    try {
                        document.save( true );
                    }
                    catch (Exception ex) {
                        // A failed save is only logged. The unsaved copy is still returned, so the
                        // caller cannot tell it was not stored.
                        application.log(
                            ex,
                            "Error while copying "
                                + documentType
                                + " '"
                                + name
                                + "' from config datastore client '"
                                + clientId
                                + "'" );
                    }
                }
            }
            else {
                // read config from base datastore and copy to client datastore

                document =
                    getConfigDocument(
                        "0",
                        documentType,
                        name );

                // The recursive call passes copyFromConfigDatastore = true. If the base folder
                // also lacks the document, it is first copied there from the config datastore, and
                // then copied again into this client's folder.
                if ( document != null ) {
                    // The base document already belongs to this datastore, so only the client id
                    // and change state are changed on the copy.
                    document = new Document( document );
                    document.setClientId( clientId );
                    document.setChangeState( ChangeState.New );
                    try {
                        document.save( true );
                    }
                    catch (Exception ex) {
                        application.log(
                            ex,
                            "Error while copying "
                                + documentType
                                + " '"
                                + name
                                + "' from base client to client '"
                                + clientId
                                + "'" );
                    }
                }
            }
        }

        return document;
    }

    private Document getConfigDocumentImpl(
        String clientId,
        String documentType,
        String name ) {
        // Links into this datastore by its own name. The document id is the given name wrapped as
        // a Value.
        DocumentLink documentLink =
            new DocumentLink(
                getName(),
                documentType,
                new Value( name ) );
        // Access control is switched off, so config documents load whatever the current user's
        // rights are.
        documentLink.setAccessControl( false );

        try {
            Document document =
                load(
                    clientId,
                    documentLink ).getDocument();
            return document;
        }
        catch (Exception ex) {
            return null;
        }
    }

    /**
     * Only implemented to satisfy the Startable lifecycle; there is nothing to start or stop.
     */
    @Override
    public void start() {

    }

    @Override
    public void stop() {

    }

    /**
     * @param application Application
     * @return clients datastore
     */
    public static ClientsDatastore getInstance( Application application ) {
        // Looks up the component registered with the application rather than creating one.
        return application.getComponentOfType( ClientsDatastore.class );
    }
}
