/*
 * Implements the persistence hooks of the base datastore by handing loading, querying, inserting,
 * updating, deleting, existence checks and per-client setup to a SaxXMLDatabase, which keeps the
 * data as XML files under a configured directory. Each constructor initialises the base datastore
 * first and then builds that database with this instance as a back-reference, so the database is
 * in place before any hook runs. After a load, each document is stamped with this datastore, the
 * Saved change state and an unchanged flag, so freshly read data does not count as edited. Client
 * setup and client deletion switch off actions, history and listeners around the database call.
 * The structure check switches off actions around each save.
 */
package com.cyteto.v20.datastore;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.LoadedDocument;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.cache.DocumentPoolConfig;
import com.cyteto.v20.datastore.event.DatastoreEventManager;
import com.cyteto.v20.datastore.impl.SnapshotDatastoreConfiguration;
import com.cyteto.v20.datastore.xml.SaxXMLDatabase;
import com.cyteto.v20.document.ChangeState;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.TemplateFactory;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.multiclient.Client;
import com.cyteto.v20.multiclient.ClientAccess;
import com.cyteto.v20.multiclient.ClientManager;
import com.cyteto.v20.multiclient.impl.SimpleClientAccess;

import java.io.File;
import java.util.Set;

/**
 * A datastore for storing all data in xml files.
 */
public class XMLDatastore extends AbstractDatastore {

    private static final long serialVersionUID = 1L;


    /**
     * Target of every *Impl hook; each constructor that calls super builds it with this datastore
     * passed in, and the others chain to one of those.
     */
    protected SaxXMLDatabase database;


    /**
     * Creates a new instance.
     * @param   databaseDirectory   the directory in which database files will
     *          be stored
     * @deprecated  Use the preferred constructor
     */
    @Deprecated
    public XMLDatastore( String name, Application application, String databaseDirectory, boolean useCache,
            DatastoreConfiguration configuration, DocumentPoolConfig documentPoolConfig
            ) {

        // Passes the directory string to the database as given, while the configuration-based
        // constructors resolve config.getPath() through Fullname.fullname first.
        super( application, null, configuration, documentPoolConfig, DatastoreEventManager.getInstance(), createTranslator( application), createLocalTime( application ) );

        ClientManager clientManager = ClientManager.getInstance();
        // The database receives two separate flags: whether the whole system runs multi-client,
        // taken from the ClientManager singleton, and whether this datastore's configuration is
        // multi-client.
        boolean multiClientSystem = clientManager.getMultiClientEnabled();
        boolean multiClientDatastore = configuration.getMultiClientDatastore();

        ClientAccess defaultClient2 = application.getClientAccess();
        database = new SaxXMLDatabase(
              application, configuration.getName(), databaseDirectory, this, multiClientSystem,
              multiClientDatastore, defaultClient2 );
        
    }


    /**
     * @deprecated  Use the preferred constructor.
     */
    @Deprecated
    public XMLDatastore(
          String name, Application application, String databaseDirectory, boolean useCache,
          DocumentPoolConfig documentPoolConfig ) {

        // Wraps the loose legacy arguments in a configuration so that this signature ends in the
        // configuration-taking constructor.
        this(
            name, application, databaseDirectory, useCache,
        		createConfig( name, databaseDirectory, useCache ),
          documentPoolConfig
        );

    }


    /**
     * Builds a SnapshotDatastoreConfiguration from the legacy arguments; the name, path and cache
     * flag set here are all it carries from them.
     */
    private static DatastoreConfiguration createConfig(
          String name, String databaseDirectory, boolean useCache ) {

        SnapshotDatastoreConfiguration config
            = new SnapshotDatastoreConfiguration( name );
        config.setPath( databaseDirectory );
        config.setUseCache( useCache );
        return config;

    }


    /**
     * Creates a new XML datastore instance
     * 
     * @param   application the application
     * @param   config      the datastore configuration
     */
    public XMLDatastore (
          Application application, DatastoreConfiguration config, DocumentPoolConfig documentPoolConfig
          ) {

        // Uses the application's own client access as the default client handed to the database.
        this( application, config, documentPoolConfig, DatastoreEventManager.getInstance(), createTranslator( application ), application.getClientAccess() );

    }


