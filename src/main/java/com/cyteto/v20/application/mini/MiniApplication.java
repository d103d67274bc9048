/*
 * Builds a standalone application on in-memory datastores around the shared MiniServer singleton.
 * The static factory makes sure the server exists, constructs the application, registers
 * ApplicationValues, seeds users and groups into the server's MemoryAccessPersister, reloads the
 * access manager and asserts the result. The constructor registers the Settings, Default, Config,
 * Mail, Attic and UserPref datastores in a name map read by getDatastore, and swaps several
 * container components for instances bound to those datastores. Transaction manager, document pool
 * and access manager come from the shared server. Client manager, figures manager, action listener
 * manager and the current and default datastores are created on first use.
 */
package com.cyteto.v20.application.mini;

import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.AccessManagerConfig;
import com.cyteto.v20.access.AccessRules;
import com.cyteto.v20.access.Directories;
import com.cyteto.v20.access.Group;
import com.cyteto.v20.access.MemoryAccessPersister;
import com.cyteto.v20.access.User;
import com.cyteto.v20.access.acl.AccessControlList;
import com.cyteto.v20.action.ActionListenerManager;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationValues;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.SymbolicNames;
import com.cyteto.v20.application.SystemConfig;
import com.cyteto.v20.application.components.ServerConfig;
import com.cyteto.v20.application.components.impl.SystemProperties;
import com.cyteto.v20.cache.DocumentPool;
import com.cyteto.v20.cache.DocumentPoolConfig;
import com.cyteto.v20.datastore.CollectionManager;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.MemoryDatastore;
import com.cyteto.v20.datastore.event.DatastoreEventManager;
import com.cyteto.v20.datastore.views.DataViewServiceImpl;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.access.FieldCredentials;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.figures.FigureIdManager;
import com.cyteto.v20.figures.FigureSource;
import com.cyteto.v20.figures.FigureType;
import com.cyteto.v20.figures.FiguresConfig;
import com.cyteto.v20.figures.FiguresManager;
import com.cyteto.v20.figures.base.BasicIdManager;
import com.cyteto.v20.figures.cache.MemoryFigureCache;
import com.cyteto.v20.figures.impl.FiguresConfigSnapshot;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.history.AtticTemplates;
import com.cyteto.v20.locale.NullTranslator;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.multiclient.ClientManager;
import com.cyteto.v20.multiclient.ClientManagerConfig;
import com.cyteto.v20.multiclient.impl.SimpleClientAccess;
import com.cyteto.v20.transaction.TransactionManager;
import com.cyteto.v20.userpref.DocumentPreferences;
import com.cyteto.v20.userpref.UserPreferences;
import com.cyteto.v20.userpref.impl.PreferenceTemplates;
import com.cyteto.v20.util.autonumber.AutoNumbers;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.Assert;
import org.picocontainer.PicoContainer;
import org.picocontainer.defaults.DefaultPicoContainer;

/**
 * A minimal application class for standalone environments,
 * using memory datastores
 * and not requiring a server (MiniServer is a fake).
 *
 */
public class MiniApplication extends Application {

	/**
	 * Obtained through MiniServer.getInstance, so every application shares whichever server
	 * instance exists at construction time.
	 */
	private final MiniServer miniServer;
	/**
	 * Name-to-datastore map filled by addDatastore; getCurrentDatastore and getDefaultDatastore
	 * resolve "Default" from it.
	 */
	private Map<String, Datastore> datastores = new HashMap<>();
	private ClientManager clientManager;
	private ActionListenerManager actionListenerManager;
	private SystemConfig systemConfig;
	private FiguresManager figuresManager;
	private FigureType figureType;
	private FigureSource figureSource;
	private AutoNumbers autoNumbers;
	private Datastore settingsDatastore;
	private DocumentPoolConfig documentPoolConfig;
	private Datastore currentDatastore;
	private Datastore defaultDatastore;
	/**
	 * Target of getCaption; the application passes itself as the translator, so captions go
	 * through this field.
	 */
	private Translator translator = new NullTranslator();
	private AccessRules accessRules = new AccessRules();
	/**
	 * Per-application list returned by getAcl; it is a different instance from the one MiniServer
	 * assigns to its own acl.
	 */
	private MiniAccessControlList accessControlList = new MiniAccessControlList();


	/**
	 * Create a mini application with default values.
	 */
	public static MiniApplication createMiniApplication() {

		MiniApplicationConfig miniApplicationConfig = new MiniApplicationConfig();

		return createMiniApplication( miniApplicationConfig );

	}


