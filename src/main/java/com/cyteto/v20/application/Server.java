/*
 * Starts, reloads and shuts down the server-side application, which exists as a single static
 * instance. startServer builds the instance, runs start(), and on a table-check run shuts it down
 * and starts a fresh one before preloading container components and loading ballots. start()
 * configures logging, runs the environment checks, reads the System config document and clears the
 * temp folders. It then starts the PicoContainer components, the timed actions and the file
 * manager. reload() takes every background-action permit, then reloadImpl() reloads the server
 * container and each client container. The class also tracks the running transactions and the
 * configured daemons, and it logs and ignores GUI requests.
 */
package com.cyteto.v20.application;

import com.cyteto.bsmcommons.StringList;
import com.cyteto.v20.BSM;
import com.cyteto.v20.J;
import com.cyteto.v20.TrackChanges;
import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.application.components.ConfigDatastore;
import com.cyteto.v20.application.components.Daemon;
import com.cyteto.v20.application.components.InstantiatingComponent;
import com.cyteto.v20.application.components.Reloadable;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.application.components.ServerConfig;
import com.cyteto.v20.application.components.impl.BasicDaemon;
import com.cyteto.v20.application.components.impl.ReloadableComponentAdapterFactory;
import com.cyteto.v20.application.components.impl.SystemProperties;
import com.cyteto.v20.application.health.SystemHealthLogger;
import com.cyteto.v20.application.installation.Installation;
import com.cyteto.v20.application.installation.InstallationStatus;
import com.cyteto.v20.application.installation.LockFile;
import com.cyteto.v20.application.installation.StatusCode;
import com.cyteto.v20.application.management.ThreadStopper;
import com.cyteto.v20.application.management.UsageLog;
import com.cyteto.v20.background.async.TaskManager;
import com.cyteto.v20.cache.DocumentPoolConfig;
import com.cyteto.v20.condition.ConditionManager;
import com.cyteto.v20.cron.CronJob;
import com.cyteto.v20.crypt.EncryptionManager;
import com.cyteto.v20.crypt.impl.StandardEncryptionManager;
import com.cyteto.v20.datastore.DatastoreConfigs;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryManager;
import com.cyteto.v20.datastore.event.DatastoreEventManager;
import com.cyteto.v20.datastore.sql.SqlUtils;
import com.cyteto.v20.datastore.views.DataViewServiceImpl;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.FileManager;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.document.util.DocumentStructure;
import com.cyteto.v20.event.sender.ChangeValueEventManager;
import com.cyteto.v20.figures.cache.MemoryFigureCache;
import com.cyteto.v20.flyer.Flyer;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.VisualConfig;
import com.cyteto.v20.gui.cgi.ImageServlet;
import com.cyteto.v20.infomarket.InfoMarket;
import com.cyteto.v20.infomarket.InfoMarketConfig;
import com.cyteto.v20.infomarket.base.InfoMarketImpl;
import com.cyteto.v20.ldap.LdapServers;
import com.cyteto.v20.license.LicenseManager;
import com.cyteto.v20.likes.AllLikes;
import com.cyteto.v20.locale.Captions;
import com.cyteto.v20.log.logger.Log4JWrapper;
import com.cyteto.v20.log.util.LogUtils;
import com.cyteto.v20.multiclient.ClientId;
import com.cyteto.v20.multiclient.ClientManager;
import com.cyteto.v20.multiclient.ClientManagerConfig;
import com.cyteto.v20.openoffice.util.DeploymentUtils;
import com.cyteto.v20.sql.DataSourcePool;
import com.cyteto.v20.timedaction.TimedActionManager;
import com.cyteto.v20.transaction.TransactionManager;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.FileUtils;
import com.cyteto.v20.util.PicoUtils;
import com.cyteto.v20.util.Registry;
import com.cyteto.v20.util.StopWatch;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.ThreadUtils;
import com.cyteto.v20.util.exception.ExceptionFormatter;
import com.cyteto.v20.util.lang.DiskInfo;
import com.cyteto.v20.util.lang.MemoryInfo;
import com.cyteto.v20.util.lang.MemoryUtils;
import com.cyteto.v20.util.os.OsUtils;
import com.cyteto.v20.workflow.WorkflowClass;
import com.cyteto.v20.workflow.ballot.BallotManager;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.Security;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.picocontainer.ComponentAdapter;
import org.picocontainer.MutablePicoContainer;
import org.picocontainer.defaults.DefaultPicoContainer;

/**
 * Server side Application
 */
public class Server extends Application {
    
    /**
     * Line used as log delimiter
     */
    private static final String
            HRULE = "--------------------------------------------------------------";
    
    /**
     * Singleton reference, assigned by the constructor. Constructing a second Server replaces it.
     * shutdown does not clear it; only setNull does.
     */
    protected static Server server;
    
    /**
     * Filled lazily by getChangeValueEventManager once a server exists, and cleared by setNull.
     */
    private static ChangeValueEventManager changeValueEventManager;
    
    /**
     * The document read from the System/Default config by reload1. It stays null until reload1 has
     * run, and start() reads TmpDir from it.
     */
    protected Document systemProperties;
    protected Properties
            environment;
    /**
     * Created near the end of start(), so getFileManager returns null while start() is still
     * running.
     */
    private FileManager fileManager;
    /**
     * Running transactions keyed by transaction id. start() replaces the map, so entries from an
     * earlier start are dropped.
     */
    private Map<String, TransactionEntry>
            transactions;
    
    /**
     * Daemons keyed by their name. registerDaemon overwrites an entry of the same name, and
     * loadDaemons swaps in a fresh map.
     */
    private Map<String, Daemon>
            daemons
            = new HashMap<>();
    /**
     * Read by getImageSize and overridden by the ImageSizeFromImageName system property in
     * reload1.
     */
    private boolean imageSizeFromImageName = true;
    
    /**
     * If BSM is table check mode, this contains all
     * datastores checked so far.
     */
    private static Set<String> checkedDatastores
            = new HashSet<String>();
    
    private Registry registry;
    
    /**
     * Is this table check run (or null if not yet known)
     */
    private static Boolean checkRun;
    
    /**
     * Set to false at the beginning of start() and to true by shutdown before the components are
     * stopped.
     */
    private static boolean
            shutDown = false;
    /**
     * Becomes true only in startServer, after components are preloaded. getCacheInfo prints
     * nothing until then.
     */
    private static boolean
            hasStarted = false;
    
    /**
     * Created lazily by getTransactionManager and kept for the lifetime of this instance.
     */
    private TransactionManager
            transactionManager;
    
    /**
     * Initialised when the class is loaded, so getServerStartupTime reports class-load time, not
     * the time start() ran.
     */
    private final static DateTime serverStartupTime
            = new DateTime();

    /**
     * A new watch is created on every startServer call. It is stopped and logged when that call
     * finishes.
     */
    private static StopWatch
            startUpStart;
    
    /**
     * A running transaction: user, id, start time and thread
     */
    private class TransactionEntry {
        /**
         * The part of the application's toString before its last space.
         */
        String user;
        String id;
        /**
         * Wall-clock millis at registration. list() derives the running seconds from it.
         */
        long time;
        /**
         * The Thread's toString text rather than a reference. getThread finds the live thread by
         * comparing against this text.
         */
        String thread;

        @Override
        public String toString() {
            return id + " " + user + " " + thread + " " + time;
        }
    }
    