    /**
     * Creates a new XML datastore instance
     * 
     * @param   application the application
     * @param   config      the datastore configuration
     */
    public XMLDatastore (
          Application application, DatastoreConfiguration config, DocumentPoolConfig documentPoolConfig, ClientAccess clientAccess
          ) {

        this( application, config, documentPoolConfig, DatastoreEventManager.getInstance(), createTranslator( application ), clientAccess );

    }


    public XMLDatastore(
        Application application, DatastoreConfiguration config, DocumentPoolConfig documentPoolConfig,
        DatastoreEventManager datastoreEventManager, Translator translator, ClientAccess defaultClient2
        ) {

        super( application, null, config, documentPoolConfig, datastoreEventManager, translator, createLocalTime( application ) );

        ClientManager clientManager = ClientManager.getInstance();
        // This constructor reads both multi-client flags itself, one from the ClientManager
        // singleton and one from the configuration, and stores them before building the database.
        multiClientSystem = clientManager.getMultiClientEnabled();
        multiClientDatastore = config.getMultiClientDatastore();

        this.database = new SaxXMLDatabase(
            application, config.getName(), Fullname.fullname( config.getPath() ), this, multiClientSystem, multiClientDatastore, defaultClient2 );

    }


    public XMLDatastore(
        Application application, DatastoreConfiguration config, DocumentPoolConfig documentPoolConfig,
        DatastoreEventManager datastoreEventManager, Translator translator, ClientAccess defaultClient2, boolean multiClientSystem, boolean multiClientDatastore
    ) {

        // Takes both multi-client flags from the caller instead of from the ClientManager and the
        // configuration, so a caller can choose them without consulting the global singleton.
        super( application, null, config, documentPoolConfig, datastoreEventManager, translator, createLocalTime( application ) );

        this.database = new SaxXMLDatabase(
            application, config.getName(), Fullname.fullname( config.getPath() ), this, multiClientSystem, multiClientDatastore, defaultClient2 );

    }


    /**
     * Builds an independent datastore over the same configuration, and so the same directory, but
     * for another application and document pool. newInstance differs only in reusing this
     * instance's application and pool.
     */
    public XMLDatastore createCopy( Application application, DocumentPoolConfig documentPoolConfig ) {

      return new XMLDatastore( application, getConfig(), documentPoolConfig );

    }


    @Override
    public CollectionDocument queryImpl( Query query, QueryIterator iterator ) {
        
        return database.query( query, iterator, this );
        
    }


    @Override
    public void loadImpl( Document document ) throws DataNotFoundException {

        // Notifications stay off while the database fills the document, so the raw load fires no
        // value-change events. The previous setting is restored afterwards rather than forced on.
        boolean oldNotifyOn = document.isNotifyOn();
        document.setNotifyOn( false );

        database.load( document );

        // A template is attached only if the load set none and the document does not opt out. A
        // missing UseTemplate property counts as true, so a document without it gets this
        // datastore's template for its type, while UseTemplate=false leaves it without one.
        if( document.getTemplate() == null ) {
          Value useTemplateProperty = document.getProperty( "UseTemplate" );
          if( useTemplateProperty == null || useTemplateProperty.booleanValue() ) {
             document.setTemplate(
                Templates.getTemplate( application, getName(), document.getType() ) );
          }
        }

        // setUnchanged runs last, after notifications are restored, so the loaded values become
        // the baseline for later change tracking.
        document.setDatastore( this );
        document.setChangeState( ChangeState.Saved );

        document.setNotifyOn( oldNotifyOn );
        document.setUnchanged();

    }
    
    
    @Override
    public LoadedDocument loadImpl( String clientId, DocumentLink documentLink )
        throws DataNotFoundException, AccessException {

        // The template is looked up from the link's type before loading so that the database can
        // build the document with it.
        DocumentTemplate template = Templates.getTemplate(
            application, getName(), documentLink.getType() );

        LoadedDocument loadedDocument
            = database.load( clientId, documentLink, template );
        Document document = loadedDocument.getDocument();
        document.setDatastore( this );
        document.setChangeState( ChangeState.Saved );
        // Binds the loaded document to the link. The returned LoadedDocument carries the link's
        // access control, not the one inside the database's result.
        documentLink.setDocument( document );
        document.setUnchanged();
 
        return new LoadedDocument( document, documentLink.getAccessControl() );

    }