	/**
	 * Create a mini application, with all collaborating components.
	 */
	public static MiniApplication createMiniApplication(
		MiniApplicationConfig miniApplicationConfig ) {

		// Creates the server singleton before the application is built, so the constructor's own
		// getInstance call returns the same server.
		MiniServer.getInstance( miniApplicationConfig );

		MiniApplication application =
			new MiniApplication( miniApplicationConfig );

		application.setApplicationValues( new ApplicationValues( application ) );

		// The later assertion requires this user's client id to be "0", because setUser copies it
		// into the application's clientId.
		User superUser = new User( 0, "0", 0l );

		// Two groups are seeded: this one holds both users, the second gets no members.
		Group generalRelatives = new Group( 0, "0", 0l );
		generalRelatives.setName( "Manager" );
		generalRelatives.setRelativeOfTemplates( new HashSet<String>() );
		generalRelatives.setFriendOfTemplates( new HashSet<String>() );

		User adminUser = new User( 1, "0", 1l );
		adminUser.setName( "Admin" );

		Group generalFriends = new Group( 1, "0", 1l );
		generalFriends.setName( "Employees" );
		generalFriends.setRelativeOfTemplates( new HashSet<String>() );
		generalFriends.setFriendOfTemplates( new HashSet<String>() );

		// Setting the super user also rebuilds the client access objects for its client id,
		// replacing whatever the constructor left.
		application.setUser( superUser );
		generalRelatives.addUser( superUser );
		generalRelatives.addUser( adminUser );

		MemoryAccessPersister memoryAccessPersister =
			application.getAccessPersister();

		// Users and groups are written to the server's persister before reloadData, so the access
		// manager reads them in that call.
		memoryAccessPersister.update( superUser );
		memoryAccessPersister.update( adminUser );
		memoryAccessPersister.update( generalRelatives );
		memoryAccessPersister.update( generalFriends );

		application.getAccessManager().reloadData();

		// Checks that exactly two groups exist for client "0": one next succeeds twice and a third
		// hasNext is false.
		Assert.assertEquals( "0", application.getClientId() );

		Iterator<Group> groups =
			application.getAccessManager().getGroups( "0" );

		Assert.assertTrue( groups.hasNext() );
		groups.next();
		Assert.assertTrue( groups.hasNext() );
		groups.next();
		Assert.assertFalse( groups.hasNext() );

		return application;

	}


	/**
	 * Registers the instance directly in the container and sets debug output to level 0.
	 */
	private void setApplicationValues( ApplicationValues applicationValues ) {

		// Registered directly in container, then debug output is set to level 0.
		container.registerComponentInstance(
			ApplicationValues.class, applicationValues );

		setDebug( 0 );

	}


	/**
	 * Create mini application.
	 */
	public MiniApplication( MiniApplicationConfig config ) {
		// Passing null skips setUser in the two-argument constructor, so the caller sets the user
		// later, as the static factory does.
		this( config, null );
	}


