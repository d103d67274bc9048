/*
 * Holds the Datastore instances of one application by name and creates each one on first request
 * from the matching DatastoreConfigs entry through the DatastoreFactory. It also caches a current
 * and a default datastore: the default comes from the "DefaultDatastore" server property or the
 * name "Default", and the current one is kept by name and resolved lazily. reload() empties the
 * map and both caches so that everything is rebuilt on the next access; getOrder() ranks this
 * component at 2000 among ordered reloadables. The deprecated add methods register XML or SQL
 * datastores directly, without a registered configuration.
 */
package com.cyteto.v20.datastore;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.application.components.OrderedReloadable;
import com.cyteto.v20.cache.DocumentPoolConfig;
import com.cyteto.v20.crypt.EncryptionException;
import com.cyteto.v20.datastore.impl.SnapshotDatastoreConfiguration;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.exception.ExceptionUtils;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DatastoreContainer
    implements OrderedReloadable, ApplicationComponent, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Name to instance; filled by add(), emptied by reload().
     */
    protected Map<String, Datastore> datastores
        = new HashMap<String, Datastore>();

    protected DatastoreFactory datastoreFactory;

    protected Application application;

    /**
     * Kept apart from currentDatastore so the choice of current datastore survives reload(): only
     * the instance is dropped, and it is looked up again by this name.
     */
    private String currentDatastoreName;
    private Datastore currentDatastore;
    private Datastore defaultDatastore;

    /**
     * Creates a new DatastoreContainer
     *
     * @param datastoreFactory
     *            the factory that does the actual Datastore instantiation
     */
    public DatastoreContainer( Application application,
                               DatastoreFactory datastoreFactory ) {
        this.datastoreFactory = datastoreFactory;
        this.application = application;
    }


    /**
     * Replaces any datastore of the same name. The structure check runs only when a server exists
     * and table checking is on, so the argument passed is true whenever it is called.
     */
    public void add( Datastore datastore ) {
        datastores.put( datastore.getName(), datastore );

        if ( Server.getServer() != null ) {
            if ( Server.isTableCheck() ) {
                datastore.checkStructure( Server.isTableCheck() );
            }
        }
    }


    /**
     * Returns the cached instance or creates it from the configuration of the same name; returns
     * null when there is no such configuration, no application, or creation fails.
     */
    public Datastore get( String name ) {
        Datastore datastore = datastores.get( name );
        if ( datastore == null ) {
            // A name that is present with a null value is not rebuilt here.
            if ( !datastores.containsKey( name ) ) {
                DatastoreConfiguration config = DatastoreConfigs.get( name );
                if ( config != null ) {
                    if ( application != null ) {
                        try {
                            datastore = datastoreFactory.createDatastore( config,
                                                                          application );
                            add( datastore );
                        }
                        catch ( Exception ex ) {
                            // A failed creation is logged but nothing is stored, so the next get()
                            // for this name tries again.
                            BsmLogger.logger
                                .fatal( "Cannot create datastore '" + name + "'"
                                            + "\n"
                                            + ExceptionUtils.describe( ex ),
                                        ex );
                        }
                    }
                }
            }
        }

        return datastore;
    }


    /**
     * Adds an XMLDatastore
     *
     * @param name
     *            the name of the new Datastore
     * @param directory
     *            the root directory of the datastore
     * @param templateDirectory
     *            a directory containing sample XML files (optional)
     * @param classpath
     *            an untranslated classpath (e.g. "com.acme.MyXMLDocument") for
     *            generated DocumentActions
     */
    @Deprecated
    public void
        addXMLDatastore( Application application, String name, String directory,
                         String templateDirectory, String classpath ) {
        // Registers the template datastore first, under "<name> Templates", then the main one;
        // each call skips a name that already resolves.
        addXMLDatastore( application, name + " Templates", templateDirectory,
                         classpath );
        addXMLDatastore( application, name, directory, classpath );
    }


    /**
     * Adds an XMLDatastore
     *
     * @param name
     *            the name of the new Datastore
     * @param directory
     *            the root directory of the datastore
     * @param classpath
     *            an untranslated classpath (e.g. "com.acme.MyXMLDocument") for
     *            generated DocumentActions
     */
    @Deprecated
    public void addXMLDatastore( Application application, String name,
                                 String directory, String classpath ) {
        // get() may itself create the datastore from a registered configuration, in which case
        // nothing further happens here.
        if ( get( name ) != null ) {
            return;
        }
        directory = Fullname.fullname( directory );
        SnapshotDatastoreConfiguration config
            = new SnapshotDatastoreConfiguration( name );
        config.setPath( directory );
        config.setUseCache( true );
        DocumentPoolConfig poolConfig = DocumentPoolConfig.getInstance();
        // Built directly rather than through the factory, with caching switched on and the shared
        // pool configuration.
        Datastore datastore = new XMLDatastore( application, config, poolConfig );
        add( datastore );
        // Document actions are set after add(), so any structure check in add() runs before they
        // are set.
        if ( classpath != null ) {
            datastore.setDocumentActions( classpath );
        }
    }


    /**
     * Adds an SQLDatastore.
     *
     * @param name
     *            the name of the new Datastore
     * @param JDBC
     *            the JDBC datastore URL
     * @param tablePrefix
     *            a prefix for table names
     * @param columnPrefix
     *            a prefix for column names
     * @param templateDirectory
     *            a directory containing sample XML files (optional)
     * @param classpath
     *            an untranslated classpath (e.g. "com.acme.MyXMLDocument") for
     *            generated DocumentActions
     */
    @Deprecated
    public void addSQLDatastore( Application application, String name,
                                 String JDBC, String tablePrefix,
                                 String tablePrefix2, String columnPrefix,
                                 String systemPrefix,
                                 String multiClientTablePrefix,
                                 String multiClientSystemPrefix,
                                 boolean fullFeatured, boolean cached,
                                 String autoFillDatastore,
                                 String templateDirectory, String classpath ) {
        try {
            // The factory takes multiClientTablePrefix before columnPrefix, unlike this method's
            // parameter order.
            Datastore datastore = datastoreFactory.createSQLDatastore( application,
                                                                       name,
                                                                       JDBC,
                                                                       tablePrefix,
                                                                       tablePrefix2,
                                                                       multiClientTablePrefix,
                                                                       columnPrefix,
                                                                       systemPrefix,
                                                                       multiClientSystemPrefix,
                                                                       fullFeatured,
                                                                       cached,
                                                                       autoFillDatastore,
                                                                       templateDirectory,
                                                                       classpath );
            add( datastore );
        }
        catch ( ClassNotFoundException ex ) {
            // Each checked failure is rethrown unchecked with the datastore name in the message.
            throw new RuntimeException( "Cannot create datastore '" + name + "'",
                                        ex );
        }
        catch ( EncryptionException ex ) {
            throw new RuntimeException( "Cannot create datastore '" + name + "'",
                                        ex );
        }
        catch ( SQLException ex ) {
            throw new RuntimeException( "Cannot create datastore '" + name + "'",
                                        ex );
        }
    }


    /**
     * Returns a collection of all datastore names. That also include templates
     * datastores.
     *
     * @return a collection of Strings, which can be feed to get()
     */
    public Collection<String> getNames() {
        // Read-only live view: it reflects later additions and is emptied by reload().
        return Collections.unmodifiableCollection( datastores.keySet() );
    }
    

    @Override
    public int getOrder() {
        // Position of this component among OrderedReloadable components.
        return 2000;
    }
    
    
    @Override
    public void reload() {
        // currentDatastoreName is deliberately kept, so the same current datastore is looked up
        // again after reload.
        datastores.clear();
        currentDatastore = null;
        defaultDatastore = null;
    }


    /**
     * Resolution order: the cached instance; otherwise the stored name, or the default datastore
     * when no name is stored; then the name "Default" as a last try. The resolved name is kept for
     * later calls.
     */
    public Datastore getCurrentDatastore() {
        if ( currentDatastore == null ) {
            if ( currentDatastoreName == null ) {
                Datastore defaultDatastore = getDefaultDatastore();
                if ( defaultDatastore != null ) {
                    currentDatastore = defaultDatastore;
                    currentDatastoreName = defaultDatastore.getName();
                }
            }
            else {
                currentDatastore = get( currentDatastoreName );
            }

            if ( currentDatastore == null ) {
                // This fallback overwrites the stored name, so a current datastore whose name
                // could not be resolved is afterwards replaced by "Default".
                currentDatastoreName = "Default";
                currentDatastore = get( currentDatastoreName );
            }
        }

        if ( currentDatastore == null ) {
            // Reached only when even "Default" cannot be obtained.
            throw new IllegalStateException( "ERROR: No datastore could be fetched." );
        }

        return currentDatastore;
    }


    /**
     * Stores only the name and drops the cached instance, so the next getCurrentDatastore()
     * resolves it through get(); null clears the choice, which then falls back to the default
     * datastore.
     */
    public void setCurrentDatastore( Datastore datastore ) {

        currentDatastore = null;
        currentDatastoreName = null;
        if ( datastore != null ) {
            currentDatastoreName = datastore.getName();
        }

    }


    /**
     * The result is cached only when found; a null result means the property is read and the
     * lookup repeated on every call.
     */
    public Datastore getDefaultDatastore() {
        if ( defaultDatastore == null ) {
            String defaultName = "Default";

            Value defaultNameValue = Server
                .getServerProperty( "DefaultDatastore" );
            if ( defaultNameValue != null ) {
                if ( defaultNameValue.stringValue() != null ) {
                    // Whitespace is trimmed only for the emptiness test; a value of " Main " is
                    // used as the name " Main ", untrimmed.
                    if ( defaultNameValue.stringValue().trim().length() > 0 ) {
                        defaultName = defaultNameValue.stringValue();
                    }
                }
            }

            defaultDatastore = get( defaultName );
        }
        return defaultDatastore;
    }


    public Collection<Datastore> getAll() {
        // Read-only live view of the instances, emptied by reload().
        return Collections.unmodifiableCollection( datastores.values() );
    }

}