    @Override
    public boolean insertImpl( Document document )
        throws DuplicateKeyException, DatastoreException {

        database.insert( document );
        // Reports success whenever the database call returns; failures reach the caller only as
        // thrown exceptions.
        return true;

    }


    @Override
    public boolean updateImpl( Document document, Set<String> updateHints )
        throws DataNotFoundException, DatastoreException {
        
        database.update( document );
        return true;
        
    }


    @Override
    public void deleteImpl( Document document, String archiveName )
        throws DataNotFoundException, DatastoreException {

        database.delete( document );

    }
    
    
    @Override
    public void checkStructureImpl( boolean addNewFields ) {
        
        // With addNewFields false the method does nothing.
        if( addNewFields ) {
      try {
                // A null template container skips the whole pass.
                TemplateFactory templates = getTemplateContainer();
                if( templates != null ) {
                        for( DocumentTemplate template : Templates.getGlobalTemplates( getName() ) ) {
                            Query query = Query.create( false, template.getType() );
                            // The query gets its own SimpleClientAccess built from fixed arguments
                            // instead of the caller's, so its results do not depend on the current
                            // user.
                            query.setClientAccess( new SimpleClientAccess( "0", "*" ) );
                            CollectionDocument documents = query( query );
                            for( int i = 0; i < documents.getDocumentCount(); i++ ) {
                                Document document = documents.getDocument( i );
                                // Only documents whose structure check reports a change are saved.
                                // Actions on the owning datastore are switched back on in finally
                                // even if saving throws, and each failure is logged so the loop
                                // continues with the next document.
                                if( document.checkStructure( true, true, true ) ) {
                                    try {
                                        document.getDatastore().activateActions( false );
                                        document.save( true );
                                    }
                                    catch( Exception ex ) {
                                        BsmLogger.logger.error( "Error while checking structure of document " + document, ex );
                                    }
                                    finally {
                                        document.getDatastore().activateActions( true );
                                    }
                       }
                            }
                        }
                }
            }
            catch( Throwable ex ) {
                // Any other failure, such as a failing query, ends the pass for all remaining
                // templates and is only logged, so the caller never sees an exception.
                BsmLogger.logger.error( "Error while checking structure of document in datastore " + getName(), ex );
            }
        }
        
    }


    @Override
    public boolean isInitializedForClient( Client client, boolean forLogin ) {

        return database.isInitializedForClient( client, forLogin );

    }

    
    @Override
    public void initialize( Client client, Client template, MemoryLog log ) {

        // Saves the three switches so that finally restores the caller's settings rather than
        // turning them all on. While the database sets up the client's data, no actions, history
        // entries or listener calls are triggered, and the switches come back even if setup
        // throws.
        boolean actions = actionsActivated();
        boolean historyOn = getHistoryOn();
        boolean listenersOn = getListenersOn();

        try {

            activateActions( false );
            setHistoryOn( false );
            setListenersOn( false );

            database.initialize( client, template, log );

        }
        finally {

            activateActions( actions );
            setHistoryOn( historyOn );
            setListenersOn( listenersOn );

        }

    }


    @Override
    public void deleteClientData( Client client ) {

        // Same save, disable and restore pattern as initialize: removing a client's data fires no
        // actions, history or listeners, and the flags are restored even if deletion throws.
        boolean actions = actionsActivated();
        boolean historyOn = getHistoryOn();
        boolean listenersOn = getListenersOn();

        try {

            activateActions( false );
            setHistoryOn( false );
            setListenersOn( false );

            database.deleteClientData( client );

        }
        finally {

            activateActions( actions );
            setHistoryOn( historyOn );
            setListenersOn( listenersOn );

        }

    }


    @Override
    public Datastore newInstance() {

        return new XMLDatastore( application, getConfig(), getDocumentPoolConfig() );

    }


    @Override
    protected boolean existsImpl( String clientId, DocumentLink documentLink ) {
        
        return database.exists( clientId, documentLink );
        
    }


    public File getDataDir( String clientId ) {

      return database.getDataDir( clientId, false );

    }


}