    /**
     * Check if server started and if not started yet or
     * shut down, start it.
     * 
     * @return true =server now running, false = server could not start
     */
    public static synchronized boolean startServer() {
        // Stays true unless a Throwable escapes the startup steps below.
        boolean
                success = true;
        // Created even when the server is already running, so the final log line times the whole
        // call.
        startUpStart = new StopWatch( "Server startup" );
        
        System.setProperty("apple.awt.UIElement", "true");

        // Full startup happens only when no instance exists, on the first call or after setNull.
        // Later calls skip straight to the SystemConfig and ballot steps.
        if ( server == null ) {
            try {
                Templates.init();
                new BsmProperties();

                InstallationStatus installationStatus = Installation.getStatus();
                // When the installation is not OK the method returns false here. The finally block
                // then sees no server and does nothing, and the code after the try is not reached.
                if ( installationStatus.getStatusCode() != StatusCode.OK ) {
                    System.err.println( "Cannot start server." );
                    System.err.println( "Reason: " + installationStatus );
                    System.err.println( "Working in service mode." );
                    return false;
                }

                // The constructor assigns the static server field, so the server.* calls below act
                // on this new instance.
                new Server( new ServerConfig(),
                            new DefaultPicoContainer( new ReloadableComponentAdapterFactory() ) );
                
                // This startup transaction is ended in the finally block after the preload.
                server.startTransaction( "Server startup" );
                server.start();
                // On a check run, start() has already performed the table checks. The instance is
                // therefore torn down and a second one started for normal operation.
                if ( isTableCheck() ) {

                    // Caches false so that the second start() behaves like a normal run. Its
                    // document pool stays active and reload2 may load daemons.
                    checkRun = false;

                    logger = getLogger();
                    // tableStructureTime was started inside start() on check runs, so the logged
                    // time covers the checks done there.
                    logger.log( tableStructureTime.stop() );
                
                    // if a check run is done, shutdown the server
                    // and instantiate a new server
                    logger.log( "Stopping server" );
                
                    File checkTables
                            = new File( Fullname.fullname( "checktables" ) );
                    File checkTablesDone
                            = new File( Fullname.fullname( "checktables.done" ) );
                
                    // Any old done marker is deleted first. The legacy checktables marker is then
                    // moved to checktables.done. When the run was triggered by the system property
                    // instead, an empty done file is created.
                    checkTablesDone.delete();
                    if ( checkTables.exists() ) {
                        FileUtils.move( checkTables, checkTablesDone );
                    }
                    else {
                        checkTablesDone.createNewFile();
                    }
                
                    // don't halt the JVM
                    shutdown( false );
                
                    logger.log( "Restarting server" );
                    logger.log( "" );
                
                    // The replacement instance takes over the static reference.
                    // LockFile.ensureExists restores the lock file that the shutdown removed.
                    new Server( new ServerConfig(),
                            new DefaultPicoContainer( new ReloadableComponentAdapterFactory() ) );
                    server.start();
                    LockFile.ensureExists();
                }
            }
            catch( Throwable ex ) {
                // Any failure is logged and reported as false. The finally block still preloads if
                // an instance was constructed before the failure.
                BsmLogger.logger.fatal( "Error starting server",
                        ex );
                success = false;
            }
            finally {
                // Runs after success or after a caught failure, as long as some Server instance
                // was constructed.
                if ( server != null ) {
                    VisualConfig.getInstance( server );
                    // The InfoMarket component is fetched only when that module is present.
                    if ( server.hasModule( "InfoMarket" ) ) {
                        server.getComponentOfType( InfoMarket.class );
                    }
                    StopWatch
                            preloadComponents = new StopWatch( "Preloading components" );
                    logger.log( preloadComponents.start() );
                    MutablePicoContainer container = server.getContainer();
                    // Walks a copy of the adapter list, so components registered while others are
                    // instantiated do not change the list being iterated.
                    for ( Iterator i = new ArrayList( container.getComponentAdapters() )
                                    .iterator();
                                    i.hasNext(); ) {
                        ComponentAdapter adapter = (ComponentAdapter) i.next();
                        try {
                            boolean
                                    ignored
                                    = true;
                            // Only adapters keyed by a Class can pass allowPreLoad. All other keys
                            // are logged at level 3 as ignored.
                            if ( adapter.getComponentKey() instanceof Class ) {
                                Class
                                        componentclass
                                        = (Class) adapter.getComponentKey();
                                if ( allowPreLoad( container, componentclass ) ) {
                                    ignored = false;
                                    Object
                                            instance
                                            = container.getComponentInstance( adapter.getComponentKey() );
                                    // getComponentInstance forces instantiation, and with it the
                                    // component's dependencies.
                                    server.log( 3,
                                            "Preloaded " + instance.getClass() );
                                }
                            }
                            if ( ignored ) {

                                server.log( 3,
                                        "Ignore for preload " + adapter.getComponentKey() );

                            }
                        }
                        catch( Throwable ex ) {
                            // A component that fails to instantiate is logged, and the loop goes
                            // on with the next adapter.
                            BsmLogger.log( "Error instantiating " + 
                                    adapter.getComponentKey(), 
                                    ex );
                        }
                    }
                    logger.log( preloadComponents.stop() );
                    if ( server.hasModule( "Flyer" ) ) {
                        server.getComponentOfType( Flyer.class );
                    }
                    // Closes the transaction opened before start().
                    server.endTransaction();
                    // Set only after the preload, so hasStarted means the components have been
                    // instantiated.
                    hasStarted = true;
                    
                    StopWatch
                        autoUpdateTime = new StopWatch( "Auto Update" );
                    logger.log( autoUpdateTime.start() );
                    // Constructing a ComponentApplication for client id "0" is timed under the
                    // Auto Update label.
                    new ComponentApplication( "0" );
                    logger.log( autoUpdateTime.stop() );
                }
            }
        }
        
        // This and everything below run on every call, including calls that find the server
        // already running.
        server.getComponentOfType( SystemConfig.class );

        StopWatch
                loadingBallots = new StopWatch( "Loading ballots" );
        logger.log( loadingBallots.start() );

        // getOpenBallots is called only for its loading effect; its result is not used. The ballot
        // manager comes from a component application for client id "0".
        BallotManager
                ballotManager
                = new ComponentApplication( "0" ).getComponentOfType( BallotManager.class );
        ballotManager.getOpenBallots();
        logger.log( loadingBallots.stop() );

        logger.log( "" );
        logger.log( startUpStart.stop() );
        logger.log( "" );
        logger.log( "BSM server ready to work" );
        logger.log( HRULE );
        logger.log( "" );
        logger.log( "" );
        
        return success;
    }
    
    /**
     * Check if some component class is allowed to preload
     * 
     * @param container where the component is instantiated
     * @param componentclass Test this type of component.
     * 
     * @return True if only components of this type should be instantiated
     * during a preload of the server
     */
    private static boolean allowPreLoad( MutablePicoContainer container, Class<?> componentclass ) {
        
        // Returns true for ServerComponent subtypes unless they are WorkflowClass or
        // InstantiatingComponent subtypes. InfoMarketImpl subtypes are allowed only when an
        // InfoMarketConfig adapter is registered. Any class that is not a ServerComponent returns
        // false.
        if ( ServerComponent.class.isAssignableFrom( componentclass ) ) {
            if ( WorkflowClass.class.isAssignableFrom( componentclass ) ) {
                // don't force expensive workflow class initialisations
                return false;
            }
            if ( InstantiatingComponent.class.isAssignableFrom( componentclass ) ) {
                // these are rare but potentially or obviously expensive
                return false;
            }
            if ( InfoMarketImpl.class.isAssignableFrom( componentclass ) ) {
                // only initialize if component exists
                return container.getComponentAdapterOfType( InfoMarketConfig.class ) != null;
            }
            return true;
        }
        else {
            return false;
        }
    }
    
    /**
     * Registered in the constructor as a reloadable component. Its reload() drops its cached
     * manager references.
     */
    private ServerReloadableComponents
            serverReloadables
            = new ServerReloadableComponents();
    /**
     * Lazily built feature-name set. Null means it must be rebuilt; reloadImpl and reloadFeatures
     * reset it.
     */
    private Set<String>
            serverFeatures;

    /**
     * Created at each start() and stopped in shutdown(true) to log the total runtime.
     */
    private StopWatch
            totalServerRuntime;

    public static boolean
            stopJvmAfterMigration
            = true;
    
    /**
     * Number of permits in backgroundAction. reload(long) must acquire all of them, so a reload
     * waits until no background action holds a permit.
     */
    public static final int
            MAX_BACKGROUND_ACTIONS = 10;
    
    /**
     * Permits for background actions, a reload acquires all of them
     */
    public static Semaphore
            backgroundAction
            = new Semaphore( MAX_BACKGROUND_ACTIONS, false );
        
    static { 
        // increase the max allowed attributes for xml nodes
        System.setProperty("jdk.xml.elementAttributeLimit", "10000");
    }
    
    /**
     * If server is started as normal (not for migration)
     * set this to false during migration to only migrate without
     * really starting
     */
    private static boolean
            runDaemons
            = true;
    
    /**
     * Started in start() on check runs and stopped by startServer after start() returns.
     */
    private static StopWatch
            tableStructureTime;
    
    /**
     * Create BSM server from server config
     */
    public Server( ServerConfig config, MutablePicoContainer serverContainer ) {
        super( config,
               serverContainer,
               BsmVersion.getSystemGuiLevel() );

        BsmAdmin.install();            
        
        // The static reference is assigned before the container registrations, replacing any
        // earlier instance.
        server = this;
        
        MutablePicoContainer
                container
                = getContainer();
        // ServerConfig is registered as an instance excluded from reloading, while
        // serverReloadables is registered as reloadable. A container reload therefore keeps the
        // config and resets the cached managers.
        container.registerComponent( PicoUtils.ignoreReload( ServerConfig.class,
                config ) );
        container.registerComponent( PicoUtils.reloadable( serverReloadables ) );

    }
    
    
    