	/**
	 * Create mini application.
	 */
	public MiniApplication( MiniApplicationConfig config, User user ) {

		// Server config and container come from the config when given, otherwise fresh defaults
		// from the helpers below.
		super(
			createServerConfig( config ),
			createContainer( config ),
			config.guiLevel );

		if ( user != null ) {
			setUser( user );
		}

		miniServer = MiniServer.getInstance( config );

		// A static flag, so it changes the setting for every application in the JVM, not just this
		// one.
		DataViewServiceImpl.activeGlobally = config.dataViewServiceActive;

		// Without configured properties the JVM's own system properties are used, so the write
		// below then changes them for the whole process.
		Properties systemProperties = config.properties == null
			? System.getProperties()
			: config.properties;

		systemConfig = config.systemConfig == null
			? new SystemConfig( new SystemProperties( systemProperties ) )
			: config.systemConfig;

		figureType = config.figureType;

		figureSource = config.figureSource;

		// Written after the SystemConfig is built; when that config wraps the same Properties
		// object, it sees the value too.
		systemProperties.setProperty(
			"bsm.access.enableAccessOverwrite", "false" );

		if ( config.settingsDatastore != null ) {
			settingsDatastore = config.settingsDatastore;
		} else {
			settingsDatastore =
				new MemoryDatastore(
					"Settings",
					this,
					getDocumentPoolConfig(),
					getDatastoreEventManger(),
					this );
		}
		addDatastore( settingsDatastore );

		Datastore defaultDatastore = null;

		// With the shared option, all instances using it see the same Default documents; the
		// server creates that datastore once.
		if ( config.useGlobalDefaultDatastore ) {
			defaultDatastore =
				miniServer.getGlobalDefaultDatastore(
					getDocumentPoolConfig(),
					getDatastoreEventManger(),
					getTranslator() );
		} else {
			defaultDatastore =
				new MemoryDatastore(
					"Default",
					this,
					getDocumentPoolConfig(),
					getDatastoreEventManger(),
					getTranslator() );
		}
		addDatastore( defaultDatastore );

		Datastore configDatastore =
			new MemoryDatastore(
				"Config", this, getDocumentPoolConfig(),
				getDatastoreEventManger(), this );
		addDatastore( configDatastore );

		// Built with the three-argument constructor, unlike the other datastores, so it gets no
		// pool config, event manager or translator.
		MemoryDatastore mailerDatastore =
			new MemoryDatastore( "Mail", this, null );
		addDatastore( mailerDatastore );

		autoNumbers = new AutoNumbers( this );
		// Unregistering throws when no AutoNumbers is registered; the exception is ignored so the
		// registration below works either way.
		try {
			container.unregisterComponent( AutoNumbers.class );
		} catch ( Exception ignore ) {
			// CONTINUE
		}
		registerComponentInstance( AutoNumbers.class, autoNumbers );

		registerComponentInstance( SymbolicNames.class, new SymbolicNames() );

		new AccessManagerConfig().registerInstance( this );

		AtticTemplates atticTemplates = new AtticTemplates();
		// Only the first template from create() is registered under "Attic".
		DocumentTemplate thereIsOnlyOneAtticTemplate =
			(DocumentTemplate) atticTemplates.create().iterator().next();
		Templates.addGlobalTemplate( "Attic", thereIsOnlyOneAtticTemplate );

		Datastore atticDatastore =
			new MemoryDatastore(
				"Attic", this, getDocumentPoolConfig(),
				getDatastoreEventManger(), getTranslator() );
		addDatastore( atticDatastore );

		// Replace the registered UserPreferences with one backed by the
		// UserPref datastore
		getContainer().unregisterComponent( UserPreferences.class );

		// Each preference template is registered globally under "UserPref" before that datastore
		// is created.
		PreferenceTemplates preferenceTemplates = new PreferenceTemplates();
		for ( DocumentTemplate template : preferenceTemplates.create() ) {
			Templates.addGlobalTemplate( "UserPref", template );
		}
		Datastore userPrefDatastore = new MemoryDatastore(
			"UserPref", this, getDocumentPoolConfig(),
			getDatastoreEventManger(),
			getTranslator() );
		addDatastore( userPrefDatastore );

		// Receives the user current at this point; in the one-argument path that user is whatever
		// the superclass set, since setUser runs later.
		UserPreferences userPreferences = new UserPreferences( null, getUser() );
		userPreferences.setDatastore( userPrefDatastore );
		this.registerComponentInstance( UserPreferences.class, userPreferences );

		// Replaced like UserPreferences so document preferences are stored in the same UserPref
		// datastore.
		getContainer().unregisterComponent( DocumentPreferences.class );
		DocumentPreferences documentPreferences = new DocumentPreferences( null );
		documentPreferences.setDatastore( userPrefDatastore );
		registerComponentInstance(
			DocumentPreferences.class, documentPreferences );

		collectionManager = new CollectionManager( this );

		// Adds this application's directory service under "Mini" to the Directories component.
		Directories directories =
			getComponentOfType( Directories.class );

		directories.add( "Mini", new MiniDirectoryService( this ) );

	}


	/**
	 * Returns the application itself, so captions requested through it reach getCaption, which
	 * delegates to the NullTranslator.
	 */
	private Translator getTranslator() {
		return this;
	}


	/**
	 * Uses the configured server config when present, otherwise a default one.
	 */
	private static ServerConfig createServerConfig(
		MiniApplicationConfig config ) {

		return config.serverConfig != null
			? config.serverConfig
			: new ServerConfig();

	}


	/**
	 * Uses the configured container when present, otherwise a new empty container.
	 */
	private static PicoContainer createContainer(
		MiniApplicationConfig config ) {

		return config.serverContainer != null
			? config.serverContainer
			: new DefaultPicoContainer();

	}


	/**
	 * No documents or views are tracked, so these return null or do nothing.
	 */
	@Override
	public Document getCurrentDocument() {
		return null;
	}