    /**
     * Start the server.
     */
    public void start() {

        // A new watch per start. shutdown(true) stops it to report how long this start ran.
        totalServerRuntime = new StopWatch( "Server stop" );
        
        shutDown = false;

        // Logging is configured first, so the checks and the logo below go to the configured log
        // files.
        reloadLogging();
        
        // Java security property that selects the unlimited-strength cryptography policy. It has
        // to be set before the JCE is first used to take effect.
        Security.setProperty("crypto.policy", "unlimited");
        
        ThreadStopper.createInstance();

        // Creates a fresh transaction map on each start.
        transactions
                = new HashMap<>();
        
        // During table checks the document pool is deactivated. reload1 repeats this after a
        // reload.
        if ( isTableCheck() ) {
            getDocumentPool().activate( false );
        }
        
        // Sets the JVM-wide default locale, which affects every default-locale formatting in the
        // process.
        Locale.setDefault( Locale.GERMANY );
        
        getComponentOfType( SystemConfig.class );
        
        getComponentOfType( BsmVersion.class );

        // The static flag limits the logo and system information to the first start in this JVM.
        // The restart after a check run does not repeat it.
        if ( !initializationMessage ) {
            initializationMessage = true;
            
            logger.log( "" );
            logger.log( HRULE );
            showLogo();
            logger.log( "" );
            logger.log( "BSM Initialization" );
        }
        
	    logger.log( "Starting BSM server" );
        
        // The checks run before any config is loaded. The root-user and JDBC checks can halt the
        // JVM before the server touches its data.
        testProjectileUser();
        startSystemComponents();
        testJdbcConnection();
        testOOConnection();

        if ( isTableCheck() ) {

            
            tableStructureTime = new StopWatch( "Checking table structure" );
            logger.log( tableStructureTime.start() );
        
        }

        // Must precede the TmpDir handling because it fills systemProperties.
        reload1();

        // A missing TmpDir setting defaults to "tmp" and is saved to the System document, so later
        // starts find it configured.
        if ( !systemProperties.hasValue( "TmpDir" ) ) {
            try {
                systemProperties.addValue( "TmpDir", 
                        new Value( "tmp" ),
                        false );
                systemProperties.save( true );
                setSystemProperty( "TmpDir", 
                        Value.create( "tmp" ) );
            }
            catch( Exception ex ) {
                ExceptionFormatter.handle( this, ex );
            }
        }

        // The configured temp folder is resolved with Fullname, deleted with its contents and
        // recreated on every start. A failed delete is logged, and mkdirs is still attempted.
        File
                tmpDir
                = new File( Fullname.fullname( systemProperties.getValue( "TmpDir" ).stringValue() ) );
        if ( tmpDir.exists() ) {
            try {
                FileUtils.rmdir( tmpDir );
            }
            catch( Throwable ex ) {
                BsmLogger.logger.fatal( "Error deleting '" + tmpDir.getAbsolutePath() + "'",
                        
                        ex );
            }   
        }
        tmpDir.mkdirs();

        // This path is relative to the process working directory, not resolved through Fullname.
        // It is wiped and recreated just like TmpDir.
        String
                thirdpartyTemp
                = "./thirdparty/tomcat/temp";
        File
                tempDir
                = new File( thirdpartyTemp );
        if ( tempDir.exists() ) {
            try {
                FileUtils.rmdir( tempDir );
            }
            catch( Throwable ex ) {
                BsmLogger.logger.fatal( "Error deleting '" + tempDir.getAbsolutePath() + "'",
                        
                        ex );
            }   
        }
        tempDir.mkdirs();
        
        // The application-level start runs only after the temp folders are fresh.
        super.start();
        
        getComponentOfType( DocumentPoolConfig.class );
        
        registerApplicationComponents();
        
        // reload2 publishes the available font families and, outside check runs, loads the
        // daemons.
        reload2();
        
        // force creation of default datastore if it's missing
        getDatastore( "Default" );

        logger.info( "Deleting temp files " +
                "(TmpDir=" + getSystemProperty( "TmpDir" ) + ")" );
        logger.info( "Deleting temp files " +
                "(TempDirThirdparty=" + thirdpartyTemp + ")" );
        
        // Logs in as superuser before the timed actions, the file manager and the client document
        // below are set up.
        loginAsSuperuser();
        
        // Timed actions start only when the StartTimeServer system setting is true.
        if ( getSystemProperty( "StartTimeServer" ).booleanValue() ) {
            logger.info( "Start time services" );
            TimedActionManager
                    timedActionManager
                    = getComponentOfType( TimedActionManager.class );
            timedActionManager.start();
        }
        
    	// The server property FileManagerDir wins. A missing, empty or blank value falls back to
    	// data/filemanager, resolved through Fullname.
    	String
    			fileManagerDir
    			= null;
    	if ( hasServerProperty( "FileManagerDir" ) ) {
    		fileManagerDir = getServerProperty( "FileManagerDir" ).stringValue();
    	}
    	if ( fileManagerDir == null || fileManagerDir.trim().length() == 0 ) {
    		fileManagerDir = "data/filemanager";
    	}
    	logger.info( "Starting file manager" );
        fileManager = new FileManager( new File( Fullname.fullname( fileManagerDir ) ) );
        getAuthenticationManager();

        // read all datastores and/or perform check/update of database
        if ( isTableCheck() ) {
            // On check runs every configured datastore is opened, which triggers its table
            // structure check.
            for ( String name : DatastoreConfigs.getNames() ) {
                getDatastore( name );
            }
        }

        createSystemClientDocument();

        // force caching of likes
        AllLikes.getInstance();
        
        // force start of TaskManager
        TaskManager.getInstance();
            
        // force start of SystemHealthLogger
        SystemHealthLogger.getInstance();
            
        // These getInstance and reload calls are made only to create or refresh the singletons at
        // startup; their return values are unused.
        DocumentStructure
                .getInstance();

        TrackChanges
                .reload();
        
        // Gives the image servlet a cache-busting version taken from this server.
        ImageServlet
                .setCacheBustingVersion( this );

    }

    private void createSystemClientDocument() {

        // Runs only when multi-client mode is enabled and no client with id "0" exists yet. Once
        // the document is saved, later starts skip this block.
        if ( ClientManagerConfig.getInstance().getMultiClientEnabled()
                && ClientManager.getInstance().get( "0" ) == null 
        ) {
                
            Document
                    systemClientDocument
                    = create( "Default", "SystemClient" );
            systemClientDocument.setValue( "ClientId" , "0" );
            systemClientDocument.setValue( "Name" , "Basis" );
            systemClientDocument.setValue( "IsTemplate" , true );
            systemClientDocument.setValue( "AllowLogin" , true );
            SystemConfig
                systemConfig = BSM.getSystemConfig();                
            // Uses the SystemConfig default SMTP server when one is set, otherwise a fixed
            // reference string.
            if ( systemConfig != null && systemConfig.getDefaultSmtpServer() != null ) {
                systemClientDocument.setValue( "DefaultSmtpServer", systemConfig.getDefaultSmtpServer() ); 
            }  
            else {
                systemClientDocument.setValue( "DefaultSmtpServer" , "^.|Clients|SmtpServer|1|Default" );
            }
            try {
                // A failed save is logged and startup continues without the system client
                // document.
                systemClientDocument.save( false );
            }
            catch( DatastoreException e ) {
                logger.log( e );
            }
            catch( ApplicationException e ) {
                logger.log( e );
            }
        }
        
    }

    private void startSystemComponents() {
        StopWatch
            systemComponents = new StopWatch( "Starting system components" );
        logger.log( systemComponents.start() );
        // Reloads datastore configs, templates, the datastore event manager and LDAP servers, each
        // timed inside the overall system-components watch.
        DatastoreConfigs.reload();
        StopWatch
            templates = new StopWatch( "Loading templates" );
        logger.log( templates.start() );
        Templates.reload();
        logger.log( templates.stop() );
        getComponentOfType( DatastoreEventManager.class );
        LdapServers.reload(); 
        logger.log( systemComponents.stop() );
    }

    private void showLogo() {

        // The application URL comes from the SystemConfig singleton, which start() has already
        // requested through the container.
        SystemConfig systemConfig = SystemConfig.getInstance();
        String applicationUrl = systemConfig.getApplicationURL();
        
        logger.log( "                                        " );
        logger.log( "                                        " );
        logger.log( "    _____ _____ _____                   " );
        logger.log( "   | __  |   __|     |                  " );
        logger.log( "   | __ -|__   | | | |                  " );
        logger.log( "   |_____|_____|_|_|_|                  " );
        logger.log( "                                        " );
        logger.log( "   business software modeller           " );
        logger.log( "   www.vendor.example                   " );
        logger.log( "                                        " );
        logger.log( "                                        " );
        // Each line pairs a fixed-width label with its value, so the values line up in the log.
        logger.log( "> Version                :    " +
            BsmVersion.getName() );
        logger.log( "> Title                  :    "
                + getApplicationTitle() );
        logger.log( "> Application URL        :    "
                + applicationUrl );
        logger.log( "> Build times            :    " +
                BsmVersion.getJarTimestampText() );
        logger.log( "> License                :    " +
            LicenseManager.getInfo() );
        logger.log( "> Server process         :    " +
                "Process-Id: " + 
                OsUtils.getProcessId() + 
                " ProcessName: " +
                OsUtils.getProcessName() )
        ;
        logger.log( "> Application path       :    " + 
                new File( Fullname.getApplicationPath() ).getAbsolutePath() );
        logger.log( "> Server time            :    " +
                new DateTime() );
        logger.log( "> Max heap size          :    " + 
                MemoryUtils.humanReadable( Runtime.getRuntime().maxMemory() ) );
        
        logger.log( "> Disk space             :    "
            + OsUtils.diskUsage() );

        logger.log( "> System Information     :" );
        for ( String line : OsUtils.getOSInfo() ) {
            logger.log( "                              " + line );                
        }

        logger.log( "> JVM Information        :" );
        for ( String line : OsUtils.getJVMInfo() ) {
            logger.log( "                              " + line );                
        }
        
        logger.log( "                              (more properties in logs/properties.log)" );
        // The full system property list goes to a separate file instead of the main log.
        logProperties();

    }

    private void logProperties() {
        try {
            // The file is overwritten on each call. An exception while writing is logged, and the
            // writer is closed only on the success path.
            PrintWriter
                log = new PrintWriter( new File( Fullname.fullname( "logs/properties.log" ) ) );
            Properties
                properties = System.getProperties();
            SortedSet<Object> 
                sorted = new TreeSet<Object>( properties.keySet() );
            int 
                len = 0;
            for ( Object key : sorted ) {
                int
                    keyLen = ((String)key).length();
                len = Math.max( len, keyLen );
            }
            if ( len > 50 ) {
                len = 50;
            }
            for ( Object key : sorted ) {
                String
                    keyString = "" + key;
                // Keys shorter than 50 characters are padded to exactly 50; longer keys are
                // written as they are. For example, "java.version" (12 characters) gets 38 spaces,
                // so every colon sits in column 51 for short keys.
                if ( keyString.length() < 50 ) {
                    keyString += StringUtils.repeat( " ", 50 );
                    keyString = keyString.substring( 0, 50 );
                }
                log.println( keyString + ": " + properties.get( key ) );
            }
            log.close();
        }
        catch( Exception ex ) {
            BsmLogger.log( ex );
        }
    }
    
    private static boolean
            initializationMessage
            = false;

    private static boolean
        userTested
        = false;
    
    private void testProjectileUser() {
        
        final String
            SYSPROP_TEST_USER = "bsm.user.testProjectileUser",
            SYSPROP_STOP_IF_ROOT = "bsm.user.stopIfRunningAsRoot";

        // Runs at most once per JVM because of userTested. Setting bsm.user.testProjectileUser to
        // a false value skips it; the default string is "1".
        if ( !userTested && Value.toBoolean(
                System.getProperty( SYSPROP_TEST_USER, "1" ) ) ) {
            userTested = true;

            String
                os = System.getProperty( "os.name" ),
                user = System.getProperty( "user.name" );
            
            // Matches only when the OS name is exactly "linux" and the user is "root", both
            // case-insensitive.
            if ( os != null && user != null && 
                os.toLowerCase().equals( "linux" ) &&
                user.toLowerCase().equals( "root" )
            ) {
                logger.log( "Running server as root user is not permitted" );
                if ( Value.toBoolean(
                    System.getProperty( SYSPROP_STOP_IF_ROOT, "1" ) ) ) {
                    logger.log( "Stopping server" );
                    logger.log( "(To prevent this set system property: "
                            + SYSPROP_STOP_IF_ROOT + "=false)" );
                    // The lock file is removed before Runtime.halt, because halt skips shutdown
                    // hooks and finalisation and exits at once with status 1.
                    LockFile.cleanup();
                    Runtime.getRuntime().halt( 1 );
                }
            }
        }
        
    }

    private static boolean
            jdbcTested
            = false;

    private void testJdbcConnection() {

        // Runs at most once per JVM because of jdbcTested, and only while
        // bsm.sql.testDefaultConnectionOnStartup is true; its default string is "1".
        if ( !jdbcTested
                && 
        
                Value.toBoolean( System.getProperty( "bsm.sql.testDefaultConnectionOnStartup", "1" ) )

                ) {
            jdbcTested = true;
            try {
                Document jdbcDefault
                        = ConfigDatastore.readConfigDocument( "JDBC",
                                "Default" );
                // hidePassword keeps credentials embedded in the URL out of the log.
                logger.log( "> Database URL           :    " + StringUtils.hidePassword( jdbcDefault.stringValue( "URL" ) ) );
                logger.log( "> Driver class           :    " + jdbcDefault.stringValue( "Driver" ) );
                logger.log( "> Dialect                :    " + jdbcDefault.stringValue( "DBMS" ) );
                boolean
                    multiClient = false;
                logger.log( "> Legacy DataViewService :    " +
                    (DataViewServiceImpl.isGloballyActive()
                    ? "yes (Use the 'MigrateProcesses' script to migrate the data from legacy to new style)"
                    : "no") );
                multiClient = ClientManagerConfig.getInstance().getMultiClientEnabled();
                // The table-name case is shown only in single-client mode, and only when the
                // Default JDBC document defines TableNamesLowerCase.
                if ( !multiClient && jdbcDefault.has( "TableNamesLowerCase" ) ) {
                    logger.log( "> Table names case       :    " + 
                        (jdbcDefault.booleanValue( "TableNamesLowerCase" ) ? "Lower" : "Upper") );
                }
                logger.log( "> Multi client           :    " + (multiClient ? "yes" : "no") );
        
                if ( Value.toBoolean(
                        System.getProperty( "bsm.sql.testDefaultConnectionOnStartup", "1" ) ) ) {
                    boolean
                            jdbcOk
                            = false;
                    logger.log( "" );
                    logger.log( "Testing default JDBC connection (because bsm.sql.testDefaultConnectionOnStartup is true)" );
                
                    EncryptionManager
                            encryptionManager
                            = StandardEncryptionManager.getInstance();
                
                    // The encryption manager is passed along so the test can use the stored
                    // connection credentials.
                    jdbcOk = SqlUtils.testConnection( 
                            jdbcDefault, 
                            encryptionManager, 
                            logger );
                
                    if ( jdbcOk ) {
                        logger.log( "JDBC connection OK." );
                    }
                    else {
                        logger.log( " JDBC connection test failed." );
                        // A failed test halts with status 1 unless
                        // bsm.sql.stopIfDefaultConnectionFails is false. The lock file is cleaned
                        // first because halt runs no shutdown hooks.
                        if ( Value.toBoolean(
                                System.getProperty( "bsm.sql.stopIfDefaultConnectionFails", "1" ) ) ) {
                            logger.log( "Stopping server" );
                            logger.log( "(To prevent this set system property: bsm.sql.stopIfDefaultConnectionFails=false)" );
                            LockFile.cleanup();
                            Runtime.getRuntime().halt( 1 );
                        }
                        if ( Value.toBoolean( System.getProperty( "bsm.sql.throwIfDefaultConnectionFails", "0" ) ) ) {
                            throw new RuntimeException( "JDBC connection test failed." );
                        }
                    }
                }
            }
            catch( Exception ex ) {
                // Any exception from reading the config or testing is logged at fatal level and
                // startup continues.
                logger.fatal( ex );
            }
        }

    }
    
    private static boolean
            ooTested
            = false;

    private void testOOConnection() {
        
        logger.log( "> OpenOffice/LibreOffice" );

        logger.log( "  > openoffice.home      :    "
                + System.getProperty( "openoffice.home", "(undefined)" ) );

        // bsm.openoffice.test defaults to "1" and bsm.openoffice.testDetail to "0". testDetail
        // decides whether stack traces are logged.
        boolean
                test
                = Value.toBoolean( System.getProperty( "bsm.openoffice.test", "1" ) );
        boolean testDetail = Value.toBoolean( System.getProperty( "bsm.openoffice.testDetail", "0" ) );
        
        // The live office connection test runs only once per JVM and only on table-check runs with
        // testing enabled. Otherwise only the executable location is logged.
        if ( !ooTested && isTableCheck() && test ) {
            ooTested = true;

            logger.log( "  > Testing OpenOffice/LibreOffice connection (because bsm.openoffice.test is true and tablecheck is active)" );

            File
                    exe = null;
            try {
                // When the lookup throws, exe stays null and the branch below reports the office
                // suite as not configured.
                exe = DeploymentUtils.findOOExecutableFile();
            }
            catch( Throwable ex ) {
                String message
                        = "  > Problem testing office connection: " + ex;
                if ( testDetail ) {
                    logger.fatal( message, ex );
                }
                else {
                    logger.fatal( message );
                }
            }

            if ( exe == null ) {
                logger.log( "  > OpenOffice/LibreOffice not configured or no executable found." );
            }
            else {
                StringList
                        messages
                        = new StringList( "\n" );
                try {
                    // Messages collected by the test are newline-joined and logged before the
                    // success line.
                    DeploymentUtils.testConnection( messages );
                    if ( !messages.isEmpty() ) {
                        logger.log( messages.toString() );
                    }
                    logger.log( "> Office connection test was successful" );
                }
                catch( Throwable ex ) {
                    String message
                            = "  > Problem testing office connection: " + ex;
                    if ( testDetail ) {
                        logger.fatal( message, ex );
                    }
                    else {
                        logger.fatal( message );
                    }
                }
            }
        }
        else {
            // This branch only locates the executable and never opens a connection.
            try {
                File exe
                        = DeploymentUtils.findOOExecutableFile();
                logger.log( "  > executable           :    "
                        + (exe == null ? "(not found)" : exe.getAbsolutePath()) );
                logger.log( "> Office installation is correctly configured but no connection test was performed now because bsm.openoffice.test is false or this is not a check run" );
            }
            catch( Throwable ex ) {
                String message
                        = "  > Problem testing office config: " + ex;
                logger.fatal( message );                        
            }
        }
    }
    