	@Override
	public List<Document> getOpenDocuments() {
		return null;
	}


	@Override
	public List<View> getViews() {
		return null;
	}


	@Override
	public void showNavigator( Document document ) {
	}


	@Override
	public View getCurrentView() {
		return null;
	}


	@Override
	public void showView( View view, boolean force ) {
	}


	@Override
	public String getCaption( String category, String name ) {
		return translator.getCaption( category, name );
	}


	/**
	 * Keyed by the datastore's name; adding a second datastore with the same name replaces the
	 * first.
	 */
	public void addDatastore( Datastore datastore ) {
		datastores.put( datastore.getName(), datastore );
	}


	@Override
	public Datastore getDatastore( String name ) {
		return datastores.get( name );
	}


	public ClientManager getClientManager() {

		// Created on first call with client manager config flag false, then reused.
		if ( clientManager == null ) {

			clientManager = new ClientManager(
				new TestApplicationFactory( this ) );

			clientManager.setConfig( new ClientManagerConfig( false ) );

		}

		return clientManager;

	}


	/**
	 * Delegates to the shared server, so all applications share one transaction manager.
	 */
	@Override
	public TransactionManager getTransactionManager() {
		return miniServer.getTransactionManager();
	}


	@Override
	public ActionListenerManager getActionListenerManager() {
		// Created on first call from the system config chosen in the constructor.
		if ( actionListenerManager == null ) {
			actionListenerManager =
				new ActionListenerManager( getSystemConfig() );
		}
		return actionListenerManager;
	}

	@Override
	public SystemConfig getSystemConfig() {
		return systemConfig;
	}


	@Override
	public FiguresManager getFiguresManager() {

		// Built once from the figure type and source copied from the config; later config changes
		// are not seen.
		if ( figuresManager == null ) {

			FigureIdManager idManager = new BasicIdManager(
				figureType, figureSource );

			MemoryFigureCache cache = new MemoryFigureCache( null );

			FiguresConfig config = new FiguresConfigSnapshot();

			figuresManager = new FiguresManager(
				idManager, cache, config );

		}

		return figuresManager;

	}


	@Override
	public AutoNumbers getAutoNumbers() {
		return autoNumbers;
	}


	@Override
	public Datastore getSettingsDatastore() {
		return settingsDatastore;
	}


	@Override
	public DocumentPoolConfig getDocumentPoolConfig() {
		return documentPoolConfig;
	}


	@Override
	public DatastoreEventManager getDatastoreEventManger() {
		// Same global instance for every caller.
		return DatastoreEventManager.getInstance();
	}


	@Override
	public DocumentPool getDocumentPool() {
		return miniServer.getDocumentPool();
	}


	@Override
	public AccessManager getAccessManager() {
		return miniServer.getAccessManager();
	}


	/**
	 * Logs the request and reports every feature as unavailable.
	 */
	@Override
	public boolean hasFeature( String featureName ) {
		log( "MiniApplication test for feature: " + featureName );
		return false;
	}

	@Override
	public Datastore getCurrentDatastore() {

		// Resolved lazily by name, so it returns whatever was registered as "Default" when first
		// called.
		if ( currentDatastore == null ) {
			currentDatastore = getDatastore( "Default" );
		}

		return currentDatastore;

	}


	@Override
	public Datastore getDefaultDatastore() {

		if ( defaultDatastore == null ) {
			defaultDatastore = getDatastore( "Default" );
		}

		return defaultDatastore;

	}


	@Override
	public void replace( View view, View newView ) {

	}


	/**
	 * Client id, single and multiple client access all derive from the user's client id, so access
	 * is limited to that one client.
	 */
	@Override
	public void setUser( User user ) {
		this.user = user;
		clientId = user.getClientId();
		singleClientAccess = new SimpleClientAccess( user.getClientId() );
		multipleClientAccess = new SimpleClientAccess( user.getClientId() );
	}


	/**
	 * Read through Server.getServer() rather than the miniServer field.
	 */
	public MemoryAccessPersister getAccessPersister() {

		return Server.getServer().getComponentOfType( MemoryAccessPersister.class );

	}


	@Override
	public AccessRules getAccessRules() {

		return accessRules;

	}


	@Override
	public AccessControlList getAcl() {

		return accessControlList;

	}


	/**
	 * Replaces the field credentials with a new instance built from the current state of this
	 * application.
	 */
	public void reloadFieldCredentials() {

		fieldCredentials = new FieldCredentials( this );

	}

}