    /**
     * Init logging (standalone)
     */
    public static void reloadLogging() {
        String
                folder
                = Fullname.fullname( "logs" );

        // Published as a system property before reconfiguration, so the log4j2 configuration can
        // refer to the logs folder.
        System.setProperty( "bsm.logs.dir",
                folder );

        new File( folder ).mkdirs(); // if not exists

        final String
                CONFIG_FILENAME = "config/bsm.log4j2.properties";
        // Points log4j2 at the configuration file, resolved relative to the working directory.
        System.setProperty( "log4j.configurationFile", CONFIG_FILENAME );

        // getContext(false) returns the shared context, and reconfigure rereads the configuration
        // using the properties set above.
        LoggerContext context = (LoggerContext) LogManager.getContext( false );
        context.reconfigure();

        // Replaces the static logger after every reconfiguration, so messages use the new
        // configuration.
        logger
                = new Log4JWrapper( "bsm.application.Server" );
        BsmLogger.reloadLoggers();
        UsageLog.ensureStatusLoggerIsRunning();
    }
    
    /**
     * Get the single server instance or null if no server started
     */
    public static Server getServer() {
        return server;
    }
    
    /**
     * @return True if server started and execution not completed
     */
    public static boolean isUp() {
        // Stays true after shutdown, because only setNull clears the reference.
        return server != null;
    }
    
    /**
     * Check if server has a property (settings done via
     * System-Properties)
     */
    public static boolean hasServerProperty( String name ) {
        return getServerProperty( name ) != null;
    }
    
    /**
     * True if this is a table check run
     */
    public static boolean isTableCheck() {
        // The answer is computed once and cached in checkRun. It is true when the
        // com.cyteto.sql.checkTables server property reads true or the legacy checktables marker
        // file exists. startServer and setNull are the places that change the cache.
        if ( checkRun == null ) {
            if ( hasServerProperty( "com.cyteto.sql.checkTables" ) &&
                getServerProperty( "com.cyteto.sql.checkTables" ).booleanValue() ) {

                checkRun = true;
            }
            else {
                // old fashion support for file marker
                // do not use anymore
                if ( new File( Fullname.fullname( "checktables" ) ).exists() ) {
                    checkRun = Boolean.TRUE;
                }
                else {
                    checkRun = Boolean.FALSE;
                }
            }
        }
        return checkRun
                .booleanValue();
    }

    /**
     * Read a server value (normally from system properties)
     */
    public static Value getServerProperty( String name, Value defaultValue ) {
        // The non-creating lookup yields null for an absent property, so the given default is
        // returned instead.
        Value result = getServerProperty( name, false );
        if ( result == null ) {
            return defaultValue;
        }
        else {
            return result;
        }
    }
    
    /**
     * Read a server value (normally from system properties)
     */
    public static Value getServerProperty( String name ) {
        return getServerProperty( name, true );
    }
    
    public static Value getServerProperty( String name, boolean create ) {
    	// Both names map to the Fullname application path instead of a system property.
    	if ( name.equals( "ApplicationPath" ) ||
    		name.equals( "application.path" ) ) {
    		return new Value( Fullname.getApplicationPath() );
    	}
        String
                value
                = System.getProperty( name );
        // With create set, an absent property yields a Value built from byte 0 instead of null.
        if ( value == null ) {
        	if ( create ) {
        		return new Value( (byte) 0 );
        	}
        	else {
        		return null;
        	}
        }
        else {
            return new Value( System.getProperty( name ) );
        }
    }
    
    public static void setServerProperty( String name, Value value ) {
    	// Writes mirror the reads: both path aliases change Fullname, and every other name sets a
    	// JVM system property from the value's string form.
    	if ( name.equals( "ApplicationPath" ) ||
    		name.equals( "application.path" ) ) {
    		Fullname.setApplicationPath( "" + value );
    	}
    	else {
      		System.setProperty( name, value.stringValue() );
    	}
    }
    
    /**
     * Shortcut to {@link TimedActionManager} from server
     * 
     * @return TimedActionManager 
     */
    public TimedActionManager getTimedActionManager() {
        return serverReloadables.getTimedActionManager();
    }
    
    /**
     * @return The system properties document
     */
    public Document getSystemProperties() {
        return systemProperties;
    }
    
    public AccessManager getAccessManager() {
        return serverReloadables.getAccessManager();
    }
    
    /**
     * Reload all system config data and components
     */
    public void reload() {
        // Waits up to 60 000 ms for the background-action permits.
        reload( 60000 );
    }
    
    /**
     * Reload all system config data and components
     * @param millisTimeout The timeout to acquire the lock
     */
    public boolean reload( long millisTimeout ) {
        boolean
                reloaded = false;
        boolean
                hasAllSemaphores = false;
        try {
            // All permits are taken at once, so the reload starts only after every background
            // action has released its permit. No new background action can start until the reload
            // ends. The method returns false on timeout or interruption.
            if ( backgroundAction.tryAcquire( MAX_BACKGROUND_ACTIONS, millisTimeout, TimeUnit.MILLISECONDS ) ) {

                hasAllSemaphores = true;
                reloaded = true;
                reloadImpl();
            }
        }
        catch( InterruptedException e ) {
        }
        finally {
            // Permits are released only when they were acquired, and the finally block releases
            // them even if reloadImpl throws.
            if ( hasAllSemaphores ) {
                backgroundAction.release( MAX_BACKGROUND_ACTIONS );
            }
        }
        return reloaded;
    }
    
    public void reloadImpl() {
        // The feature cache is dropped so hasServerFeature rereads the feature documents after the
        // reload.
        serverFeatures = null;
        
        SystemProperties
                systemProperties
                = SystemProperties.getInstance();
        systemProperties.reload();

        new BsmProperties();
        
        
        MutablePicoContainer
                container
                = getContainer();
        // Each container is stopped and reloaded while its monitor is held, the same lock the
        // component lookups use. Holding clientContainers also prevents new client containers from
        // being added during the loop.
        synchronized( container ) {
            PicoUtils.stop( container );
            PicoUtils.reload( container );
        }
        
        synchronized( clientContainers ) {
            for ( MutablePicoContainer
                    clientContainer
                    : clientContainers.values() ) {
                synchronized( clientContainer ) {
                    PicoUtils.stop( clientContainer );
                    PicoUtils.reload( clientContainer );
                }
            }
        }

        // Modules are loaded before reload1 and reload2, and components are started last, once the
        // config and the daemons are in place.
        loadModules();
        reload1();
        reload2();
        startComponents();
    }
    
    private void reload1() {
        try {
            // A failed read is logged and the previous systemProperties document is kept. On the
            // first start it stays null.
            systemProperties
                    = ConfigDatastore.readConfigDocument( "System", 
                            "Default", 
                            this );
        }
        catch( Exception ex ) {
            logger.log( "Error loading config/System_Default.xml",
                    ex );
        }
        
        // Without the setting, imageSizeFromImageName keeps its current value, which starts out
        // true.
        if ( hasSystemProperty( "ImageSizeFromImageName" ) ) {
            imageSizeFromImageName
                = getSystemProperty( "ImageSizeFromImageName" ).booleanValue();
        }
        // The Debug setting's first token becomes the debug level, which also sets the log4j2
        // level.
        setDebug( getSystemProperty( "Debug" ).stringValue() );

        if ( isTableCheck() ) {
            getDocumentPool().activate( false );
        }

        // At debug level 3 or higher, every system property is logged in sorted key order with a
        // running number.
        if ( debug >= 3 ) {
            int
                    index
                    = 1;
            TreeMap<Object, Object>
                    properties
                    = new TreeMap<Object, Object>( System.getProperties() );
            for ( Iterator i = properties.keySet().iterator(); i.hasNext(); ) {
                String name = (String) i.next();
                logger.debug( "" + index + "\t" + name + "="
                        + properties.get( name ) );
                index++;
            }
        }
    }
    
    private void reload2() {
        ValueList
                fonts
                = ThreadUtils.waitForTask( 3000, new Callable<ValueList>() {

                    public ValueList call() {
                        ValueList
                                collection
                                = new ValueList();
                            
                        try {
                            GraphicsEnvironment
                                    graphicsEnvironment
                                    = GraphicsEnvironment.getLocalGraphicsEnvironment();
                            String[]
                                    fontFamilies
                                    = graphicsEnvironment.getAvailableFontFamilyNames();
                            for ( int i = 0; i < fontFamilies.length; i++ ) {
                                collection.add( new Value( fontFamilies[ i ] ) );
                            }
                            getServerCollectionManager().setCollection( "AvailableGraphicsFontFamilies",
                                    collection );
                        }
                        catch( Exception ex ) {
							// Any failure is logged, and the callable returns whatever fonts were
							// collected so far.
							BsmLogger.log( ex );
                        }
                        return collection;
                    }
                } );
        // A result that J.isNull treats as null is logged as "No fonts found." and startup
        // continues.
        if ( J.isNull( fonts ) ) {
            BsmLogger.logger.fatal( "No fonts found." );
        }

        // Daemons load only outside table-check runs and only while runDaemons is true.
        if ( !isTableCheck() && runDaemons ) {
            loadDaemons();
        }
    }
    
    /**
     * @deprecated Use Captions.getInstance() instead
     */
    @Deprecated
    public Captions getCaptions() {
        return Captions.getInstance();
    }

    public String getServerCaption( String language, String name ) {
        return getCaptions().get( name,
                language );
    }
    
    public String getServerCaption( String language,
            String category, 
            String name
    ) {
        return getCaptions().get( category,
                name,
                language );
    }
    
    public String getServerCaptionBack( String language, 
            String category, 
            String name
    ) {
        return getCaptions().getBack(category, 
                name,
                language );
    }

    public void showView( String viewName ) {
        // The server has no views, so view requests are logged as errors and otherwise ignored.
        logger.error( "Request 'showView( " + viewName + " )' was ignored by server" );
    }
    
    public void showView( View view, boolean force ) {
        logger.error( "Request 'showView( " + view.getDocument() + " )' was ignored by server" );
    }

    public void showNavigator( Document entry ) {
        logger.error( "Request 'showNavigator( " + 
            entry + 
            " )' was ignored by server" );
    }

    public void hideView( View view ) {
    }

    public void closeImpl( View view ) {
        logger.error( "Request 'close( " + view.getDocument() + " )' was ignored by server" );
    }

    public View getCurrentView() {
        // These view getters throw NullPointerException with an explanatory message instead of
        // returning null.
        throw new NullPointerException( "getCurrentView was ignored by server" );
    }
    
    public Document getCurrentDocument() {
        throw new NullPointerException( "getCurrentDocument was ignored by server" );
    }

    public List<View> getViews() {
        throw new NullPointerException( "getViews was ignored by server" );
    }
    public List<Document> getOpenDocuments() {
        // Returns a new empty list on each call, because the server keeps no open documents.
        return new ArrayList<Document>();
    }

    public static ServerCollectionManager getServerCollectionManager() {
        return ServerCollectionManager.getInstance();
    }
    
    public com.cyteto.v20.cache.DocumentPool getDocumentPool() {
        return getComponentOfType( com.cyteto.v20.cache.DocumentPool.class );
    }
    
    public QueryManager getQueryManager() {
        return serverReloadables.getQueryManager();
    }
    
    @Deprecated
    public void gc() {

    }
    
    private static long
            lastUsed
            = 0;

    public static String getProfile( String message ) {

        // Memory figures are in bytes, converted to MB by dividing by 1048576. lastUsed is static
        // and shared by every caller, so the diff is measured against whichever call came last.
        long
                max = Runtime.getRuntime().maxMemory();
        long
                total = Runtime.getRuntime().totalMemory();
        long
                free = Runtime.getRuntime().freeMemory();
        long
                used = total - free;
        
        long
                diff = used - lastUsed;

        lastUsed = used;

        File
                baseDir = new File( Fullname.fullname( "." ) );
        long
                t0 = baseDir.getTotalSpace();
        double
                diskTotal = MemoryUtils.gigaBytes( t0 );
        double
                diskUsed = MemoryUtils.gigaBytes( t0 - baseDir.getUsableSpace() );
        // Disk usage is measured on the partition holding the application path, as a percentage
        // truncated to an int.
        int
                diskShare = (int) (diskUsed / diskTotal * 100);

        StringWriter
                sout = new StringWriter();
        PrintWriter
                out = new PrintWriter( sout );
        out.print( message + " MB " );

        // Example: 512 MB used after a previous 400 MB gives diffMB 112 and the text "+112". A
        // drop prints the minus sign of the number itself, and 0 prints "+-0".
        int
                diffMB = (int) (diff / 1048576);
        String
                diffSign = diffMB == 0 ? "+-" : (diffMB > 0 ? "+" : "");
        // Example: 512 MB used of a 4096 MB max gives 12.5, truncated to 12%.
        int
                share = (int) (((float) used) / max * 100);

        out.println( "used diff share total max: " + (used / 1048576) + "\t"
                + diffSign + diffMB + "\t" + share + "%\t" + total / 1048576 + "\t" + max
                / 1048576 + " \t disk used "+diskShare+"% "+diskUsed+" of "+diskTotal+" GB" );

        return sout
                .toString();
    }

    public static String getProfile() {
        return getProfile( "" );
    }

    public void profile( String message ) {
        logger.log( getProfile( message ) );
    }

    public void profile() {

        logger.log( getProfile( "" ) );
    }
    
    /**
     * Get the file manager
     */
    public FileManager getFileManager() {
        return fileManager;
    }

    public void startTransaction( Application application ) {
        // The id is the text after the last space and the user is the text before it, so "alice
        // 42" registers id "42" for user "alice". A string without a space makes the user
        // substring throw.
        String
                fullId = application.toString();
        TransactionEntry
                entry = new TransactionEntry();
        entry.id = fullId.substring( fullId.lastIndexOf( ' ' ) + 1 );
        entry.user = fullId.substring( 0, fullId.lastIndexOf( ' ' ) );
        entry.time = System.currentTimeMillis();
        entry.thread = Thread.currentThread().toString();
        transactions.put( entry.id, entry );
    }

    public void endTransaction( Application application ) {
        String
                fullId = application.toString();
        // Uses the same id parsing as startTransaction. A missing id leaves the map unchanged.
        transactions.remove( fullId.substring( fullId.lastIndexOf( ' ' ) + 1 ) );
    }

    public Map<String, TransactionEntry> getTransactions() {
        // Returns the live map, not a copy.
        return transactions;
    }

    public Thread getThread( String id ) {
        TransactionEntry
                entry
                = transactions.get( id );
        // An unknown id gives null, as does a transaction whose recorded thread text no longer
        // matches any live thread.
        if ( entry == null )
            return null;
        List<Thread> threads = new ArrayList<Thread>();
        addThreads( getTopThreadGroup(), threads );
        for ( int i = 0; i < threads.size(); i++ ) {
            Thread thread = threads.get( i );
            if ( thread.toString().equals( entry.thread ) ) {
                return thread;
            }
        }
        return null;
    }

    public ThreadGroup getTopThreadGroup() {
        // Walks up from the parent of the current thread's group to the root group.
        ThreadGroup parent = Thread.currentThread().getThreadGroup().getParent();

        while( parent.getParent() != null ) {
            parent = parent.getParent();
        }
        return parent;
    }

    public void addThreads( ThreadGroup group, List<Thread> threads ) {
        // The arrays get 10 spare slots because enumerate silently drops entries that do not fit,
        // and threads or groups may appear between the count and the enumeration. Null slots are
        // skipped.
        Thread[] list = new Thread[ group.activeCount() + 10 ];
        group.enumerate( list );
        for ( int i = 0; i < list.length; i++ ) {
            if ( list[ i ] != null )
                threads.add( list[ i ] );
        }
        ThreadGroup[] groupList = new ThreadGroup[ group.activeGroupCount() + 10 ];
        group.enumerate( groupList );
        for ( int i = 0; i < groupList.length; i++ ) {
            if ( groupList[ i ] != null )
                addThreads( groupList[ i ], threads );
        }
    }

    public String list() {
        return list( true );
    }

    public String list( boolean all ) {
        StringBuffer
                list = new StringBuffer();
        String
                currentUser = currentUser();
        long time = System.currentTimeMillis();
        list.append( "id / user / running\n" );
        for ( Iterator<TransactionEntry> i = transactions.values().iterator(); i.hasNext(); ) {
            TransactionEntry
                    entry
                    = i.next();
            boolean
                    self
                    = Thread.currentThread().toString().equals( entry.thread );
            // With all false, only entries whose user matches the calling thread's user are
            // listed, excluding the caller's own entry. Each line shows the elapsed whole seconds,
            // for example "42 / alice / 7s".
            if ( all || (entry.user.equals( currentUser ) && !self) ) {
                list.append( entry.id + " / " + entry.user + " / " + (time - entry.time) / 1000 + "s" );
                if ( self ) {
                    list.append( " (self)" );
                }
                // An entry is marked zombie when no live thread has the recorded thread text.
                if ( getThread( entry.id ) == null ) {
                    list.append( " (zombie)" );
                }
                list.append( '\n' );
            }
        }
        return list.toString();
    }

    public String currentUser() {
        // Returns the user of the first transaction recorded for this thread, or null when the
        // thread has none.
        String
                currentThread = Thread.currentThread().toString();
        for ( Iterator<TransactionEntry> i = transactions.values().iterator(); i.hasNext(); ) {
            TransactionEntry
                    entry
                    = i.next();
            if ( entry.thread.equals( currentThread ) ) {
                return entry.user;
            }
        }
        return null;
    }

    public static String getImageSize( String image ) {
        // Takes the size from the file suffix, so "save_22.gif" gives "22:22". Other suffixes, a
        // null name, or the flag turned off return null.
        if ( image == null || !getServer().imageSizeFromImageName )
            return null;
        if ( image.endsWith( "_16.gif" ) ) {
            return "16:16";
        }
        else if ( image.endsWith( "_22.gif" ) ) {
            return "22:22";
        }
        else if ( image.endsWith( "_32.gif" ) ) {
            return "32:32";
        }
        else if ( image.endsWith( "_12.gif" ) ) {
            return "12:12";
        }
        else if ( image.endsWith( "_48.gif" ) ) {
            return "48:48";
        }
        else {
            return null;
        }
    }
    
    public void registerDaemon( Daemon daemon ) {
        daemons.put( daemon.getName(), daemon );
    }
    
    public Daemon getDaemon( String name ) {
        return daemons.get( name );
    }
    
    protected Registry getRegistry() {
    	return registry;
    }
    
    /**
     * @see ExceptionFormatter#handle( Application, Throwable )
     */
    public void show( Throwable ex, String message ) {
        logger.log( message, ex );
    }
    
    public TransactionManager getTransactionManager() {
        // Created on first use. TransactionsSupported is applied only when the system setting
        // yields a non-null value.
        if ( transactionManager == null ) {
            transactionManager = new TransactionManager();
            Value transactionsSupported = getSystemProperty( 
                "TransactionsSupported" );
            if ( transactionsSupported != null ) {
                transactionManager.setTransactionsSupported( 
                    transactionsSupported.booleanValue() );
            }
        }
        return transactionManager;
    }
    
    /**
     * Caches container lookups for frequently used managers. Each getter fetches its component
     * from the server container on the first call after construction or reload. reload() nulls the
     * access, timed-action, query and local-time references, so the next call looks them up again.
     */
    private class ServerReloadableComponents implements Reloadable {
        
        private AccessManager
                accessManager;
        private TimedActionManager
                timedActionManager;
        private ConditionManager
                conditionManager;
        private QueryManager
                queryManager;
        private LocalTime
                localTime;

        public void reload() {
            accessManager = null;
            timedActionManager = null;
            queryManager = null;
            localTime = null;
        }
        
        public QueryManager getQueryManager() {
            if ( queryManager == null ) {
                queryManager
                        = (QueryManager) getContainer().getComponentInstanceOfType( QueryManager.class );
            }
            return queryManager;
        }
        
        public AccessManager getAccessManager() {
            if ( accessManager == null ) {
                accessManager = (AccessManager) getContainer().getComponentInstanceOfType( AccessManager.class );
            }
            return accessManager;
        }
        
        public TimedActionManager getTimedActionManager() {
            if ( timedActionManager == null ) {
                timedActionManager = (TimedActionManager) getContainer().getComponentInstanceOfType( TimedActionManager.class );
            }
            return timedActionManager;
        }
        
        public ConditionManager getConditionManager() {
            if ( conditionManager == null ) {
                conditionManager = (ConditionManager) getContainer().getComponentInstanceOfType( ConditionManager.class );
            }
            return conditionManager;
        }
        
        public LocalTime getLocalTime() {
            if ( localTime == null ) {
                localTime = (LocalTime) getContainer().getComponentInstanceOfType( LocalTime.class );
            }
            return localTime;
        }
    }
    
    public void registerServerComponentClass( Class<?> componentClass ) {
        MutablePicoContainer
                container
                = getContainer();
        // Registration holds the container's monitor, as the reload and lookup code does.
        synchronized( container ) {
            container.registerComponentImplementation( componentClass );
        }
    }
    
    /**
     * Load all configured Daemon's
     */
    private void loadDaemons() {
        // These timing lines are logged at fatal level.
        StopWatch
            loadingDaemons = new StopWatch( "Loading Daemons" );
        logger.fatal( loadingDaemons.start() );
        // Every known daemon is told to stop before the configuration is reread.
        Iterator<Daemon> i = daemons.values().iterator();
        while( i.hasNext() ) {
            i.next().stop();
        }
        Set<String>
            deprecatedDaemons = new HashSet<String>();
        // Configs named Usage or Memory are deleted from the config datastore instead of being
        // loaded.
        deprecatedDaemons.add( "Usage" );
        deprecatedDaemons.add( "Memory" );
        
        // Existing daemons are kept by name so a daemon whose config still exists is reused rather
        // than recreated. Daemons with no matching config drop out of the new map.
        Map<String, Daemon>
            oldDaemons = daemons;
        daemons = new HashMap<String, Daemon>();
        // Reads all Daemon documents from the Config datastore. The false argument is passed to
        // Query.create.
        CollectionDocument daemonConfigs
                = perform( Query.create( false, "Daemon" ),
                "Config" );
        for ( int index = 0; index < daemonConfigs.getDocumentCount(); index++ ) {
           try {
                Document
                    daemonConfig = daemonConfigs.getDocument( index );
                String
                    name = daemonConfig.stringValue( "Name" );
                if ( deprecatedDaemons.contains( name ) ) {
                    removeDaemon( daemonConfig );
                }
                else {
                    boolean
                        active = daemonConfig.booleanValue( "Active" );
                    String 
                        classname = daemonConfig.stringValue( "Classname" );
                    // A "pico:" prefix is removed, so "pico:org.example.Foo" is loaded as
                    // "org.example.Foo".
                    if ( classname.startsWith("pico:") ) {
                        classname = classname.substring( 5 );
                    }
                    Class<?>
                        daemonClass = Class.forName( classname );
                    // Classes that are CronJob subtypes are skipped, so they are neither
                    // registered nor started here.
                    if ( !CronJob.class.isAssignableFrom( daemonClass ) ) {
                        StopWatch
                            loadingDaemon = new StopWatch( "Loading "+name ); 
                        logger.fatal( loadingDaemon.start() );
                        Daemon
                            daemon = null;
                        if ( oldDaemons != null ) {
                            daemon = oldDaemons.remove( name );
                        }
                        if ( daemon != null ) {
                            // A reused daemon gets up to 20 s to stop. Otherwise it is killed, and
                            // a ThreadDeath from the kill is swallowed.
                            if ( !daemon.stop( 20 ) ) { // don't wait more than 20s
                                try {
                                    daemon.kill();
                                }
                                catch( ThreadDeath death ) {
                                    // no normal kill, thread did not respond
                                }
                                logger.warn( "Damon '" + 
                                    daemon.getName() + 
                                    "' has not stopped after 20s. " +
                                    "Daemon will be killed." );
                            }
                        }
                        else {
                            Application
                                daemonApplication = new ComponentApplication( "0" );
                            // New daemons get their own component application for client id "0".
                            daemon = BasicDaemon.create( daemonApplication, 
                                    daemonConfig );
                        }
                        if ( daemon != null ) {
                            registerDaemon( daemon );
                        }                        
                        if ( active ) {
                            logger.info( "Starting daemon '" + 
                                name + 
                                "'" );
                            daemon.start();
                            logger.info( "Daemon '" + name + "' is running" );
                        }
                        logger.fatal( loadingDaemon.stop() );
                    }
                }
            }
            catch( Exception ex ) {
                // A failure with one daemon config is logged, and the remaining configs are still
                // processed.
                logger.log( ex );
            }
        }
        logger.fatal( loadingDaemons.stop() );
    }
    
    /**
     * If a daemon is deprecated, silently remove the config
     * data document
     */
    private void removeDaemon( Document configDocument ) {
        try {
            // The document is deleted through the config datastore with "Shredder" as the second
            // argument. A failure is only logged.
            ConfigDatastore.getInstance( this ).delete( configDocument, "Shredder" );
        }
        catch( Exception ex ) {
            BsmLogger.log( ex );
        }
    }

    /**
     * Stop all datastores, close all connections to the DBMS and
     * terminate the JVM
     */
    public static void shutdown() {
        shutdown( true );
    }

    /**
     * Stop all datastores, close all connections to the DBMS and,
     * if halt is true, terminate the JVM
     */
    public static void shutdown( boolean halt ) {
        // Without an instance there is nothing to stop. The JVM is halted with status 0 only when
        // halt is true.
        if ( server == null ) {
            System.err.println( "" );
            System.err.println( "Ending a server which has not been started correctly." );
            if ( halt ) {
                Runtime.getRuntime().halt( 0 );
            }
            return;
        }

        // The lock file is removed first, so it is gone even if a later step hangs or fails.
        LockFile.cleanup();
        StopWatch
                serverShutDown
                = null;
        if ( halt ) {
            serverShutDown = new StopWatch( "Server shutdown" );
            if ( logger == null ) {
                System.err.println( "" );
                System.err.println( HRULE );
                System.err.println( serverShutDown.start() );
            }
            else {
                logger.fatal( "" );
                logger.fatal( HRULE );
                logger.fatal( serverShutDown.start() );
            }            
            // A non-daemon watchdog that, 60 s after it starts, removes the lock file and halts
            // the JVM with status 0. It runs whether or not the steps below finish in time.
            Thread
                    timeout = new Thread() {
                        @Override
                        public void run() {

                            try {
                                sleep( 60 * 1000 );
                            }
                            catch( InterruptedException e ) {
                            }
                            try {
                                LockFile.cleanup();
                            }
                            catch( Error e ) {
                            }

                            try {
                                if ( logger == null ) {
                                    System.err.println( "Server stopped successfully after retry" );
                                    System.err.println( HRULE );
                                }
                                else {
                                    logger.fatal( "Server stopped successfully after retry" );
                                    logger.fatal( HRULE );
                                }
                            }
                            catch( Error e ) {
                            }
                            Runtime.getRuntime().halt( 0 );
                        }
                    };
            timeout.start();            
        }
        // Marked shut down before the components are stopped, so isShutDown already reports true
        // while teardown runs.
        shutDown = true;
        try {
            // Timed actions are shut down first, and any error doing so is ignored.
            TimedActionManager
                    timedActionManager
                    = server.getComponentOfType( TimedActionManager.class );
            timedActionManager.shutDown();
        }
        catch( Throwable e ) {
        }
        
        MutablePicoContainer
                container
                = server.getContainer();
        // The container's components are stopped, then the container is disposed, then the pooled
        // data sources are shut down.
        PicoUtils.stop( container );
        container.dispose();
        DataSourcePool.getInstance().shutDown();
        LockFile.cleanup();
        if ( halt ) {
            if ( logger == null ) {
                System.err.println( serverShutDown.stop() );
                System.err.println( server.totalServerRuntime.stop() );
                System.err.println( "Server stopped successfully" );
                System.err.println( HRULE );
                System.err.println( "" );
            }
            else {
                logger.fatal( serverShutDown.stop() );
                logger.fatal( server.totalServerRuntime.stop() );
                logger.fatal( "Server stopped successfully" );
                logger.fatal( HRULE );
                logger.fatal( "" );
            }
        }
    }

    public ConditionManager getConditionManager() {
        return serverReloadables.getConditionManager();
    }
    
    public static ChangeValueEventManager getChangeValueEventManager () {
        // The manager is fetched on first use from the running server. Until a server exists this
        // returns null.
        if ( changeValueEventManager == null ) {
            Server
                server = Server.getServer();
            if ( server != null ) {
                changeValueEventManager
                    = Server.getServer().getComponentOfType( ChangeValueEventManager.class );
            }
        }
        return changeValueEventManager;
    }
    
    public static boolean isShutDown() {
        return shutDown;
    }
    
    public static boolean hasStarted() {
        return hasStarted;
    }
    
    /**
     * True if the feature is available
     */
    public boolean hasServerFeature( String featureName ) {
        // Built on first use from Feature documents whose Available value is true, keyed by their
        // Name.
        if ( serverFeatures == null ) {
            serverFeatures = new HashSet<>();
            CollectionDocument
                    featureDocuments
                    = perform( Query.create( false, 
                            "Feature" ), 
                            "Config" );
            for ( Document featureDocument : featureDocuments ) {
                // Information via Document Feature
                if ( featureDocument.get( "Available" ).booleanValue() ) {
                    serverFeatures.add( featureDocument.stringValue( "Name" ) );
                }
            }

            // A second query without a type reads the Config datastore with access control off.
            // The type of each document that passes isActiveOldStyleFeatureDefinition counts as an
            // available feature.
            Query
                    query
                    = new Query();
            query.setAccessControl( false );
            featureDocuments = perform( query,
                    "Config" );
            for ( Document document : featureDocuments ) {
                if ( isActiveOldStyleFeatureDefinition( document ) ) {
                    serverFeatures.add( document.getType() );    
                }
            }
        }
        return serverFeatures.contains( featureName );
    }

    /**
     * Reset the cached features and replace the visual config
     * after a configurable feature has changed
     */
    public static void reloadFeatures() {
        // Clears the feature cache, reloads the system properties and replaces the registered
        // VisualConfig with one built from them. It does nothing when no server exists.
        if ( server != null ) {
            server.serverFeatures = null;
            MutablePicoContainer
                    container
                    = server.getContainer();
            container.unregisterComponent( VisualConfig.class );
            SystemProperties
                    properties
                    = SystemProperties.getInstance();
            properties.reload();
            VisualConfig
                    visual
                    = new VisualConfig( properties, server );
            container.registerComponentInstance( visual );
        }
    }
    
    /**
     * One container per client id, created on demand by getComponentOfType(String, Class).
     * reloadImpl reloads each of them.
     */
    private Map<String, MutablePicoContainer>
            clientContainers
            = new HashMap<>();
    
    @Override
    public int debug() {
        return debug;
    }

    @Override
    public void setDebug( String debugString ) {
        // Only the first whitespace-separated token counts, so " 3 verbose" sets level 3. Null or
        // blank input sets 0.
        int
                debug = 0;
        if ( debugString != null && debugString.trim().length() > 0 ) {
            debugString = new StringTokenizer( debugString ).nextToken();
            debug = Value.toInt( debugString );
        }
        setDebug( debug );
    }

    @Override
    public void setDebug( int debug ) {
        // The level is also mapped to a log4j2 level for the "bsm" logger.
        this.debug = debug;
        
        LogUtils.setLog4j2Level( "bsm", 
                Application.debug2level( debug ) );
        
    }

    public LocalTime getLocalTime() {
        return serverReloadables.getLocalTime();
    }

    @Override
    public DateTime now() {
        // Time comes from the LocalTime component, which serverReloadables caches between reloads.
        return getLocalTime().now();
    }
    
    private void writeObject( ObjectOutputStream out ) throws IOException {
        // Java serialization hooks. Both reject serialization of the server with
        // NotSerializableException.
        throw new NotSerializableException( "Server is not serializable" );
    }
    
    private void readObject( ObjectInputStream in ) throws IOException {
        throw new NotSerializableException( "Server is not serializable" );
    }
    
    protected static Captions
            serverCaptions;
    
    /**
     * Get the captions for the server user interface
     * 
     * @return Captions for server side usage
     */
    public static Captions getServerCaptions() {
        // Fetched from the container on first use unless setServerCaptions has already supplied
        // captions.
        if ( serverCaptions == null ) {
            serverCaptions = getServer().getComponentOfType( Captions.class );
        }
        return serverCaptions;
    }
    
    public static void setServerCaptions( Captions captions ) {
        serverCaptions = captions;
    }
    
    public <T> T getComponentOfType( String clientId, Class<T> type ) {
        
        MutablePicoContainer clientContainer = null;
        
        // The container for a new client id is created under the clientContainers lock, so
        // concurrent callers share one. It holds a ClientId instance plus the client components
        // from the server config.
        synchronized( clientContainers ) {
            clientContainer = clientContainers.get( clientId );
            if ( clientContainer == null ) {
                clientContainer = new DefaultPicoContainer( new ReloadableComponentAdapterFactory() );
                clientContainer.registerComponentInstance( new ClientId( clientId ) );
                serverConfig.getClientComponents().registerAll( clientContainer );
                clientContainers.put( clientId, clientContainer );
            }
        }
        
        // The lookup holds the client container's monitor, the same lock reloadImpl takes while
        // reloading it.
        synchronized( clientContainer ) {
            return (T) clientContainer.getComponentInstanceOfType( type );
        }
    }

    public void replace( View view, View newView ) {
        // The old view is closed before the new one is shown.
        close( view, true );
        show( newView );
    }

    private static MemoryInfo memoryInfo;
    
    public static MemoryInfo getMemoryInfo() {
        return getMemoryInfo( 10000 );
    }
    
    private static DiskInfo
            diskInfo;

    public static MemoryInfo getMemoryInfo( long maxAge ) {
        long
                timestamp
                = System.currentTimeMillis();
        // The snapshot is reused until it is older than maxAge ms. With the 10 000 ms default, a
        // snapshot taken at t=0 is returned up to t=10 000, and a call at t=12 000 takes a new
        // one.
        if ( memoryInfo == null 
                || 
                timestamp - memoryInfo.getTimestamp() > maxAge ) {
            memoryInfo = new MemoryInfo( timestamp );
        }
        return memoryInfo;
    }

    public static DiskInfo getDiskInfo() {
        return getDiskInfo( 60000 );
    }
    
    public static DiskInfo getDiskInfo( long maxAge ) {
        long
                timestamp
                = System.currentTimeMillis();
        // The same age rule as getMemoryInfo, with a 60 000 ms default.
        if ( diskInfo == null 
                || 
                timestamp - diskInfo.getTimestamp() > maxAge ) {
            diskInfo = new DiskInfo( timestamp );
        }
        return diskInfo;
    }

    public static void getCacheInfo( PrintWriter out ) {
        // Prints nothing until startServer has finished preloading.
        if ( hasStarted() ) {
            Server
                    server
                    = getServer();
            out.println( "Document pool                      : " + server.getDocumentPool()
                    .size() );
            out.println( "Memory figure cache                : " + MemoryFigureCache.getInstance( server )
                    .size() );
            AccessManager
                    accessManager
                    = AccessManager.getInstance();
            out.println( "Access manager data (users/groups) : " + accessManager.getUsersInMemory() + "/"
                    + accessManager.getGropsInMemory() );
            out.println( "Captions                           : " + Captions.getInstance()
                    .size() );
        }
    }
    
    public static void setNull() {
        // Resets the static singleton, the event-manager cache, the cached table-check answer and
        // the checked-datastore set, so a later startServer builds a new instance.
        server = null;
        changeValueEventManager = null;
        checkRun = null;
        checkedDatastores.clear();
    }

    public static Set<String> getCheckedDatastores() {
        return checkedDatastores;
    }

    /**
     * True if BSM is started as normal. If BSM is started for
     * special purposes, e.g. for migration, this is usually false
     */
    public static boolean isRunDaemons() {
        return runDaemons;
    }

    public static void setRunDaemons( boolean runDaemons ) {
        Server.runDaemons = runDaemons;
    }

    /**
     * @return The time the server was started
     */
    public static DateTime getServerStartupTime() {
        // Refers to the time the Server class was loaded.
        return serverStartupTime;
    }
}
