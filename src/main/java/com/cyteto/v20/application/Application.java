/*
 * Application is the abstract base for one user session. It owns a child PicoContainer whose
 * parent is the server container, and it caches many components from it in lazily filled fields.
 * Login runs through login or loggedIn, then setUser, then init2, which registers the configured
 * application components, starts the startable ones and instantiates the configured root
 * component. Action strings are dispatched by prefix to Java classes, BeanShell, ActionCommand,
 * queries or the script interpreter. A fair one-permit semaphore lets only one transaction run at
 * a time: startTransaction takes the permit and endTransaction gives it back.
 */
package com.cyteto.v20.application;

import com.cyteto.bsm.api.document.DocumentType;
import com.cyteto.bsm.webgui.runtime.GuiRuntime;
import com.cyteto.v20.BSM;
import com.cyteto.v20.Debug;
import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.AccessRules;
import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.User;
import com.cyteto.v20.access.acl.AccessControlList;
import com.cyteto.v20.access.authentication.AuthenticationManager;
import com.cyteto.v20.access.model.IndividualAccessRights;
import com.cyteto.v20.access.password.LoginStatus;
import com.cyteto.v20.access.password.PasswordManager;
import com.cyteto.v20.action.ActionCommand;
import com.cyteto.v20.action.ActionListenerManager;
import com.cyteto.v20.action.Callbacks;
import com.cyteto.v20.ajax.ActionReply;
import com.cyteto.v20.ajax.ReloadInfo;
import com.cyteto.v20.ajax.Severity;
import com.cyteto.v20.application.components.ApplicationComponents;
import com.cyteto.v20.application.components.ComponentRepository;
import com.cyteto.v20.application.components.Module;
import com.cyteto.v20.application.components.ModuleLoader;
import com.cyteto.v20.application.components.PicoRepositories;
import com.cyteto.v20.application.components.RegisteredCollection;
import com.cyteto.v20.application.components.ServerConfig;
import com.cyteto.v20.application.components.SimpleApplicationCollection;
import com.cyteto.v20.application.components.impl.ApplicationModuleLoader;
import com.cyteto.v20.application.components.impl.NotReloadableComponentAdapter;
import com.cyteto.v20.application.components.impl.ReloadableComponentAdapterFactory;
import com.cyteto.v20.application.components.impl.ServerModuleLoader;
import com.cyteto.v20.application.components.impl.SimpleModuleConfig;
import com.cyteto.v20.application.health.SystemHealthCheck;
import com.cyteto.v20.application.impl.BsmExceptions;
import com.cyteto.v20.application.impl.DefaultSystemConfig;
import com.cyteto.v20.application.management.UsageLog;
import com.cyteto.v20.application.profiles.ProfileUtils;
import com.cyteto.v20.application.transaction.TransactionEventManager;
import com.cyteto.v20.cache.ApplicationQueryCache;
import com.cyteto.v20.cache.DocumentPoolConfig;
import com.cyteto.v20.cache.standard.StandardApplicationQueryCache;
import com.cyteto.v20.cockpit.CockpitModule;
import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.condition.ConditionManager;
import com.cyteto.v20.crypt.EncryptionException;
import com.cyteto.v20.crypt.MasterKey;
import com.cyteto.v20.datastore.CollectionManager;
import com.cyteto.v20.datastore.CurrentTemplates;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreContainer;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.DatastoresView;
import com.cyteto.v20.datastore.DocumentFinder;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryIterator;
import com.cyteto.v20.datastore.QueryManager;
import com.cyteto.v20.datastore.Transaction;
import com.cyteto.v20.datastore.event.DatastoreEventManager;
import com.cyteto.v20.datastore.idql.IdqlQueryManager;
import com.cyteto.v20.document.ChangeState;
import com.cyteto.v20.document.ClipboardDocument;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.DescriptiveComparator;
import com.cyteto.v20.document.DescriptiveSorting;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentAction;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.ExtendedDocumentLink;
import com.cyteto.v20.document.MalformedDocumentLinkException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.access.FieldCredentials;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.TemplateResolver;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.document.util.DocumentUtils;
import com.cyteto.v20.figures.FiguresManager;
import com.cyteto.v20.gui.MenuEntry;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewAction;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.ViewEvent;
import com.cyteto.v20.gui.ViewManager;
import com.cyteto.v20.gui.VisualConfig;
import com.cyteto.v20.gui.access.MenuAccessManager;
import com.cyteto.v20.gui.cgi.OpenViews;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.gui.cgi.impl.WindowTag;
import com.cyteto.v20.gui.cgi.list.ColumnConfigContainer;
import com.cyteto.v20.gui.cgi.list.DocumentResolver;
import com.cyteto.v20.gui.dialog.DisplayDuration;
import com.cyteto.v20.gui.dialog.Message;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.UidRef;
import com.cyteto.v20.gui.gui5.views.SimpleDocumentView;
import com.cyteto.v20.gui.history.GuiHistory;
import com.cyteto.v20.gui.impl.DefaultDocumentViewCreator;
import com.cyteto.v20.gui.layouts.Layout;
import com.cyteto.v20.gui.layouts.LayoutUtils;
import com.cyteto.v20.gui.layouts.ViewFactory;
import com.cyteto.v20.gui.velocity.engine.TemplateManager;
import com.cyteto.v20.gui.view.BorderView;
import com.cyteto.v20.gui.view.ButtonComponent;
import com.cyteto.v20.gui.view.HtmlComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.license.LicenseManager;
import com.cyteto.v20.license.ModuleMapping;
import com.cyteto.v20.locale.Captions;
import com.cyteto.v20.locale.Language;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.locale.encoding.EncodingManager;
import com.cyteto.v20.log.LogWriter;
import com.cyteto.v20.log.Logger;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.log.gui.SimpleLogView;
import com.cyteto.v20.log.util.LogUtils;
import com.cyteto.v20.mail.gui.MailMessage;
import com.cyteto.v20.multiclient.ClientAccess;
import com.cyteto.v20.multiclient.ClientData;
import com.cyteto.v20.multiclient.Clients;
import com.cyteto.v20.multiclient.impl.SimpleClientAccess;
import com.cyteto.v20.multiclient.impl.StandardClient;
import com.cyteto.v20.parser.query.ParseException;
import com.cyteto.v20.problems.ProblemUtils;
import com.cyteto.v20.profiler.LiveProfiler;
import com.cyteto.v20.profiler.Marker;
import com.cyteto.v20.profiler.ProfilePoint;
import com.cyteto.v20.profiler.ProfilerSession;
import com.cyteto.v20.profiler.TransactionProfiler;
import com.cyteto.v20.scripting.CompiledScript;
import com.cyteto.v20.scripting.Interpreter;
import com.cyteto.v20.scripting.InterpreterTimelineAction;
import com.cyteto.v20.scripting.ScriptingException;
import com.cyteto.v20.scripting.bsh.BshUtils;
import com.cyteto.v20.scripting.bsh.CompiledBshScript;
import com.cyteto.v20.scripting.bsh.ContextParameters;
import com.cyteto.v20.scripting.javascript.ObjectFactory;
import com.cyteto.v20.trace.SessionTrace;
import com.cyteto.v20.trace.Tracing;
import com.cyteto.v20.trace.TracingUtils;
import com.cyteto.v20.transaction.TransactionManager;
import com.cyteto.v20.userpref.DocumentPreferences;
import com.cyteto.v20.userpref.UserPreferences;
import com.cyteto.v20.userpref.facade.UserPrefDatastoreFacade;
import com.cyteto.v20.util.Classes;
import com.cyteto.v20.util.ClasspathUtils;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.FileUtils;
import com.cyteto.v20.util.HtmlUtils;
import com.cyteto.v20.util.PicoUtils;
import com.cyteto.v20.util.SimpleCompoundKey;
import com.cyteto.v20.util.StringList;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.ThreadUtils;
import com.cyteto.v20.util.autonumber.AutoNumbers;
import com.cyteto.v20.util.collections.StrictHashMap;
import com.cyteto.v20.util.collections.StrictHashSet;
import com.cyteto.v20.util.collections.StrictMap;
import com.cyteto.v20.util.collections.StrictSet;
import com.cyteto.v20.util.exception.ExceptionFormatter;
import com.cyteto.v20.util.exception.ExceptionUtils;
import com.cyteto.v20.util.lang.MemoryUtils;
import com.cyteto.v20.util.os.OsUtils;
import com.cyteto.v20.util.textsearch.RegexTestView;
import com.cyteto.v20.util.thread.ThreadInfo;
import com.cyteto.v20.util.thread.TransactionStoppedException;
import com.cyteto.v20.workflow.gui.WorkflowMessage;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.SortedMap;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.transaction.UserTransaction;

import org.apache.log4j.Level;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.mozilla.javascript.WrappedException;
import org.picocontainer.MutablePicoContainer;
import org.picocontainer.PicoContainer;
import org.picocontainer.defaults.ConstructorInjectionComponentAdapter;
import org.picocontainer.defaults.DefaultPicoContainer;

/**
 * Subclasses supply the GUI-specific parts: the current document and view, the open views,
 * showView, showNavigator and replace. The implemented interfaces let the session itself be passed
 * wherever a translator, document resolver, client access, template resolver, profiler session or
 * transaction provider is expected.
 */
public abstract class Application implements Constants, Translator, DocumentResolver, ClientAccess, TemplateResolver, ProfilerSession, TransactionProvider {

	/**
	 * This is a single permit with fair ordering, so waiting threads get it in arrival order.
	 * startTransaction acquires it with a 180 second timeout when the system property
	 * bsm.transaction.semaphore starts with "1", which is the default. endTransaction releases it
	 * after the end hooks have run.
	 */
	private Semaphore transactionSemaphore = new Semaphore(1, true);
	/**
	 * Start without any output console output
	 */
	public static final int OFF = -2;
	/**
	 * Fatal errors are errors which indicate that the program terminates or
	 * stops completely
	 */
	public static final int FATAL = -1;
	/**
	 * All other errors are pure errors, e.g. java exceptions like
	 * NullPointerException
	 */
	public static final int ERROR = 0;
	/**
	 * The levels rise with verbosity. isLevel and log(int, String) compare debug >= level, so a
	 * session at INFO (2) writes WARN (1) messages but drops DEBUG (3) ones.
	 */
	public static final int WARN = 1;
	public static final int INFO = 2;
	public static final int DEBUG = 3;
	public static final int ALL = 4;
	/**
	 * Determines if user has been logged out properly last time
	 */
	protected boolean logoutWasProper;

	/**
	 * Class specific logger, also for session specific code.
	 */
	protected static Logger logger;

	/**
	 * Current debug level, one of the level constants OFF ... ALL.
	 */
	protected int debug = WARN;

	/**
	 * Session name. Used for logging.
	 */
	private String name;
	/**
	 * Creates and keeps the views of this session.
	 */
	private ViewManager viewManager;
	/**
	 * A factory class which allows to instantiate Java classes from scripts.
	 * It is available in scripts as <CODE>factory</CODE>.
	 */
	protected ObjectFactory objectFactory;
	/**
	 * The interpreter is used to execute javascript.
	 */
	protected transient Interpreter interpreter;
	/**
	 * This is the internal BSM clipboard, it can only transport BSM data like
	 * documents or rows of documents.
	 */
	protected Clipboard clipboard;
	/**
	 * A personal document which serves as internal clipboard.
	 */
	protected ClipboardDocument userClipboard;
	/**
	 * This map keeps all document related action listeners. Once an listener
	 * has been loaded, it is cached here.
	 */
	protected Map<SimpleCompoundKey, ExtendedActionListener> documentActionListeners = new HashMap<SimpleCompoundKey, ExtendedActionListener>();
	/**
	 * The rights datastore.
	 */
	protected Datastore rightsDatastore;

	/**
	 * A free <code>Map</code> which can be freely used in all documents and
	 * actions.
	 */
	protected Map<Object, Object> data = new HashMap<Object, Object>();

	/**
	 * Determines if access control checks should be made during data editing
	 * and retrieving.
	 */
	protected boolean accessControl = true;

	/**
	 * A <code>Transaction</code> object which encapsulates simple
	 * transaction. The functionality is similar to <tt>UserTransaction</tt>.
	 * 
	 * @see UserTransaction
	 */
	protected Transaction transaction;


	/**
	 * @deprecated use {@link Language#DEFAULT_LANGUAGE}
	 */
	@Deprecated 
	public static String DEFAULT_LANGUAGE = Language.DEFAULT_LANGUAGE;
	
	/**
	 * This holds the default language until setUser copies the user's language. Caption lookups,
	 * getLocale and getLanguageShort all read it.
	 */
	private String language = Language.DEFAULT_LANGUAGE;

	/**
	 * These are per-source overrides. getUserHoursPerDay returns 8.0 for a source that has no
	 * entry here.
	 */
	private Map<HoursPerDaySource, Double> userHoursPerDay = new HashMap<HoursPerDaySource, Double>();
	private long stopClock = -1;
	private long lapClock;

	/**
	 * One rule set is created per session and returned unchanged by getAccessRules.
	 */
	private AccessRules accessRules = new AccessRules();
	
	/**
	 * Counter for the transaction ids handed out by this session.
	 */
	protected long transactionId = 0;
	
	/**
	 * Contains all resources that are registered for downloads. 
	 */
	private StrictMap<Long, File> registeredFiles = new StrictHashMap<Long, File>();
	
	/** Optional aliases for files. */
	private StrictMap<Long, String> fileAliases = new StrictHashMap<>();
	
	/**
	 * The last id handed out for a registered file.
	 */
	private long fileId = 0L;

	/**
	 * This is created on first use by getPublicDirectories.
	 */
	private PublicDirectories publicDirectories;
	
	/**
	 * Keys are millisecond timestamps that addPopup keeps unique, so the sorted map hands the keys
	 * out oldest first.
	 */
	private SortedMap<Long, Action> popups = new TreeMap<Long, Action>();

	/**
	 * This field is static, so the first session that calls getBsmVersion fills it from its own
	 * container and every later session reuses that instance.
	 */
	private static BsmVersion bsmVersion = null;
	
	/**
	 * The title is read once from SystemConfig and cached. setApplicationTitle overrides it and
	 * also clears fullApplicationTitle so that the full title is rebuilt.
	 */
	private String applicationTitle;
	
	private String fullApplicationTitle;
	
	private String remoteAddress;

	/**
	 * Sessions start as NOT_LOGGED_IN; in this class only setLoginStatus changes the value.
	 */
	private LoginStatus loginStatus = LoginStatus.NOT_LOGGED_IN;
	
	/**
	 * True when TOTP has be checked once for the session.
	 */
	private boolean totpChecked;

	/**
	 * The collection template is resolved once by getCollectionTemplate and then reused for every
	 * untemplated collection document.
	 */
	private DocumentTemplate collectionTemplate;
	
	/**
	 * Clients the user has access to 
	 */
	protected ClientAccess multipleClientAccess = StandardClient.STANDARD_CLIENT;
	
	/**
	 * The client the user logged into
	 */
	protected ClientAccess singleClientAccess = StandardClient.STANDARD_CLIENT;

	/**
	 * The value comes from the OPTI system property when the session is constructed. getOpti
	 * reports it only while a transaction is active.
	 */
	private boolean opti = System.getProperty("OPTI", "0").equals("1");
	
	/**
	 * The query cache is created on first use with the server query manager.
	 */
	private ApplicationQueryCache queryCache;

	private ActionListenerManager actionListenerManager;

	/**
	 * hasFeature fills this set on its first miss and then answers from it. Nothing in this class
	 * clears it, so feature changes are not seen by an open session.
	 */
	private Set<String> features;

	/**
	 * The GUI level is fixed by the constructor. gui4 and gui5 derive their answers from it.
	 */
	private GuiLevel guiLevel;

	private TransactionEventManager transactionEventManager;

	/**
	 * This is the key under which getTheme and changeTheme read and write the theme in the user
	 * preferences.
	 */
	private static final String THEME_PREFERENCE = "gui.theme";
	
	/**
	 * This caches the theme. It is null until getTheme reads the preference or changeTheme sets
	 * it.
	 */
	private String theme;

	/**
	 * loggedIn sets this only when tracing is active. Every Transaction created afterwards
	 * receives it, and cleanup ends the trace and clears the field.
	 */
	public SessionTrace sessionTrace;
	
	/*
	 * ===========================================================================
	 * Constructor and settings
	 * ===========================================================================
	 */

	/**
	 * Application constructor. Should be called by subclasses. Initializes all
	 * basic settings.
	 * 
	 * @param serverConfig the server configuration
	 * @param serverContainer the container of the server
	 * @param guiLevel the gui level of this session
	 */
	public Application( ServerConfig serverConfig, PicoContainer serverContainer, GuiLevel guiLevel )
	{
		// Each session takes the next value of the shared AtomicLong, so ids are distinct and rise
		// in construction order.
		synchronized( idGenerator ) {
			id = idGenerator.getAndIncrement();
		}
		
		this.serverConfig = serverConfig;
		this.guiLevel = guiLevel;
		
		// The logger is static, so every construction reassigns the same shared logger by name.
		logger = BSM.getLogger("bsm.application.Application");

		// The field credentials are built before the container exists, so their constructor must
		// not need components from this session.
		fieldCredentials = new FieldCredentials( this );
		
		// A Server session uses the given container itself, which therefore must be a
		// MutablePicoContainer. Any other session gets a child container with reloadable adapters,
		// and lookups it cannot satisfy fall through to the server container.
		if ( this instanceof Server ) {
			container = (MutablePicoContainer) serverContainer;
			serverConfig.getServerComponents().registerAll( container );
		}
		else {
			container = new DefaultPicoContainer( new ReloadableComponentAdapterFactory(), serverContainer );
			serverConfig.getApplicationComponents().registerAll( container );
		}
		
		// The session registers itself under Application.class, so components can receive it by
		// constructor injection; PicoUtils.ignoreReload wraps the registration.
		container.registerComponent( PicoUtils.ignoreReload( Application.class, this ) );
		// This runs in both branches, so a Server session receives the application components on
		// top of the server components.
		serverConfig.getApplicationComponents().registerAll( container );

		// No user is known yet, so the name starts as "_nouser_" with client "0" and uid "-".
		// setUser rebuilds it.
		makeName();
	}



	/**
	 * The loader is chosen by session kind, and the reload runs under the container lock. The
	 * matching loader must be registered, otherwise moduleLoader is null when reload is called.
	 */
	public void loadModules() {
		MutablePicoContainer container = getContainer();
		synchronized( container ) {
			ModuleLoader moduleLoader = null;
			if ( this instanceof Server )
				moduleLoader = (ModuleLoader) container.getComponentInstanceOfType( ServerModuleLoader.class );
			else
				moduleLoader = (ModuleLoader) container.getComponentInstanceOfType( ApplicationModuleLoader.class );

			moduleLoader.reload( container );
		}
	}

	
	/**
	 * The order matters. Modules are loaded first so that components such as SymbolicNames exist.
	 * objectFactory is created last, so an interpreter created by getInterpreter before start
	 * binds a null "factory".
	 */
	public void start()
	{
		loadModules();
		
		// The first token of the Debug server property sets the level, for example "2 - INFO"
		// gives INFO.
		setDebug( getSystemProperty( "Debug" ).stringValue() );
		
		createStandardCollections();
		
		SymbolicNames symbolicNames = getComponentOfType( SymbolicNames.class );
		// Both symbolic names end with the platform separator. With TmpDir unset, $tmp becomes
		// "./tmp/" on systems that use "/".
		symbolicNames.put( "$wapDir", getSystemProperty( "WAPDir" ) + File.separator );
		symbolicNames.put( "$tmp", getTmpDir() + File.separator );

		objectFactory = new ObjectFactory();
	}
	
	
	
	/**
	 * Returns the name of the temporary directory (symbolic name
	 * $tmp). Default is "./tmp".
	 */
	public String getTmpDir()
	{
		// A null or null-valued TmpDir property falls back to the relative "./tmp".
		Value tmpDir = getSystemProperty( "TmpDir" );
		return J.isNull( tmpDir ) ? "./tmp" : tmpDir.stringValue();
	}
	
	/**
	 * Determines if user has been logged out properly last time.
	 * 
	 * @return false if the user was still marked as logged in
	 */
	public boolean logoutWasProper()
	{
		return logoutWasProper;
	}

	/*
	 * ===========================================================================
	 * Init
	 * ===========================================================================
	 */
	/**
	 * Logs the user in and starts the session.
	 */
	public boolean login(String login, String password, String clientId) {
		// With no GUI runtime, loggedIn neither runs the authentication manager nor marks the user
		// as logged in.
		return login(login, password, clientId, null);
	}
	
	/**
	 * Logs the user in and starts the session.
	 */
	public boolean login(String login, String password, String clientId, GuiRuntime guiRuntime) {
		// When TableCheck is running, return immediately.
		if (Server.isTableCheck() && (!(this instanceof Server)))
			return false;
		// Case sensitivity of login names is a global PasswordManager setting, not a per-session
		// one.
		boolean loginCaseSensitive = PasswordManager.isLoginCaseSensitive();
		
		PasswordManager passwordManager = getComponentOfType( PasswordManager.class );
		User user =
				passwordManager.login(
					this,
					login,
					password,
					clientId,
					loginCaseSensitive);
		// The cached application user is dropped even when the login fails, so getApplicationUser
		// recomputes it on its next call.
		userAdapter = null;
		if (user != null)
			loggedIn(user, guiRuntime);
		// On failure the previous user and session state are left as they were, and only false is
		// returned.
		return user != null;		
	}

	/**
	 * Logs in with the superuser of the current client.
	 * Use this sparingly.
	 */
	public void loginAsSuperuser() {
		// Before any login, clientId is "0", so this logs in the superuser of client "0".
		loginAsSuperuser(getClientId());
	}

	/**
	 * Logs in with the superuser of the given client.
	 * Use this sparingly.
	 * 
	 * @param clientId the id of the client (aka tenant)
	 */
	public void loginAsSuperuser(String clientId) {
		// No password check and no logged-in marking take place here, because the GUI runtime
		// passed on is null.
		loggedIn(getAccessManager().getSuperuser(clientId), null);
	}
	
	/**
	 * Logs in a preloaded user without password check.
	 *  
	 * @param user preloaded user
	 */
	public void login(User user)
	{
		 loggedIn(user, null);
	}
	
	/**
	 * Logs in a preloaded user without password check.
	 *  
	 * @param user preloaded user
	 */
	public void login(User user, GuiRuntime guiRuntime)
	{
		loggedIn(user, guiRuntime);
	}

	/**
	 * Called after a user has been logged in. Marks the user as logged in
	 * when a gui runtime is given and initializes the session.
	 *
	 * @param user preloaded user
	 */
	protected void loggedIn(User user, GuiRuntime guiRuntime)
	{
		// The trace starts before setUser, so it records the client id the session held before
		// this login, "0" for a fresh session.
		if (Tracing.active) {
			sessionTrace = Tracing.startSession(clientId, user.getId(), System.currentTimeMillis());
		}

		// The value is read before the flag is set below. A user still flagged as logged in from
		// an earlier session makes logoutWasProper false.
		logoutWasProper = !user.isLoggedIn();

		// Only interactive logins with a GUI runtime notify the authentication manager and persist
		// the logged-in flag and the last login date.
		if (guiRuntime != null) {
			getAuthenticationManager().loginSuccessful(this, user, guiRuntime);
			user.setIsLoggedIn(true);
			user.setLastLogin(getLocalTime().today().getTime());			
			try {
				getAccessManager().update(user);
			} catch (Exception ex) {
				// A failure to persist the flag is only logged, and the login continues.
				log(ex, "WARNING: User could not be marked as logged-in!");			
			}
		}
		
		// setUser must run before init2, because the components registered and started there may
		// take User or UserPreferences from the container.
		setUser(user);
		
		// init2 registers, starts and instantiates the application components for the user who was
		// just set.
		init2();
	}

	public AuthenticationManager getAuthenticationManager() {
		return getComponentOfType( AuthenticationManager.class );
	}

	/**
	 * PicoUtils.start receives hasGui(), so GUI and background sessions can start different
	 * component sets.
	 */
	protected void startComponents() {
		logInfo( "Start startable components" );
		MutablePicoContainer container = getContainer();
		synchronized( container ) {
			PicoUtils.start( container, hasGui() );
		}
	}
	
	/**
	 * This method is called by loggedIn() after the user has logged in
	 * successfully.
	 */
	protected void init2()
	{
		// Registration comes first, so the application components are already in the container
		// when startable components are started.
		registerApplicationComponents();

		MutablePicoContainer container = getContainer();
		synchronized( container ) {
			// The lock is reentrant, so startComponents can lock the same container again inside
			// this block.
			startComponents();
		}
		
		// A new clipboard is created for each login, so any earlier content is discarded.
		clipboard = new Clipboard( this );

		logInfo( "Application initialization" );

		// set debugging level, defined in the configuration files
		setDebug( getSystemProperty( "Debug" ).stringValue() );

		// The debug level is applied again before the root component is created, in case init2
		// runs without a prior start.
		startApplication();
		
		logInfo( "Initialization finished. Application starts now." );
	}
	


	private void startApplication()
	{
		// ApplicationConfig supplies the base package plus one of two root component names, one
		// for the server and one for user sessions.
		ApplicationConfig applicationConfig = getComponentOfType( ApplicationConfig.class );
		
		String className = null;
		
		// ClasspathUtils.getFullPackage joins the base package and the component name into a class
		// name.
		if ( this instanceof Server )
			className = ClasspathUtils.getFullPackage( applicationConfig.getBasePackage(), applicationConfig.getRootServerComponent() );
		else
			className = ClasspathUtils.getFullPackage( applicationConfig.getBasePackage(), applicationConfig.getRootComponent() );
		
		try {
			// The component is only instantiated through the container, and the instance is not
			// kept. Lookup failures are logged as fatal and not rethrown, so login goes on without
			// the root component.
			Object applicationInstance = getComponentOfName(className);
			if (applicationInstance == null) {
				BsmLogger.logger.fatal("Cannot initialize application instance in server context");
			}
		} catch (Exception ex) {
			BsmLogger.logger.fatal("Error while starting root application component '" + className + "'", ex);
		}
	}


	/**
	 * The base class has no menu; subclasses that provide one override this.
	 */
	public boolean hasMenu()
	{
		return false;
	}

	/**
	 * This is an empty hook that subclasses can override.
	 */
	public void loadConfigurations()
	{}
	

	/*
	 * ===========================================================================
	 * Basics
	 * ===========================================================================
	 */
	
	public Captions getCaptions()
	{
		return Captions.getInstance();
	}
	
	@Deprecated
	public String getCaption( String captionName )
	{
		// Captions are resolved by the server in the session language, so setLanguage affects
		// later lookups at once.
		return Server.getServer().getServerCaption( language, captionName );
	}
	
	public String getCaption( String category, String name )
	{
		return Server.getServer().getServerCaption( language, category, name );
	}
	
	/**
	 * The replacement variants build a LocalizedString and translate it with this session as
	 * Translator.
	 */
	public String getCaption( String category, String name, String replacement1 ) {
		return new LocalizedString( category, name, replacement1 ).toString(this);
	}
	
	public String getCaption( String category, String name, String replacement1, String replacement2 ) {
		return new LocalizedString( category, name, replacement1, replacement2 ).toString(this);
	}
	
	public String getCaption( String category, String name, String replacement1, String replacement2, String replacement3 ) {
		return new LocalizedString( category, name, replacement1, replacement2, replacement3 ).toString(this);
	}
	
	/**
	 * This is the reverse lookup, from a localized caption back to its internal name.
	 */
	public String getCaptionBack( String category, String name )
	{
		return Server.getServer().getServerCaptionBack( language, category, name );
	}
	
	public String getLanguage()
	{
		return language;
	}
	
	/**
	 * The cached locale is not reset here; only setUser clears it.
	 */
	public void setLanguage( String language ) {
		this.language = language;
	}
	

	/**
	 * The user calendar is the default source, with 8.0 when nothing was set.
	 */
	public double getUserHoursPerDay() {
		return getUserHoursPerDay( HoursPerDaySource.UserCalendar );
	}
	
	public boolean hasPlannedHoursPerDayExternal() {
		return userHoursPerDay.get( HoursPerDaySource.PlannedExternal ) != null;
	}
	
	/**
	 * If no PlannedExternal value was set, this falls back to the user calendar and then to 8.0.
	 */
	public double getPlannedHoursPerDayExternal() {
		Double hoursPerDay = userHoursPerDay.get( HoursPerDaySource.PlannedExternal );
		if ( hoursPerDay == null )
			hoursPerDay = getUserHoursPerDay( HoursPerDaySource.UserCalendar );
		return hoursPerDay;
	}
	
	/**
	 * The order is: the field's HoursPerDay property parsed as a double; then, if the field sets
	 * UsePlannedHoursPerDayExternal, the PlannedExternal override; then the user calendar or 8.0.
	 * For example "7.5" gives 7.5, while "abc" is logged and the method moves on to the later
	 * sources.
	 */
	public double getHoursPerDay( Document document, DocumentField field ) {
		Double result = null;
		if ( field != null ) {
			Value property = field.getProperty( "HoursPerDay" );
			if ( property != null ) {
				try {
					result = Double.parseDouble( property.stringValue() );
				}
				catch ( Exception ex ) {
					// The message reads like "Task.Effort: abc", with the document type only when
					// a document was given.
					String msg = "Could not parse HoursPerDay in ";
					if ( document != null )
						msg += document.getType() + ".";
					msg += field + ": "  + property;
					log( ex, msg );
				}
			}
			// A parse failure leaves result null, so an invalid HoursPerDay behaves like a missing
			// one.
			if ( result == null ) {
				property = field.getProperty( "UsePlannedHoursPerDayExternal" );
				if ( property != null && property.booleanValue() )
					result = userHoursPerDay.get( HoursPerDaySource.PlannedExternal );
			}
		}
		// This also covers a null field and a flagged field whose PlannedExternal override was
		// never set.
		if ( result == null )
			result = getUserHoursPerDay( HoursPerDaySource.UserCalendar );
		return result;
	}
	
	/**
	 * A missing entry yields the fixed default of 8 hours.
	 */
	public double getUserHoursPerDay( HoursPerDaySource source ) {
		Double hoursPerDay = userHoursPerDay.get( source );
		if ( hoursPerDay == null )
			hoursPerDay = 8.0;
		return hoursPerDay;
	}
	
	public void setUserHoursPerDay( HoursPerDaySource source, double hoursPerDay ) {
		userHoursPerDay.put( source, hoursPerDay );
	}

	/**
	 * Returns loaded <code>Document</code> objects according to parameters in
	 * <code>Query</code>. Uses the datastore of the query if it exists,
	 * otherwise the current datastore.
	 * 
	 * @param query the query to perform
	 * @return a collection document containing either document links or
	 *         loaded documents, depending on load all of the query.
	 * @see Query#setLoadAll(boolean)
	 */
	public CollectionDocument performQuery(Query query) {
		// performQuery and loadAll are plain aliases of perform(Query).
		return perform(query);
	}
	
	public CollectionDocument loadAll(Query query) {
		return perform(query);
	}
	

	public CollectionDocument perform(Query query) {
		return perform(query, false);
	}
	
	
	/**
	 * A datastore named in the query is used only if the session can resolve it. Unknown names
	 * fall back silently to the current datastore, whereas perform(Query, String) throws.
	 */
	public CollectionDocument perform(Query query, boolean softReferences) {
		if (
			query.getDatastore() != null
				&& getDatastore(query.getDatastore()) != null)
			return perform(
				query,
				getDatastore(query.getDatastore()),
				softReferences);
		else
			return perform(query, getCurrentDatastore(), softReferences);
	}

	/**
	 * This streams the results into the iterator instead of building a collection, with the same
	 * datastore fallback as above.
	 */
	public void perform(Query query, QueryIterator iterator) {
		Datastore datastore = null;
		if ( query.getDatastore() != null )
			datastore = getDatastore( query.getDatastore() );
		if ( datastore == null )
			datastore = getCurrentDatastore();
		datastore.query(query, iterator );
	}

	
	/**
	 * Like {@link #performQuery} but in the datastore with the given name.
	 */
	public CollectionDocument perform(Query query, String datastore) {
		return perform(query, datastore, false);
	}
	
	/**
	 * Like {@link #performQuery} but in the datastore with the given name.
	 */
	public CollectionDocument perform(Query query, String datastoreName, boolean softReferences)
	{
		// Unlike perform(Query), an unknown datastore name fails with a BsmRuntimeException here.
		Datastore datastore = getDatastore( datastoreName );
		if ( datastore == null )
			throw new BsmRuntimeException( Phrase.notFound( Loc.name("Datastore").append(datastoreName) ) );

		return perform(query, datastore, softReferences);
	}

	/**
	 * Like {@link #performQuery} but in the given datastore.
	 */
	public CollectionDocument perform(Query query, Datastore datastore) {
		return perform(query, datastore, false);
	}

	
	/**
	 * Like {@link #performQuery} but in the given datastore.
	 */
	public CollectionDocument perform(Query query, Datastore datastore, boolean softReferences)
	{
		// The result is always attached to the default datastore, whichever datastore answered the
		// query.
		CollectionDocument result = datastore.query( query, softReferences );
		result.setDatastore( getDefaultDatastore() );
		return result;
	}


	/**
	 * The view manager is created on first access, so views are not loaded until something needs
	 * them.
	 */
	public ViewManager getViewManager()
	{
		if ( viewManager == null ) {
			logInfo( "Loading views" );
			viewManager = new ViewManager( this );
		}
		return viewManager;
	}

	/**
	 * System properties are server properties, so setSystemProperty changes them for every
	 * session.
	 */
	public boolean hasSystemProperty( String name ) {
		return Server.hasServerProperty( name );
	}

	public Value getSystemProperty(String name) {
		return Server.getServerProperty( name );
	}

	public Value getSystemProperty( String name, Value defaultValue ) {
		return Server.getServerProperty( name, defaultValue );
	}

	public void setSystemProperty( String name, Value value ) {
		Server.setServerProperty( name, value );
	}

	
	/**
	 * Datastores are resolved through the session's DatastoreContainer, which setUser reloads for
	 * each user.
	 */
	public Datastore getDatastore( String name ) {
		return getDatastores().get( name );
	}
	

	/**
	 * Returns the current active datastore.
	 * 
	 * @return the datastore
	 */
	public Datastore getCurrentDatastore() {
		return getDatastores().getCurrentDatastore();
	}
	

	/**
	 * Returns the name of the current active datastore.
	 * 
	 * @return the datastore name
	 */
	public String getCurrentDatastoreName() {
		return getDatastores().getCurrentDatastore().getName();
	}
	

	/**
	 * Defines a new current datastore.
	 * 
	 * @param datastore the new datastore
	 */
	public void setCurrentDatastore( Datastore datastore )
	{
		getDatastores().setCurrentDatastore( datastore );
	}


	/**
	 * Returns the default datastore of the application.
	 * 
	 * @return the default datastore
	 */
	public Datastore getDefaultDatastore() {
		return getDatastores().getDefaultDatastore();
	}



	/**
	 * Returns the application scripting interpreter, created on first use.
	 * 
	 * @return the application scripting interpreter.
	 */
	public Interpreter getInterpreter()
	{
		// The interpreter is created on first use and binds factory, classes, itself, application,
		// Fullname and BSM as default objects. Scripts see whatever objectFactory holds at that
		// moment.
		if ( interpreter == null ) {
			interpreter = new Interpreter(this);
			// objectFactory is set in start, so an interpreter created before start binds null as
			// "factory".
			interpreter.addDefaultObject("factory", objectFactory);
			interpreter.addDefaultObject("classes", new Classes());
			interpreter.addDefaultObject("interpreter", interpreter);
			interpreter.addDefaultObject("application", this);
			interpreter.addDefaultObject("Fullname", new Fullname() );
			interpreter.addDefaultObject("BSM", new BSM() );
		}
		return interpreter;
	}


	public QueryManager getQueryManager() {
		return Server.getServer().getQueryManager();
	}



	/**
	 * Returns the document with all values, using the access control
	 * settings of the link.
	 * 
	 * @throws DataNotFoundException when document does not exist in database. 
	 * 
	 * @param documentLink the link to the document
	 * @return a document, or null if the link is null
	 */
	public Document getDocument(DocumentLink documentLink)
			throws DataNotFoundException, AccessException
	{
		// The session's client is used, and access control follows the link's own setting.
		if (documentLink == null)
			return null;
		else
			return getDocument(getClientId(), documentLink, false);
	}

	/**
	 * Loads the document, but hides the exception when it is not found.
	 * 
	 * @param link a document link
	 * @return a document or null if the link is null or the document was not found
	 */
	public Document loadSilent(DocumentLink link) {
		// Only DataNotFoundException is swallowed; other runtime errors still reach the caller.
		Document document = null;
		try {
			if (link != null)
				document = load(link);
		} catch (DataNotFoundException ex) {
			// do nothing
		}
		return document;
	}
	
	/**
	 * Loads the document as an optional.
	 * 
	 * @param link a document link
	 * @return a filled optional or an empty one if document not found or link is null
	 */
	public Optional<Document> loadOptional(DocumentLink link) {
		// An empty Optional stands for both a null link and a missing document.
		if ( link == null )
			return Optional.empty();
		else {
			Optional<Document> result;
			try {
				Document document = load(link);
				result = Optional.of( document );
			} catch (DataNotFoundException ex) {
				result = Optional.empty();
			}
			return result;
		}
	}
	
	/**
	 * Loads the document without access control.
	 * 
	 * @throws DataNotFoundException
	 */
	public Document load(DocumentLink link) throws DataNotFoundException {
		return load(getClientId(), link);
	}
	
	/**
	 * Loads the document without access control.
	 * 
	 * @throws DataNotFoundException
	 */
	public Document load(String clientId, DocumentLink link) throws DataNotFoundException {
		// The link is copied, so the caller's link keeps its access-control flag and its cached
		// document, and receives nothing from this load.
		link = new DocumentLink(link);
		link.setAccessControl(false);
		// Clearing the copy's cached document makes the datastore load the document afresh.
		link.setDocument(null);
		try {
			return getDocument(clientId, link, false);
		} catch (AccessException ex) {
			// Access control is off on the copy, so an AccessException here is an internal error
			// and is rethrown unchecked.
			throw new RuntimeException("System error: access exception not expected", ex);
		}
	}


	/**
	 * Returns the document with all values in the client of the current user.
	 * 
	 * @param documentLink a document link
	 * @param force passed on to {@link #getDocument(String, DocumentLink, boolean)}
	 * @return the complete document, or null if the link is null
	 */
	public Document getDocument( DocumentLink documentLink, boolean force )
			throws DataNotFoundException, AccessException
	{
		if ( documentLink == null )
			return null;
		else
			return getDocument( getClientId(), documentLink, force );
	}


	/**
	 * Returns the document from the given client.
	 * To load from the client the user is logged into, use getDocument( DocumentLink, boolean ) instead.
	 * 
	 * @param clientId Id the client the document is to be retrieved from
	 * @param documentLink the link to the document
	 * @param force not evaluated here
	 * @return a document, or null if the link is null
	 * @throws DataNotFoundException
	 * @throws AccessException
	 */
	public Document getDocument( String clientId, DocumentLink documentLink, boolean force )
			throws DataNotFoundException, AccessException
	{
		// Datastore resolution goes in this order: null or "." means the current datastore;
		// otherwise the session's named datastore; then the server's datastore of that name. A
		// DataNotFoundException is thrown if all of these fail.
		if ( documentLink == null )
			return null;

		if ( !documentLink.isValid() )
			throw new DataNotFoundException( documentLink, new LocalizedString("Error", "Invalid document link '$0'", documentLink.toString()) );
		
		String datastoreName = documentLink.getDatastore();

		Datastore datastore = null;
		// "." in a link means the current datastore, so the same link can resolve differently
		// after setCurrentDatastore.
		if ( datastoreName == null || datastoreName.equals( "." ) )
			datastore = getCurrentDatastore();
		else
			datastore = getDatastore( datastoreName );

		// The server's datastores cover names that this session's container does not hold.
		if ( datastore == null )
			datastore = Server.getServer().getDatastore( datastoreName );

		if ( datastore == null )
			throw new DataNotFoundException( Phrase.notFound( Loc.name("Datastore").append(" ",Loc.untranslated(datastoreName)) ) );

		// The datastore applies the link's access-control setting while loading for the given
		// client.
		Document document = datastore.load( clientId, documentLink ).getDocument();

		// The loaded document is stored on the caller's link, so later caption lookups on that
		// link can use it without loading again.
		documentLink.setDocument( document );
		return document;
	}




	/**
	 * Creates and shows the view for the given document.
	 * 
	 * @param document the document the view is shown for.
	 */
	public void showDocument( Document document ) throws ApplicationException
	{
		showDocument(document, false, null);
	}

	public View createDocumentView( Document document ) throws ApplicationException
	{
		return createDocumentView(document, false);
	}
	
	public void show(DocumentLink documentLink) throws DataNotFoundException, AccessException, ApplicationException
	{
		showDocument(getDocument(documentLink));
	}

	
	public void show(Document document) throws ApplicationException
	{
		showDocument(document);
	}
	
	
	/**
	 * Shows the given document without throwing any exceptions. In the case of an error
	 * the exception is logged.
	 * 
	 * @param document 
	 * @return true if the document could be shown, false if an error occurred (and no exception is thrown)
	 */
	public boolean showSilent(Document document) {
		// Any exception is logged through ExceptionFormatter and reported as false instead of
		// being thrown.
		boolean result = true;
		try {
			showDocument(document);
		}
		catch (Exception ex) {
			log(ex);
			result = false;
		}
		return result;
	}
	

	/**
	 * Shows the document; with easyOpen a collection with a single entry shows that entry.
	 */
	public void show(Document document, boolean easyOpen) throws ApplicationException
	{
		showDocument(document, easyOpen, null);
	}

	
	/**
	 * Position is passed to the view before it is shown. Outside gui5 the after-creation hook runs
	 * here, once the view is visible.
	 */
	public void showDocument( Document document, boolean easyOpen, String position ) throws ApplicationException
	{
		// Creating and showing the view may change the change state of the
		// document, so it is restored afterwards.
		ChangeState state = document.getChangeState();
		// The view cache is used, so a document that is already open brings its existing view
		// back.
		View view = createDocumentView( document, easyOpen );
		view.setPosition( position );
	    showView( view );

	    GuiHistory guiHistory = null;
	    // Only servlet sessions keep a GUI history; other sessions pass null to the hook.
	    if (this instanceof ServletApplication)
	    	guiHistory = GuiHistory.getInstance(this);

	    // In gui5, createDocumentView already ran both hooks, so running the after hook here again
	    // would repeat it.
	    if ( !gui5() )
	    	OpenViews.afterViewCreation(view, guiHistory);

	    document.setChangeState( state );
	}

	

	/**
	 * The three-argument form with useViewCache false always builds a new view.
	 */
	public View createDocumentView( Document document, boolean easyOpen ) throws ApplicationException
	{
		return createDocumentView(document, easyOpen, true);
	}
	

	/**
	 * Showing a collection document needs a collection template. This method
	 * assigns the default collection template if none exists
	 */
	public View createDocumentView( Document document, boolean easyOpen, boolean useViewCache ) throws ApplicationException
	{
		// Untemplated "Collection" documents get the session's collection template, so the
		// collection view has its field definitions.
		if (document.getType().equals("Collection") && (document.getTemplate() == null))
			document.setTemplate(getCollectionTemplate());
		
		// With easyOpen, a collection holding exactly one link opens that document instead. If
		// loading it fails, the error is logged and the collection itself is shown.
		if ( document instanceof CollectionDocument && easyOpen ) {
			if (((CollectionDocument) document).getDocumentCount() == 1) {
				DocumentLink link = ((CollectionDocument) document).getDocumentLink(0);
				try {
					document = getDocument( link );
				}
				catch ( Exception ex ) {
					log( ex );
				}
			}
		}

		View view = null;

		Set<View> views = null;
		
		// Views are matched by document link, so any open view of the same document counts.
		if ( useViewCache )
			views = getViewManager().getViewsForDocument( new DocumentLink( document ) );
		
		// When several views show the document, the first one returned by the set iterator is
		// reused.
		if (views != null && views.size() > 0)
			// we bring the existing view to the front instead of opening a new one
			view = (View) views.iterator().next();
		else
		{
			if ( gui5() && document.getChangeState().isPersistent() )
				document.setNonPersistentValues( false );
			
			// A document's DefaultView property names the view to build through the ViewManager.
			Value defaultView = document.getProperty( "DefaultView" );
			
			Value defaultViewForNewDocument = document.getProperty( "DefaultViewForNewDocument" );
			// For state 0, which copyToDatastore also assigns, DefaultViewForNewDocument takes
			// precedence when it is present.
			if ( document.getState() == 0 && defaultViewForNewDocument != null )
				defaultView = defaultViewForNewDocument;
				
			// The choice falls in this order: a named default view; in gui5 a SimpleDocumentView;
			// otherwise a BorderView filled with the default layout.
			if ( J.notNull( defaultView ) )
				view = getViewManager().newView( defaultView.stringValue(), document );
			else
			if ( gui5() )
				view = new SimpleDocumentView(document);
			else
			{
				// The creator remembers the document link, so the view can be rebuilt for the same
				// document later.
				view = new BorderView( this, new UidRef() );
				view.setDocument( document );
				view.setSupportNewTabs( true );
			
				view.setCreator( new DefaultDocumentViewCreator( this, document.createDocumentLink() ) );
			
				Layout layout = LayoutUtils.getDefaultLayout( view );
				ViewFactory.install( layout, document, view, gui5() );
			}
		}

		// gui5 runs both hooks at creation. Older GUIs run only the before hook here and leave the
		// after hook to showDocument.
		if ( gui5() )
		{
		    OpenViews.beforeViewCreation(view);
			OpenViews.afterViewCreation(view, null);
		}
		else
			OpenViews.beforeViewCreation(view);
	    
		return view;
	}

	
	/**
	 * Shows all documents that are part of the query result in a collection
	 * view.
	 */
	public void show(Query query) throws ApplicationException {
		show(perform(query));
	}

	/**
	 * Returns the internal clipboard of this session.
	 * 
	 * @return the internal clipboard
	 */
	public Clipboard getClipboard()
	{
		return clipboard;
	}
	
	
	/**
	 * Returns the personal clipboard of the current user. A clipboard still
	 * stored in the settings datastore is moved to the user preferences
	 * when those are available.
	 * 
	 * @return the personal clipboard document
	 */
	public ClipboardDocument getPersonalClipboard()
	{
		// The clipboard is resolved once per session. Later calls return the cached
		// ClipboardDocument.
		if (userClipboard == null)
		{
			// The return value is discarded; the call only makes the container instantiate the
			// user-preference facade before it is needed below.
			getComponentOfType( UserPrefDatastoreFacade.class );
			
			// A logged-in user is required, because the settings clipboard is keyed by the user
			// name.
			String userName = user.getName();
			// Clipboards created before migration of settings card types to user preferences
			Document clipboardDocument;
			DocumentLink link2Clipboard =
					new DocumentLink("Settings", "PersonalClipboard", new Value( userName ) );

			try
			{
				// Access control is disabled on the link, so only a missing document, not missing
				// rights, leaves userClipboard null.
				link2Clipboard.setAccessControl(false);
				clipboardDocument = getDocument(link2Clipboard);
				DocumentTemplate collectionTemplate = clipboardDocument.getTemplate();
				if ( collectionTemplate != null )
					DocumentUtils.setPropertiesFrom( clipboardDocument, "Entries", collectionTemplate.getField( "Entries" ) );
				userClipboard = new ClipboardDocument( clipboardDocument );
			}
			catch (AccessException ex)
			{
				log("Assertion failed: cannot load clipboard (access exception)" + "But without using access control");
			}
			catch (DataNotFoundException ex)
			{
				// no clipboard in the settings datastore
			}
			// Without a PersonalClipboard template in UserPrefFacade, the settings document is
			// used, or a new settings document is created when none was found.
			if ( !hasTemplate( "UserPrefFacade", "PersonalClipboard" ) ) {
				if ( userClipboard == null )
					userClipboard = new ClipboardDocument( createDocument("Settings","PersonalClipboard" ) );
			}
			else {
				// With the template, a user-preference document always backs the clipboard. An
				// existing settings clipboard is migrated into it; otherwise it is reloaded from
				// storage.
				Document document = create( "UserPrefFacade", "PersonalClipboard" );
				if ( userClipboard != null ) {
					// transfer clipboard from settings to userpref and delete old one
					document.setValue( "Entries", userClipboard.getEntries() );
					try {
						// The save comes before the shredding, so if saving throws, the old
						// settings clipboard is kept and the error is reported as fatal.
						document.save( true );
						// Delete the old document.
						BSM.shredder(userClipboard);
					}
					catch ( Exception ex ) {
						BSM.fatal( ex, "Error migrating personal clipboard from settings to user preferences for " + getUserDisplayName( false ) );
					}
				}
				else {
					try {
						// reload fills the new user-preference document with the stored clipboard
						// of the current user.
						document.reload();
					}
					catch ( DatastoreException ex ) {
						BSM.fatal( ex, "Error loading personal clipboard for " + getUserDisplayName( false ) );
					}
				}
				// The wrapper is rebuilt around the user-preference document, replacing any
				// settings-based wrapper from above.
				userClipboard = new ClipboardDocument( document );
			}
		}

		return userClipboard;
	}

	
	/**
	 * Event-driven actions.
	 */
	public void performAction( String action ) throws Exception {
		performAction( action, null );
	}
	
	
	/**
	 * <p>
	 * Perform action which is not assigned to a button or an event but is a
	 * part of the application behavior. The type of the action is given by
	 * one of the following prefixes:
	 * </p>
	 * 
	 * <ul>
	 * <li>actionEvent: - performed as document action on the current document</li>
	 * <li>java: - class name of a <code>GeneralAction</code></li>
	 * <li>document:&lt;document link&gt; - opens the document</li>
	 * <li>idql:&lt;IDQL statement&gt; - performs the query and shows the result</li>
	 * <li>create:&lt;[datastore.]type&gt; - creates and shows a new document</li>
	 * <li>bshfile:&lt;file&gt; - executes the bsh script file below "scripts/", parameters are "application" and "source"</li>
	 * <li>bshclass:, groovy: - executed as <code>ActionCommand</code></li>
	 * <li>bsh:&lt;BEANSHELL SCRIPT&gt; - parameters are "application" and "source"</li>
	 * <li>pico:&lt;class name&gt; - instantiates the component</li>
	 * <li>callback:, namedidql:, namedquery:, ref:, href:, NO_OPERATION</li>
	 * </ul>
	 * 
	 * Everything else is executed as javascript.
	 *
	 * @param action the action
	 * @param source the object which was dropped or clicked and caused the action
	 */
	public void performAction( String action, Object source ) throws Exception
	{
		// Null, empty or whitespace-only actions do nothing.
		if (action == null || action.trim().length() == 0)
			return;
		
		// index tracks the next newline; the loop ends when it becomes -1. For "actionEvent:save"
		// with no newline, indexOf returns -1, the branch runs once and the loop stops.
		int index = 0;
		
		while( index != -1 ) {
			String currentAction = action.substring( index );

			// Only the actionEvent:, java: and javascript: branches cut the segment at this
			// newline. The other branches use the whole remaining text.
			index = currentAction.indexOf( "\n", index );
			
			// actionEvent: actions run as document actions on the current document, so the
			// subclass must supply one.
			if ( currentAction.startsWith( "actionEvent:" ) ) {
				if ( index != -1 )
					currentAction = currentAction.substring( 0, index );
				
				logInfo( "Action " + currentAction );
				
				performDocumentAction( getCurrentDocument(), currentAction );
			}
			else
			if ( currentAction.startsWith( "java:" ) ) {
				if ( index != -1 )
					currentAction = currentAction.substring( 0, index );

				try {
					// The class needs a public no-argument constructor and must implement
					// GeneralAction. Every failure, including a missing class, goes to
					// ExceptionFormatter instead of the caller.
					Class<?> c = Class.forName(currentAction.substring(5));
					GeneralAction generalAction = (GeneralAction) c.newInstance();
					generalAction.init( this );
				
					logInfo( "Action " + currentAction );
				
					generalAction.perform( source );
				} catch (Exception ex) {
					ExceptionFormatter.handle(ex);
				}
			}
			else
			if ( currentAction.startsWith( "document:" ) ) {
				documentDirectAction( currentAction );
			}
			else
			if ( currentAction.startsWith( "idql:" ) ) {
				idqlAction( currentAction );
			}
			else
			if ( currentAction.startsWith( "create:" ) ) {
				createDocumentAction( currentAction );
			}
			else
			if ( currentAction.startsWith( "bshfile:" ) ) {
				// The file is resolved below "scripts/" through Fullname, for example
				// "bshfile:init.bsh" reads scripts/init.bsh, and the whole file is evaluated as
				// one script.
				String file = "scripts/" + StringUtils.after( currentAction, "bshfile:" );
				String script = FileUtils.readFile( Fullname.fullname( file ) ).toString();
					
				bsh.Interpreter bsh = new bsh.Interpreter();
				bsh.set( "application", this );
				bsh.set( "source", source );
				// ThreadInfo records the running script. The finally block ends that record and
				// clears the interpreter namespace even when eval throws.
				ThreadInfo.startScript( file );
	        	try {
	        		bsh.eval( script );
	        	} finally {
	        		ThreadInfo.endScript();
	        		bsh.getNameSpace().clear();
	        	}
			}
			else
			if ( currentAction.startsWith( "bshclass:" ) ) {
				// bshclass: and groovy: are handed to ActionCommand, which parses the whole string
				// and executes it with this session and the source.
				ActionCommand actionCommand = ActionCommand.parse( currentAction );
				actionCommand.execute( this, source );
			}
			else
			if ( currentAction.startsWith( "bsh:" ) ) {
				// Inline BeanShell gets a fresh interpreter with "application" and "source" bound.
				String script = StringUtils.after( currentAction, "bsh:" );
				bsh.Interpreter bsh = new bsh.Interpreter();
				
				bsh.set( "application", this );
				bsh.set( "source", source );
				bsh.eval( script );
				bsh.getNameSpace().clear();
			}
			else
			if ( currentAction.startsWith( "groovy:" ) ) {
				ActionCommand actionCommand = ActionCommand.parse( action );
				actionCommand.execute( this, source );
			}
			else
			if ( currentAction.startsWith( "pico:" ) ) {
				// The named class is only instantiated through the container, and the instance is
				// discarded. This runs components that do their work on construction.
				Class<?> componentClass = Class.forName( StringUtils.after( currentAction, "pico:" ).trim() );
				getComponentOfType( componentClass );
			}
			else
			if ( currentAction.startsWith( "callback:" ) ) {
				// Callbacks are looked up on the current view, not on any view tied to the source.
				Callbacks.call( getCurrentView().getCallbacks(), ActionCommand.parse( currentAction ) );
			}
			else
			if ( currentAction.startsWith( "namedidql:" ) ) {
				// A missing named IDQL query shows a not-found message instead of throwing.
				String name = J.after( currentAction, "namedidql:" ).trim();
				Document idql = IdqlQueryManager.getInstance( this ).getIdqlDocument( name );
				if ( idql == null )
					showMessage( Phrase.notFound(Loc.system("Query").append(Loc.query(name))) );
				else
					show( QueryManager.perform( this, Query.createFromIDQL( idql ), idql ) );
			}
			else
			if ( currentAction.startsWith( "namedquery:" ) ) {
				String name = J.after( currentAction, "namedquery:" ).trim();
				Query query = QueryManager.getInstance( this ).getQuery( getClientId(), name );
				if ( query == null )
					showMessage( Phrase.notFound(Loc.system("Query").append(Loc.query(name))) );
				else
					show( QueryManager.perform(this, query) );
			}
			else
			if ( currentAction.startsWith( "ref:" ) ) {
				// ref: and href: cast the session to Gui5Application, so they can only be used in
				// gui5 sessions.
				String ref = J.after( currentAction, "ref:" ).trim();
				((Gui5Application) this).showRef( new Gui5Ref( ref ) );
			}
			else
			if ( currentAction.startsWith( "href:" ) ) {
				// The link is queued on the current gui5 transaction for the client instead of
				// being opened here.
				String link = J.after( currentAction, "href:" ).trim();
				((Gui5Application) this).getCurrentTransaction().getHrefs().add( link );
			}
			else
			if ( currentAction.toUpperCase(Locale.ROOT).startsWith( "NO_OPERATION" ) ) {
				// nothing to do
			}
			else {
				// A javascript: segment followed by a newline is cut there and the loop goes on.
				// Any other script takes the rest of the text and ends the loop.
				if ( currentAction.startsWith( "javascript:" ) && index != -1 )
					currentAction = currentAction.substring( 0, index );
				else
					index = -1;
			
				logInfo( "Action\n" + currentAction );

				// The source is exported to the script as "source" only when it is not null.
				if ( source != null )
					performScriptInternal( currentAction, "source", source, null );
				else
					performScriptInternal( currentAction, null, null, null );
			}
		}
	}



	private void createDocumentAction(String currentAction) {
		try {
			// A type such as "Settings.AdminTask" splits into datastore Settings and type
			// AdminTask. A plain "Task" uses the Default datastore.
			String datastore = "Default";
			String documentType = StringUtils.after(currentAction, "create:").trim();
			
			    // Only the first two tokens are used, so "A.B.C" creates type B in datastore A.
			    if (documentType.indexOf('.') != -1) {
				StringTokenizer tokens = new StringTokenizer( documentType, "." );
				datastore = tokens.nextToken();
				documentType = tokens.nextToken();
			}
			Document document = create(datastore, documentType);
			show(document);
		} catch (Exception ex) {
			show(ex);
		}
	}



	private void idqlAction(String currentAction) {
			try {
				// Everything after "idql:" is parsed, default parameters are replaced with the
				// application values, and the query runs through perform.
				String idql = StringUtils.after(currentAction, "idql:");
				Query query = QueryManager.parse(idql, this, false);
				query.replaceDefaultParameters( createQueryDefaultInputs() );
				CollectionDocument result = perform(query);
				result.setDatastore(getDefaultDatastore());
				// An empty result shows an info message in the current view instead of an empty
				// collection.
				if ( result.getDocumentCount() == 0 )
					getCurrentView().showInfo( new LocalizedString( "System", "No data found" ) );
				else {
					result.sort(getDescriptiveSorting());
					ColumnConfigContainer columnConfigContainer = getComponentOfType( ColumnConfigContainer.class );
					columnConfigContainer.reloadColumnConfiguration(result, "Entries");
					// easyOpen is true, so a single hit opens that document directly. Every error
					// in this method is shown to the user, not thrown.
					show(result, true);
				}
			} catch (Exception ex) {
				show(ex);
			}
	}



	private void documentDirectAction(String currentAction) {
		try {
			// Everything after the first colon is parsed as a document link, and any failure is
			// shown to the user.
			DocumentLink documentLink = new DocumentLink(currentAction.substring(currentAction.indexOf(":") + 1));
			Document document = getDocument(documentLink);
			show(document);
		} catch (Exception ex) {
			show(ex);
		}
	}

	
	/**
	 * For application-wide actions (not view-specific)
	 */
	public CompiledAction compileAction( String action ) throws Exception {
		// This mirrors performAction but builds a CompiledAction to run later. Only actionEvent:,
		// java:, bshfile: and bsh: have their own branches; other prefixes are compiled as script.
		if ( action == null || action.trim().length() == 0 )
			return new CompiledAction();
		
		int index = 0;
		CompiledAction result = new CompiledAction();
		
		while( index != -1 ) {
			String currentAction = action.substring( index );

			index = currentAction.indexOf( "\n", index );
			
			if ( currentAction.startsWith( "actionEvent:" ) ) {
				if ( index != -1 )
					currentAction = currentAction.substring( 0, index );
				// actionEvent: entries are stored as text and resolved when the compiled action
				// runs.
				result.add( currentAction );
			}
			else {
			if ( currentAction.startsWith( "java:" ) ) {
				if ( index != -1 )
					currentAction = currentAction.substring( 0, index );
				try {
					Class c = Class.forName(currentAction.substring(5));
					GeneralAction generalAction = (GeneralAction) c.newInstance();
					generalAction.init( this );
					result.add( generalAction );
				} catch (Exception ex) {
					ExceptionFormatter.handle(ex);
				}
			}
			else
			if ( currentAction.startsWith( "bshfile:" ) ) {
				// The file is turned into a CompiledBshScript here, at compile time, not when the
				// action runs.
				CompiledBshScript bsh = new CompiledBshScript( new File( Fullname.fullname( "scripts/" + StringUtils.after( currentAction, "bshfile:" ) ) ) );
				result.add(bsh);
			}
			else
			if ( currentAction.startsWith( "bsh:" ) ) {
				CompiledBshScript bsh = new CompiledBshScript( StringUtils.after( currentAction, "bsh:" ) );
				result.add(bsh);
			}
			else
			if ( currentAction.toUpperCase(Locale.ROOT).startsWith( "NO_OPERATION" ) ) {
				// nothing to do
			}
			else {
				if ( currentAction.startsWith( "javascript:" ) && index != -1 )
					currentAction = currentAction.substring( 0, index );
				else
					index = -1;
			
				CompiledScript compiledScript = null;
				Interpreter interpreter = getInterpreter();
				// javascript: scripts are compiled through loadAndCompile, with the remainder used
				// both as name and as content; other text is compiled inline with no name.
				if ( currentAction.startsWith( "javascript:" ) )
					compiledScript = interpreter.loadAndCompile( currentAction.substring( 11 ), currentAction.substring( 11 ) );
				else
					compiledScript = interpreter.compile( null, currentAction );
				
				result.add( compiledScript );
			}
		}
		}
		return result;
	}


	
	public void performAction( CompiledAction action ) throws Exception {
		performAction( action, null );
	}
	
	
	public void performAction( CompiledAction action, Object source ) throws Exception {
		// The compiled parts run with this session and the optional source.
		action.execute( this, source );
	}
	

	/**
	 * Performs a script.
	 * 
	 * @param script the script
	 * @return the result of the script
	 */
	public Object performScript( String script )
	{
		return performScript(script, null);
	}


	/**
	 * Performs a script with the application interpreter.
	 * 
	 * @param script the script
	 * @param objects optional hashtable filled with key-value pairs which are
	 *        accessible within the script
	 * @return the result of the script
	 */
	public Object performScript( String script, Hashtable objects )
	{
		// Each key of the Hashtable is exported to the script under its name.
		return performScriptInternal( script, null, null, objects );
	}


	/**
	 * Performs a script. name and object are optional accessible within the script.
	 * 
	 * @param script the script
	 * @param name the name of the object which is accessible within the script
	 * @param object the object which is accessible within the script
	 * @return the result of the script
	 */
	public Object performScript( String script, String name, Object object )
	{
		return performScriptInternal( script, name, object, null );
	}
	
	
	private Object performScriptInternal( String script, String name, Object object, Hashtable objects ) {
		Object result = null;

		// start and stop bracket every run. Exported objects are set after start, so each run sees
		// its own bindings.
		getInterpreter().start();
		
		if ( name != null && object != null )
			getInterpreter().exportObject( name, object );
		
		// The Hashtable keys must be Strings, because each key is cast before it is exported.
		if ( objects != null ) {
			Enumeration i = objects.keys();
			while( i.hasMoreElements() ) {
				String currentName = (String) i.nextElement();
				Object currentObject = objects.get( currentName );
				getInterpreter().exportObject( currentName, currentObject );
			}
        }
		
		try {
			// A javascript: prefix loads and runs the remainder; any other script runs under the
			// name "GeneralAction". A ScriptingException is handled and leaves the result null.
			if ( script.startsWith( "javascript:" ) )
				result = getInterpreter().loadAndRun( script.substring( 11 ), script.substring( 11 ) );
			else
				result = getInterpreter().run( "GeneralAction", script, null );
		} catch (ScriptingException ex) {
			ExceptionFormatter.handle(ex);
		}
		
		getInterpreter().stop();
		
		return result;
	}


	/**
	 * Event-driven actions, as replacement for actionEvent handling in views.
	 */
	public void performViewAction(String action) throws Exception
	{
		// The action runs for the current view, so getCurrentView must return a view.
		performViewAction( getCurrentView(), action );
	}
	
	
	/**
	 * <p>
	 * Perform action for a special view. The type of the action is given by
	 * one of the following prefixes:
	 * </p>
	 * 
	 * <ul>
	 * <li>velocitylink: - (gui5 only) renders the template and adds its link to the transaction</li>
	 * <li>java: - class name of a <code>ViewAction</code> or <code>GeneralAction</code></li>
	 * <li>actionEvent: - passed to the action listener of the view</li>
	 * <li>bshfile:&lt;file&gt; - runs the bsh file below "scripts/" as class</li>
	 * <li>bshclass:, groovy: - executed as <code>ActionCommand</code></li>
	 * <li>bsh:&lt;BEANSHELL SCRIPT&gt; - parameters are "application" and "view"</li>
	 * <li>pico:, document:, idql:, create:, callback:, NO_OPERATION</li>
	 * </ul>
	 * 
	 * Everything else is executed as javascript.
	 */
	public void performViewAction( View view, String action ) throws Exception
	{
		if ( action == null || action.length() <= 0 )
			return;
		
		// velocitylink: only works in gui5. It renders the named template with htmlUtils, view and
		// document and queues "name|href" on the current transaction.
		if ( gui5() && action.startsWith( "velocitylink:" ) ) {
			String tplName = action.substring( action.indexOf( ":" ) + 1 );
			TemplateManager templateManager = TemplateManager.getInstance( this );
			Template template = templateManager.get( tplName, GuiLevel.FIVE );

			// This map is the Velocity context for this one merge; it is separate from the
			// session's data field.
			Map<String, Object> data = new HashMap<String, Object>();
			data.put( "htmlUtils", new HtmlUtils() );
			data.put( "view", view );
			data.put( "document", view.getDocument() );

		    Writer writer = new StringWriter();
		    template.merge( new VelocityContext( data ), writer );

		    // Whitespace is removed first, then the greedy pattern keeps the last href value. For
		    // example, <a href="x?y=1">Go</a> becomes x?y=1; output with no href is kept whole,
		    // without whitespace.
		    String href = writer
		           .toString()
		           .replaceAll( "\\s", "" )
		           .replaceAll( ".*href=\"([^\"]+)\".*", "$1" );
			((Gui5Application) this).getCurrentTransaction().getHrefs().add( tplName + "|" + href );
		}
		else
		if ( action.startsWith( "java:" ) )
		{
			// The class is tried as a ViewAction first. Only a ClassCastException switches to the
			// GeneralAction path; a missing class or a failed constructor propagates to the
			// caller.
			Class c = null;
			boolean isViewAction = true;
			ViewAction viewAction = null;
			try {
				c = Class.forName( action.substring( 5 ) );
				viewAction = (ViewAction) c.newInstance();
			}
			catch ( ClassCastException ex ) {
				// A second instance is created below, because the cast failed after the first one
				// was constructed.
				isViewAction = false;
			}
			if ( isViewAction ) {
				try {
					viewAction.init(view);
				
					logInfo( "ViewAction " + action );
				
					viewAction.perform();
				} catch (Exception ex) {
					log( ex );
				}
			}
			else {
				try {
					// The GeneralAction path receives the view as its source. Any failure is
					// logged, not thrown.
					GeneralAction generalAction = (GeneralAction) c.newInstance();
					generalAction.init( this );
				
					logInfo( "GeneralAction " + action );
				
					generalAction.perform( view );
				} catch (Exception ex) {
					log( ex );
				}
			}
		}
		else
		if ( action.startsWith( "actionEvent:" ) ) {
			// Views without an action listener ignore actionEvent: actions silently.
			if ( view.getActionListener() != null ) {
				// The text after the first colon becomes the event's command, for example
				// "actionEvent:save" sends "save" with the view as source.
				String parameter = action.substring( action.indexOf( ":" ) + 1 );
				ActionEvent actionEvent = new ActionEvent( view, 0, parameter );
			
				logInfo( "ViewAction " + action + " " + view );
			
				view.getActionListener().actionPerformed( actionEvent );
			}
		}
		else
        if ( action.startsWith( "bshfile:" ) ) {
			String script = StringUtils.after( action, "bshfile:" );
			// Unlike performAction, the script file runs as a class with ContextParameters built
			// from the view, instead of being evaluated as text.
			ContextParameters parameters = new ContextParameters(view);
			String fileName = Fullname.fullname("scripts/" + script);
			BshUtils.runAsClass(new File(fileName), parameters);
		}
		else
		if ( action.startsWith( "bshclass:" ) ) {
			ActionCommand actionCommand = ActionCommand.parse( action );
			actionCommand.execute( this, view );
		}
		else
        if ( action.startsWith( "bsh:" ) ) {
			String script = StringUtils.after( action, "bsh:" );
			
			bsh.Interpreter bsh = new bsh.Interpreter();
			bsh.set( "application", this );
			bsh.set( "view", view );
        	ThreadInfo.startScript( script );
		    try {
		    	bsh.eval( script );
		    } finally {
        		ThreadInfo.endScript();
        		bsh.getNameSpace().clear();
        	}
		}
		else
		if ( action.startsWith( "groovy:" ) ) {
			ActionCommand actionCommand = ActionCommand.parse( action );
			actionCommand.execute( this, view );
		}
		else
			if ( action.startsWith( "pico:" ) ) {
				// pico: here resolves the name through getComponentOfName and PicoRepositories,
				// whereas performAction calls Class.forName directly.
				getComponentOfName( StringUtils.after( action, "pico:" ) );
			}
		else
		if ( action.startsWith( "document:" ) ) {
			documentDirectAction( action );
		}
		else
		if ( action.startsWith( "idql:" ) ) {
			idqlAction( action );
		}
		else
		if ( action.startsWith( "create:" ) ) {
			createDocumentAction( action );
		}

		else
		if ( action.startsWith( "callback:" ) ) {
			// Callbacks come from the current view, not from the view passed in.
			Callbacks.call( getCurrentView().getCallbacks(), ActionCommand.parse( action ) );
		}
		else
		if ( action.toUpperCase(Locale.ROOT).startsWith( "NO_OPERATION" ) ) {
			// nothing to do
		}
		else {
			// The default branch exports view and interpreter and runs the script under the view's
			// name.
			getInterpreter().start();
			getInterpreter().exportObject( "view", view );
			getInterpreter().exportObject( "interpreter", getInterpreter() );
	
			try {
				logInfo( "ViewAction\n" + action );

				if ( action.startsWith( "javascript:" ) ) {
					getInterpreter().loadAndRun( view.getName(), action.substring( 11 ) );
				}
				else
					getInterpreter().run( view.getName(), action, null );
			} catch (ScriptingException ex) {
				ExceptionFormatter.handle(ex);
			}
	
			getInterpreter().stop();
		}
	}


	/**
	 * Event-driven actions, as replacement for actionEvent handling in documents.
	 */
	public void performDocumentAction(Document document, String action) throws Exception
	{
		// Datastores with actions deactivated skip every document action; copyToDatastore uses
		// this while it saves a copy.
		if ( document.getDatastore() != null
				&& !document.getDatastore().actionsActivated() )
			return;
		
		if ( action == null || action.length() <= 0 )
			return;
		
		if ( action.startsWith( "java:" ) )
		{
			try {
				// The DocumentAction is created fresh for each call, initialised with the document
				// and performed. Failures go to ExceptionFormatter.
				Class c = Class.forName( action.substring( 5 ) );
				DocumentAction documentAction = (DocumentAction) c.newInstance();
				documentAction.init(document);
				
				logInfo( "DocumentAction (" + document.getType() + " - " + document + ") " + action );
				
				documentAction.perform();
			} catch (Exception ex) {
				ExceptionFormatter.handle(ex);
			}
		}
		else
		if ( action.startsWith( "actionEvent:" ) ) {
			String datastoreName = document.getDatastoreName();
			if ( datastoreName == null )
				datastoreName = "";
			String documentType = document.getType();
			// Listeners are cached per datastore name and document type, with "" for a missing
			// datastore name. registerDocumentActionListener fills the same keys.
			SimpleCompoundKey cacheKey = new SimpleCompoundKey( datastoreName, documentType );
			ExtendedActionListener actionListener = documentActionListeners.get( cacheKey );
			if ( actionListener == null ) {
				Class<ExtendedActionListener> c = null;
				// ActionListenerManager decides the listener class; a fresh instance is created
				// and cached for this key.
				c = getActionListenerManager().getDocumentActionListener( document );
				if ( c != null )
					actionListener = c.newInstance();
				
				documentActionListeners.put( cacheKey, actionListener );
			}
			if ( actionListener != null ) {
				// A datastore that cannot be resolved does not block the listener; only a resolved
				// datastore with actions off does.
				Datastore datastore = getDatastore(datastoreName);
				
				if ( datastore == null || datastore.actionsActivated() ) {
					String parameter = action.substring( action.indexOf( ":" ) + 1 );
					ActionEvent actionEvent = new ActionEvent( document, 0, parameter );

					// The action is logged only when the session debug level is at least INFO.
					if ( debug >= INFO )
						log( "DocumentAction (" + document.getType() + " - " + document + ") " + action );

					actionListener.actionPerformed( actionEvent );
				}
			}
		}
		else
        if ( action.startsWith( "bshfile:" ) ) {
			String file = "scripts/" + StringUtils.after( action, "bshfile:" );
			String script = FileUtils.readFile( Fullname.fullname( file ) ).toString();

			// Unlike performAction, the script here is bound to "document" instead of "source".
			bsh.Interpreter bsh = new bsh.Interpreter();
			bsh.set( "application", this );
			bsh.set( "document", document );
        	ThreadInfo.startScript( file );
		    try {
		    	bsh.eval( script );
		    } finally {
        		ThreadInfo.endScript();
        		bsh.getNameSpace().clear();
        	}
		}
		else
		if ( action.startsWith( "bshclass:" ) ) {
			ActionCommand actionCommand = ActionCommand.parse( action );
			actionCommand.execute( this, document );
		}
		else
        if ( action.startsWith( "bsh:" ) ) {
			String script = StringUtils.after( action, "bsh:" );
			bsh.Interpreter bsh = new bsh.Interpreter();
			bsh.set( "application", this );
			bsh.set( "document", document );
		    bsh.eval( script );
    		bsh.getNameSpace().clear();
		}
		else
		if ( action.startsWith( "groovy:" ) ) {
			ActionCommand actionCommand = ActionCommand.parse( action );
			actionCommand.execute( this, document );
		}
		else
		if ( action.startsWith( "callback:" ) ) {
			Callbacks.call( getCurrentView().getCallbacks(), ActionCommand.parse( action ) );
		}
		else
		if ( action.toUpperCase(Locale.ROOT).startsWith( "NO_OPERATION" ) ) {
			// nothing to do
		}
		else {
			Interpreter interpreter = getInterpreter();

			if ( interpreter != null )
			{
				interpreter.start();
				interpreter.exportObject("document", document);
				interpreter.exportObject("application", this);
				interpreter.exportObject("interpreter", interpreter);
				try {
					if ( debug >= INFO )
						log( "DocumentAction (" + document.getType() + " - " + document + ") " + action );

					// The script runs under the document type as its name, with document,
					// application and interpreter exported.
					if ( action.startsWith( "javascript:" ) ) {
						interpreter.loadAndRun(document.getType(), action.substring( 11 ) );
					}
					else
						interpreter.run(document.getType(), action, null);
				} catch (ScriptingException ex) {
					ExceptionFormatter.handle(ex);
				}
		
				interpreter.stop();
			}
		}
	}

	
	public boolean copyToDatastore( Document document, Datastore datastore ) throws DatastoreException, ApplicationException
	{
		Document newDocument = null;
		
		// A document with no template is cloned field by field. A templated one is rebuilt from
		// its template so that the copy has the template's full field set.
		DocumentTemplate template = document.getTemplate();
		
		if ( template == null ) {
			newDocument = new Document( this );
			newDocument.cloneFrom( document, true, false, false );
		}
		else {
			// The copy is created quietly from the source document's datastore, then moved to the
			// target datastore below.
			newDocument = template.createQuietly( this, document.getDatastore() );
			newDocument.setNotifyOn( false );

			// Values are copied by field name with notifications off. Template fields the source
			// lacks keep the template's values.
			for ( int i = 0 ; i < newDocument.size() ; i++ ) {
				String fieldName = newDocument.getName(i);

				if ( document.hasValue( fieldName ) )
					newDocument.setValue( i, document.getValue( fieldName ) );
			}

			IndividualAccessRights accessRights = document
					.getAccessRights();

			// The copy takes the source's individual access rights.
			newDocument.setAccessRights( accessRights );

			newDocument.setNotifyOn( true );
		}
		
		// Setting state 0 after moving the copy makes the save treat it as a new document in the
		// target datastore.
		newDocument.setDatastore(datastore, true);
		newDocument.setState( (byte) 0 );
		
		// Actions are turned off for the save and set back to their previous value afterwards, so
		// document actions do not fire for the copy.
		boolean actionsActivated = datastore.actionsActivated();
		datastore.activateActions(false);
		
		boolean result = newDocument.save(true);
		datastore.activateActions(actionsActivated);
		return result;
	}

	
	public Document create( String documentType ) {
		return createDocument( documentType );
	}
	
	
	public Document create( String datastoreName, String documentType )
	{
		// This variant throws for an unknown datastore, whereas createDocument(String, String)
		// goes on with a null datastore and returns an untemplated document.
		Datastore datastore = getDatastore( datastoreName );
		if ( datastore == null )
			throw new BsmRuntimeException( Phrase.notFound( Loc.name("Datastore").append(datastoreName) ) );
		else
			return createDocument( datastore, documentType );
	}
	
	
	public Document create( Datastore datastore, String documentType ) {
		return createDocument( datastore, documentType );
	}
	
	
	public Document createDocument( String datastoreName, String documentType )
	{
		// A null name means the current datastore; an unknown name reaches createDocument as null.
		return createDocument( datastoreName == null ? getCurrentDatastore() : getDatastore( datastoreName ), documentType );
	}


	public Document createDocument( String documentType )
	{
		return createDocument( getCurrentDatastore(), documentType );
	}
	

	/**
	 * Creates a new document of the given type. If the datastore has a
	 * template for the type, the document is created from the template,
	 * otherwise an untemplated document is returned.
	 */
	public Document createDocument(Datastore datastore, String documentType)
	{
		Document document = null;
		DocumentTemplate template = null;
			// Without a datastore or a matching template, a bare Document with no fields is
			// returned instead of null.
			if (datastore != null)
				template = Templates.getTemplate(this, datastore.getName(), documentType);
		
		if (template == null)
			document = new Document( this );
		else
			document = template.createNew(this, datastore);
		
		// At DEBUG level the full structure of the new document is dumped into the log.
		if (debug >= DEBUG)
			logDebug("createDocument( \"" + documentType + "\" );\n" + document.debug(0));

		return document;
	}


	/**
	 * Returns the access manager of the application. 
	 */
	public AccessManager getAccessManager()
	{
		// The access manager belongs to the server and is shared by all sessions.
		return Server.getServer().getAccessManager();
	}

   
    public void putData( Object name, Object dataObject )
    {
        // data is a free per-session store. Keys may be any object, and a second put replaces the
        // first value.
        data.put( name, dataObject );
    }
    
    
    public Object getData( Object name )
    {
        // A null map is tolerated and yields null.
        return data == null ? null : data.get( name );
    }
    
    
    public Object removeData( Object name )
    {
        return data.remove( name );
    }
    
    
	/**
	 * Parses and executes an administrator command. Unknown commands
	 * show the list of available commands.
	 * 
	 * @param command the command to perform
	 */
	public void performAdminCommand(String command) {
		if (command == null)
			return;

		// COMMAND is a trimmed upper-case copy used for case-insensitive prefixes. The branches
		// that test the raw command, such as "hash ", "get ", "set ", "crypt " and "autostart",
		// are case-sensitive.
		final String COMMAND = command.trim().toUpperCase();

		ViewManager viewManager = getViewManager();

		if (
		COMMAND.equals("?")
			|| command.equals("HELP"))
			usage();
		else if (COMMAND.startsWith("SCR")) {
			// The script window opens only when InterpreterTimelineAction grants access; otherwise
			// an access-denied message is shown.
			if (InterpreterTimelineAction.hasAccess(this))
				getInterpreter().runWindow();
			else
				showMessage( Loc.access( "Access denied" ) );
		} else if ( COMMAND.startsWith( "###" ) ) {
			// The JVM is halted only when the absolute working-directory path ends with "/dist/.",
			// for example "/opt/app/dist/." after the backslash replacement. Runtime.halt skips
			// shutdown hooks.
			String path = new File(".").getAbsolutePath().toString().replace( '\\', '/' );
			if ( path.endsWith( "/dist/." ) )
				Runtime.getRuntime().halt( 0 );
			else
				showMessage( "Development feature, not supported in shipped versions." );
		} else if (
			COMMAND.startsWith("DATA")
				|| COMMAND.startsWith("DS"))
		{
			// "ds Settings" switches to the Settings datastore if it exists; "ds" alone, or an
			// unknown name, opens the datastores view.
			if ( command.indexOf( " " ) != -1
				 && getDatastore( command.substring( command.indexOf( " " ) ).trim() ) != null )
			{
				setCurrentDatastore( getDatastore( command.substring( command.indexOf( " " ) ).trim() ) );
			} else
				showView(new DatastoresView(this));
		} else if (COMMAND.startsWith("PS")) {
			String name = null;
			// Everything after the first space is passed to OsUtils.ps as a filter; without one,
			// all processes are listed.
			if ( command.indexOf( " " ) != -1 )
				name = command.substring( command.indexOf( " " ) ).trim();
			showMessage( "<pre>" + OsUtils.ps( name ) + "</pre>" );
		} else if (COMMAND.startsWith("PROB")) {
			showMessage( ProblemUtils.listProblemsAsHtml() );
		} else if (COMMAND.startsWith("STAT")) {
			// The timestamp result is discarded. The status view is a table of JVM system
			// properties, sorted by name through the TreeMap and numbered from 1.
			BsmVersion.getBsmJarTimestamp();

			View statusView = viewManager.createView(new Gui5Ref("Stat"));
			statusView.createViewComponent(
				(byte) 14,
				"Text",
				0,
				0,
				1,
				1);
			String text =
				"<p>System-Status:"
					+ "</p>"
					+ "<table border=\"1\">";
			
			int index = 1;
			// The properties are copied into a TreeMap, so the listing is a sorted snapshot.
			TreeMap<Object, Object> properties = new TreeMap<>( System.getProperties() );
			for ( final Iterator i = properties.keySet().iterator(); i.hasNext(); index++ )
			{
				final String name = (String) i.next();

				text += "    <tr>"
						+ "<td>"
						+ index
						+ "</td>"
						+ "<td>"
						+ name
						+ "</td>"
						+ "<td>"
						+ properties.get(name)
						+ "</td>"
						+ "</tr>";
			}
			text += "</table>";
			((HtmlComponent) statusView.get(
					"Text"))
				.setRawHTML(text);

			showView(statusView);
		} else if (COMMAND.equals( "TRACEON" ))
			TracingUtils.traceOn( this );
		else if (COMMAND.equals( "TRACEONSTACK" ))
			TracingUtils.traceOnStack( this );
		else if (COMMAND.equals( "TRACEOFF" )) 
			TracingUtils.traceOff( this );
		else if (COMMAND.equals( "TRACEANALYZE" )) 
			TracingUtils.traceAnalyze( this );
		else if (
			COMMAND.startsWith("SHOW VIEW ")
				|| COMMAND.startsWith("VIEW ")) {
			// The name is cut from the raw command at the offset found in the upper-case copy. For
			// "show view Stat", "VIEW " is at 5, so the name starts at 10 and is "Stat".
			String viewName =
				command
					.substring(COMMAND.indexOf("VIEW ") + 5)
					.trim();
			try {
				try {
					showView(viewName);
				} catch (ApplicationException ex) {
					ExceptionFormatter.handle(ex);
				}
			} catch (Exception ex) {
				log( "Error showing view '" + viewName + "'" );
				ExceptionFormatter.handle(ex);
			}
		}
		else if ( command.startsWith( "hash ") ) {
			// Everything after "hash " is hashed twice, once with MD5 and once with SHA-256, and
			// both results are shown in one view.
			String original = command.substring( 5 );
			String hash = PasswordManager.md5( original );
			String hash2 = PasswordManager.sha256( original );

			View view = viewManager.createView(new Gui5Ref("Hash"));
			view.createViewComponent(
				(byte) 14,
				"Text",
				0,
				0,
				1,
				1);
			String text =   "<table><tr><td>MD5: " + hash + "</td></tr>"
						  +	"<tr><td>SHA256: " + hash2 + "</td></tr></table>";

			((HtmlComponent) view.get( "Text" ))
				.setRawHTML( text );

			showView( view );
		}
		else if ( command.equals("autostart") ) {
			try {
				// getAutoStarts(true) creates the user's autostart collection if it is missing, so
				// this always has a document to show.
				show( getAutoStarts( true ) );
			}
			catch ( ApplicationException ex ) {
				show( ex );
			}
		}
		else if ( command.startsWith("get ") ) {
			// "get " with nothing after it, or only an empty name, shows the usage table.
			if ( command.length() <= 4 )
				usage();
			else {
				String name = command.substring( 4 );
				if ( StringUtils.isEmpty( name ) )
					usage();
				else {
					String value = System.getProperty( name );
					if ( value == null )
						showMessage( name + " is not set" );
					else
						showMessage( name + "=" + value );
				}
			}
		}
		else if ( command.startsWith("set ") ) {
			if ( command.length() <= 4 )
				usage();
			else {
				String line = command.substring( 4 );
				// The text is split on "=", so "set a=b" sets a to b; "set a=" shows usage; "set
				// a=b=c" sets a to "b", because only the second token is used.
				StringTokenizer tokens = new StringTokenizer( line, "=" );
				if ( tokens.hasMoreElements() ) {
					String name = tokens.nextToken();
					if ( tokens.hasMoreElements() ) {
						String value = tokens.nextToken();
						System.setProperty( name, value );
						showMessage( name + "=" + value );
					}
					else
						usage();
				}
				else
					usage();
			}
		}
		else if ( command.startsWith("browser") ) {
			// browser casts the session to ServletApplication, so it works only in servlet
			// sessions.
			showMessage( ((ServletApplication) this).getBrowserInfo().toString() );
		}
		else if ( command.equals( "debug" ) ) {
			Debug.help( this );
		}
		else if (command.startsWith("crypt ")) {
			// The text after "crypt " is encrypted with the MasterKey component, and encryption
			// errors are shown to the user.
			MasterKey masterKey = getComponentOfType( MasterKey.class );
			String plain = command.substring( 6 );
			try {
				showMessage( masterKey.encrypt( plain ) );
			}
			catch ( EncryptionException ex ) {
				show( ex );
			}
		}
		else if ( command.startsWith("regex") ) {
			show( new RegexTestView( this ) );
		}
		else if ( command.startsWith("translate ") || command.startsWith("retranslate ") ) {
			// The word is everything after the first space. translate maps an internal name to its
			// translations, retranslate maps a localized name back, both in the session language.
			final String word = command.substring( command.indexOf(' ') + 1 );
			Map translations =
					command.startsWith("translate ")
					? getCaptions().translate( getLanguage(), word )
					: getCaptions().retranslate( getLanguage(), word );

			if ( translations == null || translations.size() == 0 )
				showMessage( new LocalizedString("System", "No translation found") );
			else {
				MemoryLog log = new MemoryLog( this, new LocalizedString("System", "All translations") );
				for (final Iterator i = translations.entrySet().iterator(); i.hasNext();) {
					final Map.Entry entry = (Map.Entry) i.next();
					log.log( LogLevel.INFO, new LocalizedString( null, entry.getKey() + " " + entry.getValue() ) );
				}
				show( new SimpleLogView( this, log, true ) );
			}
		} else if ( command.startsWith( "variables" ) ) {
			StringList list = new StringList( "\n" );
			// Each application value is listed as "$name = value", one per line.
			Map<String, Value> values = getApplicationValues().getValues();
			for ( Map.Entry<String,Value> entry : values.entrySet() )
				list.add( "$" + entry.getKey() + " = " + entry.getValue() );
			showMessage( list.toString() );
	        }
		else if ( COMMAND.startsWith( "CAPTIONS" ) ) {
			try {
				performAction( "bshclass:Action_CaptionsManagerDialog.java" );
			} catch (Exception ex) {
				show( ex );
			}
		}
		else if ( COMMAND.equals( "ADMINTASK" ) ) {
			try {
				show( create( "Settings", "AdminTask" ) );
			} catch (Exception e) {
				show( e );
			}
		}
		else
			usage();
	}

	protected Document getAutoStarts( boolean create ) {
		// The key is "AutoStart_" plus the user id, for example "AutoStart_42" for user 42, and
		// names a Collection document in the Default datastore.
		String userKey = "AutoStart_" + getUserId();
		DocumentLink link = new DocumentLink( "Default", "Collection", new Value( userKey ) );
		Document autoStarts = null;
		try {
			// load bypasses access control, so a missing document is the only reason for null.
			autoStarts = load( link );
		}
		catch ( DataNotFoundException ex ) {
			// Do nothing
		}
		// With create false a missing collection yields null. With create true a new one is named
		// and described for the user and saved.
		if ( autoStarts == null )
			if ( !create )
				return null;
			else {
				autoStarts = create( "Default", "Collection" );
				autoStarts.setValue( "Name", userKey );
				autoStarts.setValue( "Description", "Autostart " + getUserDisplayName( false ) );
				// Save errors are shown, but the unsaved document is still returned.
				try {
					autoStarts.save( true );
				}
				catch ( Exception ex ) {
					show(ex);
				}
			}
		return autoStarts;
	}
	
	
	private void usage() {
		// The help is one raw HTML component in a view reffed "Usage".
		View helpView = getViewManager().createView(new Gui5Ref("Usage"));
		helpView.createViewComponent(
			(byte) 14,
			"Text",
			0,
			0,
			1,
			1);

		((HtmlComponent) helpView.get( "Text" ))
			.setRawHTML(
				"<p>Administrator-Kommandos:</p>"
					+ "<table border=\"1\">"
					+ "    <tr>"
					+ "        <td>? oder 'help'</td>"
					+ "        <td>diese Hilfe anzeigen</td>"
					+ "    </tr>"
					+ "    <tr>"
					+ "        <td>'script' oder 'scr'</td>"
					+ "        <td>Script-Interpreter aufrufen</td>"
					+ "    </tr>"
					+ "    <tr>"
					+ "        <td>'datastores' oder 'ds'</td>"
					+ "        <td>Datastore-Manager aufrufen</td>"
					+ "    </tr>"
					+ "    <tr>"
					+ "        <td>ds DATASTORE-NAME</td>"
					+ "        <td>Datastore wechseln</td>"
					+ "    </tr>"
					+ "    <tr>"
					+ "        <td>'status' oder 'stat'</td>"
					+ "        <td>Systemstatus anzeigen</td>"
					+ "    </tr>"
					+ "    <tr>"
					+ "        <td>'show view NAME' oder 'view NAME'</td>"
					+ "        <td>View NAME anzeigen</td>"
					+ "    </tr>"
					+ "    <tr>"
					+ "        <td>hash STRING</td>"
					+ "        <td>MD5 Hashcode von STRING erzeugen</td>"
					+ "    </tr>"
					+ "    <tr>"
					+ "        <td>crypt STRING</td>"
					+ "        <td>Encrypt plain text using master key</td>"
					+ "    </tr>"
					+ "    <tr>"
					+ "        <td>browser</td>"
					+ "        <td>Browser information</td>"
					+ "    </tr>"
					+ "    <tr>"
					+ "        <td>get NAME</td>"
					+ "        <td>Show value of system property NAME</td>"
					+ "    </tr>"
					+ "    <tr>"
                    + "        <td>debug</td>"
					+ "        <td>Show script with some debuging facilities</td>"
					+ "    </tr>"
					+ "    <tr>"
					+ "        <td>set NAME=VALUE</td>"
					+ "        <td>Set value of system property NAME to VALUE</td>"
					+ "    </tr>"
					+ "    <tr>"
					+ "        <td>translate INTERNER_NAME</td>"
					+ "        <td>alle &Uuml;bersetzungen und Kategorien von INTERNER_NAME anzeigen</td>"
					+ "    </tr>"
					+ "    <tr>"
					+ "        <td>regex</td>"
					+ "        <td>Test regular expressions</td>"
					+ "    </tr>"
					+ "    <tr>"
					+ "        <td>retranslate LOKALISIERTER_NAME</td>"
					+ "        <td>alle R&uuml;ck&uuml;bersetzungen und Kategorien von LOKALISIERTER_NAME anzeigen</td>"
					+ "    </tr>"
					+ "    <tr>"
					+ "        <td>variables</td>"
					+ "        <td>show all replacement variables for queries and report formulas</td>"
					+ "    </tr>"
					+ "    <tr>"
					+ "        <td>ps</td>"
					+ "        <td>show running os processes</td>"
					+ "    </tr>"
					+ "    <tr>"
					+ "        <td>ps NAME</td>"
					+ "        <td>show running os processes containing NAME</td>"
					+ "    </tr>"
					+ "    <tr>"
					+ "        <td>captions</td>"
					+ "        <td>show captions manager</td>"
					+ "    </tr>"
					+ "    <tr>"
					+ "        <td>traceon</td>"
					+ "        <td>Start tracing</td>"
					+ "    </tr>"
					+ "    <tr>"
					+ "        <td>traceonStack</td>"
					+ "        <td>Start tracing and create stack traces (=> slower)</td>"
					+ "    </tr>"
					+ "    <tr>"
					+ "        <td>traceoff</td>"
					+ "        <td>Stop tracing and download or analyze the trace results</td>"
					+ "    </tr>"
					+ "    <tr>"
					+ "        <td>traceanalyze</td>"
					+ "        <td>Analze a previously downloaded *.bsmtrace file</td>"
					+ "    </tr>"
					+ "    <tr>"
					+ "        <td>problems</td>"
					+ "        <td>Show a list of configuration or customization problems.</td>"
					+ "    </tr>"
					+ "    <tr>"
					+ "        <td>admintask</td>"
					+ "        <td>Creates and displays a new admin task document</td>"
					+ "    </tr>"
					+ "</table>");
		showView(helpView);
	}



	/**
	 * Sets the debug level from the first token of the given string.
	 * Default is 0.
	 */
	public void setDebug( String debugString )
	{
		// Only the first whitespace-separated token counts. "2 - INFO", the format used in the
		// bsm.Value.LogLevel collection, gives 2. Null or blank gives 0, which is ERROR.
		int debug = 0;
		if ( debugString != null && debugString.trim().length() > 0 )
		{
			// Value.toInt converts the token, so entries such as "-1 - FATAL" parse to -1.
			debugString = new StringTokenizer( debugString ).nextToken();
			debug = Value.toInt( debugString );
		}
		setDebug( debug );
	}

	
	public void setDebug( int debug )
	{
		this.debug = debug;
		// The session level is mapped to a log4j level and passed to LogUtils for the "bsm"
		// logger.
		LogUtils.setLog4j2Level( "bsm", debug2level( debug ) );
	}


	public static Level debug2level( int debug ) {
		// Each defined constant maps to the log4j level of the same name.
		switch( debug ) {
			case OFF:
				return Level.OFF;
			case FATAL:
				return Level.FATAL;
			case ERROR:
				return Level.ERROR;
			case WARN:
				return Level.WARN;
			case INFO:
				return Level.INFO;
			case DEBUG:
				return Level.DEBUG;
			case ALL:
				return Level.ALL;
			// Values outside OFF..ALL, such as 7 or -5, map to Level.ALL.
			default:
				return Level.ALL;
		}
	}
	
	
	public int level2debug( int level ) {
		// This is the inverse of debug2level, comparing log4j integer levels. Unknown integers
		// become ALL.
		if ( level == Level.OFF.toInt() )
			return OFF;
		else if ( level == Level.FATAL.toInt() )
			return FATAL;
		else if ( level == Level.ERROR.toInt() )
			return ERROR;
		else if ( level == Level.WARN.toInt() )
			return WARN;
		else if ( level == Level.INFO.toInt() )
			return INFO;
		else if ( level == Level.DEBUG.toInt() )
			return DEBUG;
		else if ( level == Level.ALL.toInt() )
			return ALL;
		else
			return ALL;
	}
	


	/**
	 * Direct access to the debug level, e.g. for
	 * 
	 * <code>if ( debug() >= INFO )
	 *    log();</code>
	 */
	public int debug()
	{
		return debug;
	}


	public void cleanup()
	{
		// The cleanedUp flag makes cleanup idempotent, so a second call returns at once.
		if ( cleanedUp )
			return;
		cleanedUp = true;

		logInfo( "Cleaning up ApplicationCore" );
		
    	if (documentActionListeners != null)
    		documentActionListeners.clear();

		// The open transaction is marked finished and dropped, so currentTransaction starts a
		// fresh one if it is used later.
		if ( transaction != null )
			transaction.markFinished();
		transaction = null;

		logInfo( "Done ... Cleaning up Application" );

		// The trace session that loggedIn opened is closed with the current time.
		if (sessionTrace != null) {
			Tracing.endSession(sessionTrace, System.currentTimeMillis());
			sessionTrace = null;
		}

	}
	/**
	 * This is set once by cleanup and never reset.
	 */
	private boolean cleanedUp = false;

	
	/**
	 * Enable or disable access control for CRUD (Create, Read, Update, Delete) oerations.
	 * Disable only if necessary. Usually access control should be activated.
	 */
	public void setAccessControl(boolean accessControl)
	{
		// This only sets the session-wide flag that accessControl() returns.
		this.accessControl = accessControl;
	}


	/**
	 * Returns if access control is enabled or disabled in the application.
	 */
	public boolean accessControl()
	{
		return accessControl;
	}

	
	/**
	 * Returns the transaction without creating one.
	 */
	public Transaction checkTransaction() {
		// Unlike currentTransaction, this returns null when no transaction exists.
		return transaction;
	}


	/**
	 * Returns the current transaction <code>Transaction</code>
	 * object. Creates one if no transaction has been started.
	 * 
	 * @return the current transaction object
	 * @see Transaction
	 * @see UserTransaction
	 */
	public Transaction currentTransaction()
	{
		// The transaction is created lazily, without the semaphore or the event hooks. Its name is
		// the session name with spaces turned into underscores, for example "smith 1b6d3586 (0:5)"
		// gives "smith_1b6d3586_(0:5)". Background sessions add a prefix.
		if ( transaction == null )
			if ( hasGui() )
				transaction = new Transaction(toString().replace( ' ', '_' ), sessionTrace, System.currentTimeMillis() );
			else
				transaction = new Transaction("BackgroundSession_" + toString().replace( ' ', '_' ), sessionTrace, System.currentTimeMillis());
		
		return transaction;
	}

	
	/**
	 * Starts a new transaction named like the session.
	 * @see UserTransaction
	 */
	public void startTransaction()
	{
		// The transaction is named after toString, which is the session name.
		startTransaction( toString() );
	}
	
	
	/**
	 * Starts a new transaction. Waits up to 180 seconds for a running
	 * transaction of this session to end.
	 * @see UserTransaction
	 */
	public void startTransaction( String name )
	{
		// One timestamp is used for ThreadInfo, the new Transaction and the live profiler, so
		// their start times match.
		long timestamp = System.currentTimeMillis();

		ThreadInfo.startTransaction( this, name, timestamp );

		// Each startTransaction must be paired with endTransaction on the same session, or the
		// next start waits up to 180 seconds and then fails.
		if (System.getProperty("bsm.transaction.semaphore", "1").startsWith("1")) {
			try {
				// The busy exception thrown here is itself caught below, so a timeout also writes
				// the thread dump before the exception is rethrown unchanged.
				if (!transactionSemaphore.tryAcquire(1, 180, TimeUnit.SECONDS )) {
					throw new RuntimeException( getCaption("System", "Session is busy, please try again." ) );
				}
			} catch ( Throwable ex ) {
				// All thread stacks are dumped to the "thread" logger to show who holds the
				// session. Logging errors are ignored.
				try {
					Logger threadLog = BSM.getLogger("thread");
					
					threadLog.fatal("WARNING: Semaphore cannot be acquired");
					LogWriter logWriter = new LogWriter( threadLog );
					ThreadUtils.dumpstack( new PrintWriter( logWriter ), false, false, true );
					logWriter.flush();
					threadLog.fatal( "\n\n" );
					threadLog.fatal( "=======================================================================" );
					threadLog.fatal( "\n\n" );
				}
				catch( Exception ex2 ) {
					// do nothing, no logging possible
				}
				// Runtime exceptions keep their identity. Checked ones, such as an interrupt, are
				// wrapped with the localized busy caption.
				if ( ex instanceof RuntimeException )
					throw (RuntimeException) ex;
				else
					throw new RuntimeException( getCaption("System", "Session is busy, please try again." ), ex );
			}
		}
		
		// A previous transaction left open is marked finished before it is replaced.
		if ( transaction != null )
			transaction.markFinished();

		// Event hooks run only after the server has started, so transactions during startup skip
		// them.
		if ( Server.hasStarted() )
			getTransactionEventManager().beforeStart( this );

		transaction = new Transaction( name, sessionTrace, timestamp );
		
		if ( Server.hasStarted() )
			getTransactionEventManager().afterStart( this, transaction );

		// With profiling enabled, each transaction gets its own LiveProfiler that starts at the
		// transaction's timestamp.
		if (transactionProfiling) {
			liveProfiler = new LiveProfiler( timestamp );
			liveProfiler.setDetailMode( transactionProfilingDetail );
		}
		
		// The health status is computed on every transaction start; the result is not used here.
		SystemHealthCheck.getHealthStatus();
	}
	
	
	/**
	 * The event manager is fetched once per session and cached.
	 */
	private TransactionEventManager getTransactionEventManager() {
		if ( transactionEventManager == null )
			transactionEventManager = TransactionEventManager.getInstance( this );
		return transactionEventManager;
	}



	
	/**
	 * Ends the current transaction and releases the session for the next one.
	 * @see UserTransaction
	 */
	public void endTransaction()
	{
		long timestamp = System.currentTimeMillis();

		Transaction transaction = this.transaction;
		// The duration is logged at level 1 when debug is above 0. For example 90000 ms gives
		// "90.0 s = 1.5 min".
		if (debug > 0 && transaction != null)
		{
			long ttime = timestamp - transaction.getTimestamp();
			log( 1, "Transaction time: " + ttime + " ms = " + Value.round(ttime / 1000., 2) + " s = " + Value.round(ttime / (60. * 1000.), 2) + " min" + " (" + transaction.getName() + ")" );
		}

		// The before-end hooks receive the transaction before it is cleared, and possibly null
		// when none was open.
		getTransactionEventManager().beforeEnd( this, transaction );

		if ( transaction != null ) {
			TransactionProfiler.finishTransaction( this, transaction );
			
			if ( liveProfiler != null ) {
				liveProfiler.stopAll( timestamp );
				// The profiler status is written to the profiler log only when getStartStopTime
				// exceeds 100.
				if ( liveProfiler.getStartStopTime() > 100 )
					BsmLogger.profiler.fatal( getProfilerStatus( transaction.getName() + " in session: " + this, true, false ) );
				liveProfiler = null;
			}
			transaction.markFinished();
		}
		
		// Do this after logging the status!
		this.transaction = null;

		getTransactionEventManager().afterEnd( this );

		// The permit is released after the after-end hooks, so the next startTransaction sees the
		// hooks completed.
		transactionSemaphore.release(1);

		ThreadInfo.endTransaction( timestamp );
	}

	
	/**
	 * The action receives this session and, in the two-argument form, the context.
	 */
	public void performAction(Action action) throws Exception
	{
		action.perform(this);
	}
	

	public void performAction(Action action, Object context)
			throws Exception
	{
		action.perform(this, context);
	}

	
	/**
	 * Returns the current document. Returns null if there is no document.
	 * 
	 * @return the current document
	 */
	public abstract Document getCurrentDocument();

	
	/**
	 * Returns the list of open documents.
	 * 
	 * @return a list of documents
	 */
	public abstract List<Document> getOpenDocuments();

	/**
	 * Returns a <code>List</code> of <code>View</code> objects which are
	 * currently open.
	 * 
	 * @return a list of <code>View</code>s
	 */
	public abstract List<View> getViews();

	
	public void show( View view ) {
		showView( view );
	}

	
	public void showLeft( View view ) {
		showLeft( view, null );
	}
	
	/**
	 * The view is pinned before showing; a null width is passed through unchanged.
	 */
	public void showLeft( View view, Double width ) {
		view.setPinned( true, true, width );
		show( view );
	}
	
	
	public void showRight( View view ) {
		showRight( view, null );
	}
	
	
	/**
	 * In gui5 sessions with no pinned view, the current view is pinned first, so the new view
	 * opens next to it.
	 */
	public void showRight( View view, Double width ) {
		if ( this instanceof Gui5Application ) {
			Gui5Application gui5Application = (Gui5Application) this;
			if ( gui5Application.getPinnedRef() == null ) {
				View current = gui5Application.getCurrentView();
				current.setPinned( true, true, width );
				showView( current );
			}
		}
		showView( view );
	}
	
	
	public void showViews( View left, View right ) {
		showViews( left, right, null );
	}
	
	
	/**
	 * The left view is pinned before both are shown in order.
	 */
	public void showViews( View left, View right, Double width ) {
		left.setPinned( true, true, width );
		showView( left );
		showView( right );
	}


	/**
	 * Show a view by a view name.
	 */
	public void showView(String viewName) throws ApplicationException {
		// The ViewManager builds the named view; creation errors surface as ApplicationException.
		showView(getViewManager().newView(viewName));
	}


	/**
	 * Shows a tree which follows the references for the given document.
	 * 
	 * @param document
	 */
	public abstract void showNavigator(Document document);
	
	
	/**
	 * Returns the current (focused) view.
	 * 
	 * @return the current view
	 */
	public abstract View getCurrentView();


	public boolean closeAll()
	{
		// The base implementation only logs a fatal line with a stack trace and returns false.
		// Subclasses that manage views override it.
		logFatal( "Application.closeAll() has been called) !" );
		log( new RuntimeException() );
		return false;
	}
	
	
	public boolean close( View view )
	{
		return close(view, false);
	}
	

	/**
	 * Not supported here; logs the call and returns false.
	 * 
	 * @return boolean - true if the view was closed, false otherwise
	 */
	public boolean close(View view, boolean force)
	{
		// As with closeAll, the base class cannot close views. It logs the call with a stack trace
		// and returns false.
		logFatal( "Application.close(View) has been called) !" );
		log( new RuntimeException() );
		return false;
	}

	
	/**
	 * handle, handleException, catchException and log(Throwable) all delegate to
	 * ExceptionFormatter in the same way.
	 */
	public void handle(Throwable ex)
	{
		ExceptionFormatter.handle( this, ex );
	}

	
	public void handle(Throwable ex, String extraMessage)
	{
		ExceptionFormatter.handle( this, ex, extraMessage );
	}
	
	

	/**
	 * @see #log(Throwable)
	 */
	public void handleException(Throwable ex)
	{
		ExceptionFormatter.handle( this, ex );
	}
	
	
	/**
	 * @see #log(Throwable)
	 */
	public void handleException(Throwable ex, String extraMessage)
	{
		ExceptionFormatter.handle( this, ex, extraMessage );
	}
	

	/**
	 * @see #log(Throwable)
	 */
	public void catchException( Throwable ex )
	{
		ExceptionFormatter.handle( this, ex );
	}
	
	
	/**
	 * @see #log(Throwable)
	 */
	public void catchException( Throwable ex, String extraMessage )
	{
		ExceptionFormatter.handle( this, ex, extraMessage );
	}
	

	/**
	 * Logs an exception by sending it through the
	 * <code>ExceptionFormatter</code>.
	 */
	public void log(Throwable ex)
	{
		ExceptionFormatter.handle( this, ex );
	}
	
	
	/**
	 * Logs an exception by sending it through the
	 * <code>ExceptionFormatter</code>.
	 * 
	 * @param extraMessage an additional message that you would like to output with
	 *        the stacktrace.
	 */
	public void log(Throwable ex, String extraMessage)
	{
		ExceptionFormatter.handle( this, ex, extraMessage );
	}
	
	
	/**
	 * clientId is "0" until setUser copies the user's client id.
	 */
	protected String clientId = "0";

	/**
	 * These are static, so the memory and disk status lines are throttled across all sessions
	 * together, not per session.
	 */
	private static long lastUsageLine = 0;
	private static long lastDiskUsageLine = 0;


	@Deprecated
	public void setUser(User user)
	{
		this.user = user;
		
		MutablePicoContainer container = getContainer();
		synchronized( container ) {
			// The old User registration is removed first, because the container would refuse a
			// second component under the same key.
			if ( container.getComponentInstanceOfType( User.class ) != null )
				container.unregisterComponent( User.class );
			container.registerComponent( PicoUtils.ignoreReload( User.class, user ) );
			// UserPreferences is registered again as an implementation, so the next lookup builds
			// a fresh instance for the new user.
			if ( container.getComponentAdapterOfType( UserPreferences.class ) != null ) {
				container.unregisterComponent( UserPreferences.class );
				container.registerComponentImplementation( UserPreferences.class );
			}
		}
		
		
		// The datastores are reloaded so they match the new user.
		getDatastores().reload();
		
		if (user != null)
			language = user.getLanguage();
		// The cached locale, display name and application user are cleared, so the getters
		// recompute them for the new user.
		locale = null;
		userDisplayName = null;
		userAdapter = null;
		
		if (language == null)
			language = DEFAULT_LANGUAGE;
				
		// user must not be null here, because its client id is read without a check.
		clientId = user.getClientId();
		String clientAccessMask = user.getClientAccessMask();

		makeName();
		// Both access objects are rebuilt: a single-client one for the login client and a
		// multi-client one with the user's access mask. getClientAccess chooses between them.
		singleClientAccess = new SimpleClientAccess( clientId );
		multipleClientAccess = new SimpleClientAccess( clientId, clientAccessMask );
	}
	
	
	public int getUserId()
	{
		// Without a user, User.NO_USER's int value is returned.
		return user == null ? User.NO_USER.intValue() : user.getId().intValue();
	}
	
	
	public User getUser()
	{
		return user;
	}
	

	protected User user;
	
	public User getRealUser() {
		return realUser;
	}
	
    /**
     * When set, makeName shows the real user "as" the effective user, for example "admin as
     * smith".
     */
    public void setRealUser( User realUser ) {
        this.realUser = realUser;

        makeName();
    }
    
	private User realUser;


	/**
	 * Shows an exception using a message view.
	 */
	public void show(Throwable ex)
	{
		show(ex, (String) null);
	}


	public void show( Throwable ex, boolean showDetails )
	{
		show( ex, (String) null, showDetails );
	}

	public void show(Throwable ex, LocalizeableObject message)
	{
		show(ex, message.toString(this));
	}

	public void show(Throwable ex, LocalizeableObject message, boolean showDetails)
	{
		show(ex, message.toString(this), showDetails);
	}

	public void show(Throwable ex, String message)
	{
		show(ex, message, false);
	}
	
	public void show(Throwable ex, String message, boolean showDetails)
	{
		// Unless details are requested, everything except DataNotFoundException and
		// AccessException is logged, because those two are expected conditions.
		if ( !showDetails
				// Always log exception which are believed to be unexpected
				&& !(ex instanceof DataNotFoundException)
				&& !(ex instanceof AccessException) )
			log( ex );

		// With no message, the localized "An error has occured" caption is used. For a
		// BsmExceptions subtype it is followed by ": " and the localized text; otherwise by ":  "
		// and ex.getMessage().
		if (message == null) {
			message = getCaption("System", "An error has occured") + ": ";
		} else
			message += ": ";

		// Rhino's WrappedException is unwrapped, so the user sees the Java exception thrown inside
		// the script.
		if (ex instanceof WrappedException) {
			Throwable cause = ((WrappedException) ex).getWrappedException();
			if (cause != null)
				ex = cause;
		}

		// BsmExceptions types provide their own localized message for this session.
		if (ex instanceof BsmExceptions)
			message += (
				(BsmExceptions) ex).getLocalizedMessage(
					this);
		else
			message += " " + ex.getMessage();

		// The text passes through HtmlUtils.escapeXss before it reaches a label or log view.
		message = HtmlUtils.escapeXss(message);
			
		// With details, a MemoryLog entry carrying the stack trace is shown in the current view
		// instead of a message dialog.
		if ( showDetails ) {
			MemoryLog log = new MemoryLog();
			log.error( Loc.untranslated( message ), ex );
			getCurrentView().showLog( log );
		}
		else
			showMessage( message );
	}
	

	public View createMessageView(Throwable ex, String message)
	{
		// A TransactionStoppedException is not logged and gets no prefix, so only its description
		// appears.
		if ( ex instanceof TransactionStoppedException )
			message = "";
		else {
			log( ex );
	
			if (message == null) {
				message = Loc.system("An error has occured").toString(this) + ": ";
			} else
				message += ": ";

		}
		
		// ExceptionUtils.describe supplies the localized description of the exception.
		message += ExceptionUtils.describe(ex).toString(this);

		return createMessageView(message);
	}
	
	
	public void showMessage(LocalizeableObject message) {
		showMessage(message.toString(this));
	}
	
	public View createMessageView(LocalizeableObject message) {
		return createMessageView(message.toString(this));
	}
	
	public void showMessage( String message )
	{
		// A failure while building or showing the message is handled here and never reaches the
		// caller.
		try {
			showDialog( createMessageView(message) );
		}
		catch ( Exception ex ) {
			handle( ex, "Error while creating a message view." );
		}
	}


    public void showHtml( String title, String message )
	{
	    // The view gets a fresh uid ref, so each call opens a new view.
	    View view = getViewManager().createView( new UidRef() );
	    view.createViewComponent( (byte) 14, "Text", 0, 0, 1, 1 );

	    view.setCaption( title );
	    
		((HtmlComponent) view.get( "Text" ))
				.setRawHTML( message );

		showView( view );
	}

    public View createMessageView( String message ) {
    	return createMessageView( message, false );
    }
    
    
	/**
	 * Creates a message view for any standard text block in the system.
	 */
	public View createMessageView( String message, boolean trusted )
	{
		// A new uid ref identifies the message, and the OK button script closes it by that ref in
		// gui5.
		View view = new View(this, new UidRef());

		Gui5Ref ref = View.createUidRef();
		view.setRef( ref );
		view.setComponentSpacing( 10 );
		view.setName("Message");
		view.setCaption(getCaption("Application", "Message"));
		view.setIcon("info");

		ViewComponent c =
			view.createViewComponent(
				(byte) 1,
				"Label_Message",
				1,
				0,
				4,
				1);
		((LabelComponent) c).setFontSize(2);
		
		// In gui5 newlines become <br>; the trusted flag is then passed on with the text to the
		// label.
		if ( gui5() ) {
			message = message.replace( "\n", "<br>" );
		}
		
		((LabelComponent) c).setCaption(message, trusted);
		
		c =
			view.createViewComponent(
				(byte) 2,
				"Button_OK",
				1,
				1,
				4,
				1);
		// Older GUIs close the current view instead, because they do not look views up by ref.
		if ( gui5() )
			((ButtonComponent) c).setOnAction("application.close( \"" + ref + "\" );");
		else
			((ButtonComponent) c).setOnAction("application.close( application.getCurrentView() );");
		((LabelComponent) c).setCaption("OK");
		
		return view;
	}


	/**
	 * Returns if the debug level is at least the given log level.
	 * 
	 * @param logLevel the log level
	 * @return true in case the debug level is set to the same or higher level.
	 */
	public boolean isLevel( int logLevel ) {
		// For example, with debug WARN (1), isLevel(INFO) is false and isLevel(ERROR) is true.
		return debug >= logLevel;
	}
	

	/**
	 * Returns if debug level is at least off.
	 */
	public boolean isOff()
	{
	    // OFF is the lowest constant, so isOff holds for every level from OFF to ALL.
	    return debug >= OFF;
	}


	/**
	 * Returns if debug level is at least fatal.
	 */
	public boolean isFatal()
	{
	    return debug >= FATAL;
	}


	/**
	 * Returns if debug level is at least error.
	 */
	public boolean isError()
	{
	    return debug >= ERROR;
	}


	/**
	 * Returns if debug level is at least warn.
	 */
	public boolean isWarn()
	{
	    return debug >= WARN;
	}


	/**
	 * Returns if debug level is at least info.
	 */
	public boolean isInfo()
	{
	    return debug >= INFO;
	}


	/**
	 * Returns if debug level is at least debug.
	 */
	public boolean isDebug()
	{
	    return debug >= DEBUG;
	}


	/**
	 * Returns if debug level displays all messages.
	 */
	public boolean isAll()
	{
	    return debug >= ALL;
	}


	/**
	 * Log message with the given debug level.
	 * 
	 * @param logLevel
	 * @param message
	 */
	public void log( int logLevel, String message )
	{
		// Filtering happens here against the session level. log(String) itself writes
		// unconditionally.
		if ( debug >= logLevel )
			log( message );
	}
	

	/**
	 * Log message with debug level DEBUG ( == 3).
	 * 
	 * @param message
	 */
	public void logDebug( String message )
	{
		log(DEBUG, message);
	}


	/**
	 * Log message with debug level INFO ( == 2).
	 * 
	 * @param message
	 */
	public void logInfo( String message )
	{
		log(INFO, message);
	}


	/**
	 * Log message with debug level WARN ( == 1).
	 * 
	 * @param message
	 */
	public void logWarn( String message )
	{
		log(WARN, message);
	}


	/**
	 * Log message with debug level ERROR ( == 0).
	 * 
	 * @param message
	 */
	public void logError( String message )
	{
		log(ERROR, message);
	}


	/**
	 * Log message with debug level FATAL ( == -1).
	 * 
	 * @param message
	 */
	public void logFatal( String message )
	{
		log(FATAL, message);
	}


	/**
	 * Elementary logging methods. Used by log.
	 * 
	 * @param message the message to write to the log
	 */
	public void log(String message)
	{
		// Every message also triggers the throttled status lines.
		logMemoryIfNecessary();		// Log memory consumption every 60 seconds
		// Every message is written at fatal level so the backend never filters it; the session
		// name prefix tells sessions apart.
		logger.fatal(name + " " + message);
	}


	/**
	 * Memory info is written at most every 60 s, and disk, version and license info every 10 min.
	 * The first call only sets the timestamps.
	 */
	private static void logMemoryIfNecessary() {
		long currentInMillis = System.currentTimeMillis();
		if (currentInMillis - lastUsageLine > 60*1000) {
			// A zero timestamp marks the first call, which sets the baseline without writing a
			// line.
			if (lastUsageLine > 0)
				logger.fatal("" + Server.getMemoryInfo());
			lastUsageLine = currentInMillis;
		}
		// The 10-minute line also carries the software version, the build times and the license
		// information.
		if (currentInMillis - lastDiskUsageLine > 10*60*1000) {
			if (lastDiskUsageLine > 0) {
				logger.fatal("" + Server.getDiskInfo());
				logger.fatal("Software version: " + BsmVersion.getName() + " Build times: " + BsmVersion.getJarTimestampText());
				logger.fatal(LicenseManager.getInfo());
			}
			lastDiskUsageLine = currentInMillis;
		}
		// This runs on every log call, so the status logger is restarted if it has stopped.
		UsageLog.ensureStatusLoggerIsRunning();
	}


	private void makeName()
	{
		// The format is "<name> <hash> (<client>:<uid>)". For example, user smith with id 5 in
		// client "0" gives "smith 1b6d3586 (0:5)"; impersonation gives "admin as smith" and "1 as
		// 5".
		name = "_nouser_";

		String uid = "-";

		if ( user != null ) {
			if ( realUser == null ) {
				name = user.getName();
				uid = "" + user.getId();
			}
			else {
				name = realUser.getName() + " as " + user.getName();
				uid = "" + realUser.getId() + " as " + user.getId();
			}
		}

		// The hexadecimal part of Object.toString after "@" separates sessions of the same user.
		name += " " + super.toString().substring(super.toString().indexOf("@") + 1);
		name += " (" + clientId + ":" + uid + ")";
	}


	/**
	 * Overwrites the default method <code>Object.toString()</code> in order
	 * to return a distinct name rather than an address id. Used for example
	 * in <code>log</code>.
	 * 
	 * @return the session name
	 */
	@Override
	public String toString()
	{
		// Transaction names and log prefixes are derived from this string.
		return name;
	}


	/**
	 * Converts a filename into an absolute filename.
	 */
	public String fullname(String fileName)
	{
		return Fullname.fullname( fileName );
	}

	
	public String getUserDirectoryName() {
		// Spaces become underscores before StringUtils.purifyFileName, so "Ann Lee" gives
		// "Ann_Lee".
		String userName = getUser().getName();
		if ( userName.indexOf( " " ) != -1 )
			userName = userName.replace( ' ', '_' );
		return StringUtils.purifyFileName( userName );
	}

	
	public String getUserSubDirectory( String directory )
	{
		// The user directory is created if missing, so callers can write to the returned path at
		// once.
		String pathName = Fullname.fullname( directory + "/" + getUserDirectoryName() );
		new File( pathName ).mkdirs();
		return pathName;
	}
	
	public String[] getDownloadableDirectories( String directory, String symbolicName, boolean addUserName )
	{
        directory = Fullname.fullname( directory );
        
		SymbolicNames symbolicNames = getComponentOfType( SymbolicNames.class );
        // The symbolic name is registered for the base directory before the user part is appended.
        symbolicNames.put( symbolicName, directory );
		if ( addUserName )
		{
			directory = getUserSubDirectory( directory );
			symbolicName += "/" + getUserDirectoryName();
		}
		
		// result[0] is the absolute path and result[1] the symbolic name. For example ("reports",
		// "$reports", true) for user Ann Lee gives the full reports path plus "/Ann_Lee" and
		// "$reports/Ann_Lee".
		String[] result = new String[ 2 ];
		
		result[0] = directory;
		result[1] = symbolicName;
		
        return result;
	}
	

	public String getCaption(DocumentLink documentLink)
	{
		return getCaption(documentLink, true);
	}


	public String getCaption(DocumentLink documentLink, boolean showType)
	{
		return getCaption(getClientId(), documentLink, showType);
	}


	/**
	 * The caption is resolved in this order: the caption stored on the link, the shared pool, the
	 * loaded document's display name, then the link keys formatted through the template.
	 */
	public String getCaption(String clientId, DocumentLink documentLink, boolean showType)
	{
		if (documentLink == null)
			return null;
		
		// A caption stored on the link wins and is cut to 255 characters, including any type
		// prefix.
		if ( documentLink.checkCaption() != null ) {
			String caption = ( showType ? ( getCaption("Document", documentLink.getDocumentType() ) + " " ) : "" ) + documentLink.checkCaption();
			// Captions longer than 255 characters are cut to their first 255.
			if ( caption.length() > 255 )
				caption = caption.substring( 0, 255 );
			return caption;
		}

		// The pool is shared by all sessions and keyed by client, language and link.
		com.cyteto.v20.cache.DocumentPool documentPool = getDocumentPool();
		String caption = documentPool.getCaption( ( clientId == null ? getClientId() : clientId ), language, documentLink );
		if (caption != null) {
			if ( showType )
				caption = getCaption("Document", documentLink.getDocumentType()) + " " + caption;
			return caption;
		}

		// The document is loaded with SQL_LoadAll false; errors are ignored and the method falls
		// back to the key-based caption.
		if ( documentLink.checkDocument() == null ) {
			ExtendedDocumentLink extendedLink = documentLink.createExtended();
			// SQL_LoadAll is set to false so this load need not fetch every value.
			extendedLink.setSpecialProperty( "SQL_LoadAll", new Value( false ) );
			try {
				getDocument(clientId, extendedLink, false);
				documentLink.setDocument( extendedLink.checkDocument() );
			}
			catch ( Exception ex ) {
				// Ignore, nothing to do
			}
		}
		
		Document document = documentLink.checkDocument();

		// A loaded document gives its display name, which is stored in the pool for later lookups.
		if ( document != null ) {
			caption = document.getDisplayName( false );
			if ( caption.length() > 255 )
				caption = caption.substring( 0, 255 );

			documentPool.putCaption(this.clientId, language, documentLink, caption );
			
			if ( showType )
				caption = getCaption( "Document", document.getType() ) + " " + caption;

			return caption;
		}

		// The fallback builds the caption from the link keys alone.
		DocumentTemplate template = Templates.getTemplate(this, documentLink.getDatastore(), documentLink.getType());

		caption = "";

		// Without a template, the keys are joined by spaces and standard links get a "bsmid="
		// part.
		if (template == null) {
			for ( int i = 0 ; i < documentLink.getKeyCount() ; i++ ) {
				if (i > 0)
					caption += " ";
				caption += documentLink.getKey(i);
			}
			if ( documentLink.isStandardLink() )
				caption += "bsmid=" + documentLink.getPrimaryKey();
		} else {
			// index counts only key fields, so the n-th key field of the template is paired with
			// the n-th key of the link.
			int index = 0;
			for ( int i = 0 ; i < template.size() ; i++ ) {
				DocumentField field = template.getField(i);
				if (field.isKey()) {
					if (index > 0)
						caption += " ";
					// 8: document link field
					if (field.getType() == 8) {
						try {
							caption +=
								getCaption(
									new DocumentLink(
										documentLink.getKey(index)), false);
						} catch (MalformedDocumentLinkException ex) {
							caption += documentLink.getKey(index);
						}
					} else
						caption += template.getField(i).formatAndLocalize( this, new Value( documentLink.getKey( index ) ) );
					// This advances to the next link key only after a key field has been used.
					index++;
				}
			}
		}

		if (showType == true)
			caption = getCaption("Document", documentLink.getDocumentType()) + " " + caption;

		return caption;
	}



	public AccessRules getAccessRules() {
		return accessRules;
	}


	public boolean hasTemplate( String name ) {
		return hasTemplate(getCurrentDatastore(), name);
	}


	public boolean hasTemplate( String datastoreName, String name ) {
		return hasTemplate(getDatastore(datastoreName), name);
	}


	public boolean hasTemplate( Datastore datastore, String name ) {
		return getTemplate(datastore, name) != null;
	}


	/**
	 * Returns global template object for the given type.
	 * The template object is in most cases not the local template (editable
	 * by the current user)! If you need the local template call getTemplate
	 * on a specified document!
	 */
	public DocumentTemplate getTemplate( DocumentType documentType ) {
		return getTemplate( documentType.getDatastore(), documentType.getType() );
	}
	
	
	/**
	 * Returns global template object for the given type within the current datastore.
	 * The template object is in most cases not the local template (editable
	 * by the current user)! If you need the local template call getTemplate
	 * on a specified document!
	 */
	public DocumentTemplate getTemplate( String name ) {
		return getTemplate( getCurrentDatastore(), name );
	}
	
	
	/**
	 * Returns global template object for the given type within the specified datastore.
	 * The template object is in most cases not the local template (editable
	 * by the current user)! If you need the local template call getTemplate
	 * on a specified document!
	 * 
	 * @param datastoreName the name of the datastore where to search
	 * @param name the name of the template (i.e., the document type name)
	 */
	public DocumentTemplate getTemplate( String datastoreName, String name ) {
		// If the session cannot resolve the datastore, Templates is asked directly by datastore
		// name.
		DocumentTemplate template = getTemplate( getDatastore(datastoreName), name );
		if ( template == null )
			template = Templates.getTemplate( this, datastoreName, name );
		return template;
	}


	public DocumentTemplate getTemplate( Datastore datastore, String name ) {
		DocumentTemplate template = null;
		if ( datastore != null )
			template = Templates.getTemplate(
					this,
					datastore.getName(),
					name );
		return template;
	}


	/**
	 * Returns if the user is logged in to the application.
	 */
	public boolean isLoggedIn() {
		return user != null;
	}

	
	/**
	 * This holds links of documents between deleting and doneDeleting; isDeleting lets other code
	 * check that window. Membership uses DocumentLink equality.
	 */
	private StrictSet<DocumentLink> deleting = new StrictHashSet<DocumentLink>();
	
	
	public void deleting( Document document ) {
		deleting.add( new DocumentLink( document ) );
	}
	
	
	public void doneDeleting( Document document ) {
		deleting.remove( new DocumentLink( document ) );
	}
	
	
	public boolean isDeleting( Document document ) {
		return deleting.contains( new DocumentLink( document ) );
	}
	
	
	public boolean isDeleting( DocumentLink link ) {
		return deleting.contains( link );
	}
	
	
	/**
	 * This works like the deleting set, bracketed by saving and doneSaving.
	 */
	private StrictSet<DocumentLink> saving = new StrictHashSet<DocumentLink>();
	private QueryDefaultInputCreator queryDefaultInputCreator;
	
	
	public void saving( DocumentLink document ) {
		saving.add( document );
	}
	
	
	public void doneSaving( DocumentLink document ) {
		saving.remove( document );
	}
	
	
	public boolean isSaving( DocumentLink document ) {
		return saving.contains( document );
	}
	
	
	/**
	 * The base class reports browser class 0; subclasses may override it.
	 */
	public byte getBrowserClass() {
		return 0;
	}

	
	public long getNextTransactionId() {
		// The counter is incremented before it is returned, so the first id is 1.
		transactionId++;
		return transactionId;
	}

	
	public long getCurrentTransactionId() {
		return transactionId;
	}


	private void createStandardCollections()
	{
		// The entries use the "number - NAME" form whose first token setDebug parses.
		ValueList collection = new ValueList();
		collection.add( new Value( "-2 - OFF" ) );
		collection.add( new Value( "-1 - FATAL" ) );
		collection.add( new Value( "0 - ERROR" ) );
		collection.add( new Value( "1 - WARN" ) );
		collection.add( new Value( "2 - INFO" ) );
		collection.add( new Value( "3 - DEBUG" ) );
		collection.add( new Value( "4 - ALL" ) );
		// The log levels are registered under bsm.Value.LogLevel for selection lists.
		getCollectionManager().put( "bsm.Value.LogLevel", collection );

		collection = new ValueList();
		collection.add( new Value( "-3 - VIEW" ) );
		collection.add( new Value( "-2 - SIMPLE" ) );
		collection.add( new Value( "-1 - REDUCED" ) );
		collection.add( new Value( "0 - COMPLETE" ) );
		getCollectionManager().put( "bsm.gui.viewDetails", collection );
	}

	// ---------------------------------------------------------
	// Logging
	// ---------------------------------------------------------

	public static Logger getLogger() {
		return logger;
	}

	// ---------------------------------------------------------
	// User registry
	// ---------------------------------------------------------


	public String getRegistryValue( byte scope, String path ) {
		// The key is "<scope path>.<path>", for example scope 1, user 5 and path "ui.width" give
		// "users.5.ui.width".
		return Server.getServer().getRegistry().get( getPathForScope( scope ) + "." + path );
	}

	public boolean hasRegistryValue( byte scope, String path ) {
		return Server.getServer().getRegistry().has( getPathForScope( scope ) + "." + path );
	}

	public Set getRegistryNames( byte scope, String path ) {
		return Server.getServer().getRegistry().getChildren( getPathForScope( scope ) + "." + path );
	}

	/**
	 * Returns the registry path for the scope: 0 = global, 1 = current user.
	 */
	public String getPathForScope( byte scope ) {
		// A scope other than 0 or 1 throws a NullPointerException with a message naming the scope.
		if ( scope == 0 )
			return "global";
		else if ( scope == 1 )
			return "users." + getUserId();
		else
			throw new NullPointerException( "Invalid registry scope '" + scope + "' given." );
	}


	/**
	 * Registers a file for download for the client.
	 *
	 * @param file the file to register
	 * @return the file identifier to download the file or alter its registration
	 * @see #getRegisteredFile
	 * @see #unregisterFile
	 */
	public synchronized long registerFile( File file )
	{
		return registerFile(file, null);
	}

	/**
	 * Registers a file for download for the client.
	 *
	 * @param file the file to register
	 * @param alias an optional alias for this file, may be null
	 * @return the file identifier to download the file or alter its registration
	 * @see #getRegisteredFile
	 * @see #unregisterFile
	 */
	public synchronized long registerFile(File file, String alias)
	{
		// The method busy-waits until the clock passes the last id, so each id is a unique, rising
		// millisecond timestamp. For example, with last id 1000 and the clock still at 1000, it
		// sleeps 1 ms and reads again.
		long lastId = fileId;
		// The first call compares against 0, so it returns at once with the current time.
		while( lastId == fileId ) {
			fileId = System.currentTimeMillis();
			try {
				Thread.sleep( 1 );
			} catch ( InterruptedException ex ) {
				// not interested in that
			}
		}
		Long fileIdL = fileId;
		registeredFiles.put(fileIdL, file);
		// An alias is stored only when given; getFileAlias returns null for the others.
		if ( alias != null )
			fileAliases.put(fileIdL, alias);
		return fileId;
	}

	/**
	 * Returns the alias for a file id
	 *
	 * @param id the id of the registered file to retrieve
	 * @return the alias associated with the file (may be null)
	 */
	public String getFileAlias(long id) {
		return fileAliases.get(id);
	}

	/**
	 * Removes a registered file from the list of registered files.
	 *
	 * @param id the id of the registered file to unregister
	 * @return the file reference being removed or null
	 */
	public File unregisterFile(long id)
	{
		Long longId = id;
		// The id is boxed to match the map's Long keys; unknown ids yield null.
		return registeredFiles.remove( longId );
	}

	/**
	 *
	 * @param id the id of the registered file to retrieve
	 * @return the file reference or null
	 *
	 */
	public File getRegisteredFile(long id)
	{
		Long longId = id;
		return registeredFiles.get(longId);
	}

	/**
	 * Both getters return the server's transaction manager, seen as a UserTransaction or as the
	 * full manager.
	 */
	public UserTransaction getUserTransaction() {
		return Server.getServer().getTransactionManager();
	}

	public TransactionManager getTransactionManager() {
		return Server.getServer().getTransactionManager();
	}

	public PublicDirectories getPublicDirectories() {
		if ( publicDirectories == null ) {
			logInfo( "Load public directories" );
			publicDirectories = new PublicDirectories( this );
		}
		return publicDirectories;
	}

	/**
	 * Adds a popup action to queue, keyed by a unique timestamp.
	 * 
	 * @param popupAction the popup action
	 */
	public synchronized void addPopup( Action popupAction ) {
		// The method retries at 1 ms intervals until the timestamp is free, so two popups never
		// share a key. It is synchronized on the session.
		Long timestamp = System.currentTimeMillis();
		// This loop ends as soon as the clock reaches a millisecond not yet used as a key.
		while ( popups.get( timestamp ) != null ) {
			try {
				Thread.sleep( 1 );
			} catch ( Exception ex ) {
				// Ignore, unimportant
			}
			timestamp = System.currentTimeMillis();
		}
		popups.put( timestamp, popupAction );
	}

	/**
	 * Gets the keys of the queued popup actions.
	 * 
	 * @see #addPopup
	 */
	public Set<Long> getPopupKeys() {
		// This returns the map's live key view in ascending, oldest-first order.
		return popups.keySet();
	}

	/**
	 * Returns the popup action for the given key.
	 */
	public Action getPopup( Long timestamp ) {
		return popups.get( timestamp );
	}

	/**
	 * Removes the popup action for the given key.
	 * 
	 * @return the popup action
	 */
	public Action removePopup( Long timestamp ) {
		return popups.remove( timestamp );
	}

	/**
	 * Returns the default query call inputs.
	 * 
	 * @return a map with all application values as pairs
	 * @deprecated
	 * @see #getApplicationValues()
	 */
	@Deprecated
	public Map<String, String> createQueryDefaultInputs() {
		// Application values are turned into strings for query parameters. Null values become ""
		// and the date kinds use their own string forms.
		Map<String, Value> applicationValues = getApplicationValues().getValues();
		Map<String, String> result = new HashMap<String, String>();
		for ( Map.Entry<String,Value> entry: applicationValues.entrySet() ) {
			String name = entry.getKey();
			Value value = entry.getValue();
			String stringValue = value.toString();
			// types 4, 5, 6: date, date time, time
			if ( value.isNull() )
				stringValue = "";
			else
			if ( value.getType() == 4 )
				stringValue = value.dateValue().getDateString();
			else
			if ( value.getType() == 5 )
				stringValue = value.dateTimeValue().getDateTimeString();
			else
			if ( value.getType() == 6 )
				stringValue = value.timeValue().getTimeString();
			result.put( name, stringValue );
		}
		return result;
	}

	/**
	 * Get current ApplicationValues object, cached in the current transaction.
	 * 
	 * @return ApplicationValues object
	 */
	public ApplicationValues getApplicationValues() {
		// The values are cached in the current transaction under "ApplicationValues", so they are
		// built once per transaction. currentTransaction creates a transaction if none is open.
		ApplicationValues result = (ApplicationValues) currentTransaction().get( "ApplicationValues" );
		if ( result == null ) {
			result = getComponentOfType( ApplicationValues.class );
			currentTransaction().put( "ApplicationValues", result );
		}
		return result;
	}

	public QueryDefaultInputCreator getQueryDefaultInputCreator() {
		return queryDefaultInputCreator;
	}

	public void setQueryDefaultInputCreator(
			QueryDefaultInputCreator queryDefaultInputCreator) {
		this.queryDefaultInputCreator = queryDefaultInputCreator;
	}


	
	public void reloadViews( DocumentLink documentLink )
	{
		// Every open view whose document link equals the given link is reloaded and redisplayed. A
		// reload failure is logged and the loop continues.
		for ( View view : getViews() ) {
			Document currentDocument = view.getDocument();
			if ( currentDocument != null
					&& currentDocument.createDocumentLink().equals( documentLink ) ) {
				try {
					currentDocument.reload();
					view.redisplay();
				}
				catch ( DatastoreException ex ) {
					log( ex );
				}
			}
		}
	}

	
	public void registerDocumentActionListener( String datastore, String documentType, ExtendedActionListener actionListener ) {
		if ( datastore == null )
			datastore = "";
		// This uses the same key rule as performDocumentAction, with a null datastore mapped to
		// "", so the registered listener takes effect without a manager lookup.
		documentActionListeners.put( new SimpleCompoundKey( datastore, documentType ), actionListener );
	}


	// ---------------------------------------------------------
	// Components
	// ---------------------------------------------------------

	public VelocityEngine getVelocityEngine() {
		return getComponentOfType( VelocityEngine.class );
	}
	
	
	/**
	 * Container access is synchronized on the container object here and in most component methods.
	 */
	public Object getComponent(Object key) {
		Object result;
		
		MutablePicoContainer container = getContainer();
		synchronized( container ) {
			result = container.getComponentInstance(key);
		}
    	
    	return result;
	}
	
	/**
	 * The cast is unchecked; it relies on the container returning an instance of the requested
	 * type.
	 */
	public <T> T getComponentOfType( Class<T> type ) {
		MutablePicoContainer container = getContainer();
		synchronized( container ) {
			return (T) container.getComponentInstanceOfType(type);
		}
	}
	

	/**
	 * Same as getComponentOfType
	 */
	public <T> T instance( Class<T> type ) {
		return getComponentOfType( type );
	}
	
	
	public <T> T getComponentOfName(String classname) throws ClassNotFoundException {
		// The name is mapped through PicoRepositories before Class.forName; a missing class
		// propagates as ClassNotFoundException.
		classname = PicoRepositories.getClassName(classname);
		
		Class<T> c = (Class<T>) Class.forName(classname);

		return getComponentOfType(c);
	}
	
	
	/**
	 * Registers simple components which always self-instantiate
	 */
	public void registerComponentClass(Class<?> componentClass) {
		MutablePicoContainer container = getContainer();
		synchronized( container ) {
			// The container instantiates the class itself; the class is the key.
			container.registerComponentImplementation( componentClass );
		}
	}

	
	/**
	 * Registers components which are instantiated by constructor injection
	 */
	public void registerInstantiatingComponent(Class<?> componentClass) {
		MutablePicoContainer container = getContainer();
		synchronized( container ) {
			// The class is both key and implementation, and the container injects constructor
			// arguments from its registered components.
			container.registerComponent( new ConstructorInjectionComponentAdapter( (Object) componentClass, (Class) componentClass ) );
		}
	}

	
	public void registerComponentInstance(Class<?> componentClass, Object component) {
		MutablePicoContainer container = getContainer();
		// The instance is registered under its class through a NotReloadableComponentAdapter.
		container.registerComponent( new NotReloadableComponentAdapter( componentClass, component ) );
	}
	
	
	/**
	 * This only checks that the module is registered; unlike hasModule and getModule, it does not
	 * check licensed features.
	 */
	public boolean isModuleActive(String name) {
		MutablePicoContainer container = getContainer();
		synchronized( container ) {
			return container.getComponentAdapter(SimpleModuleConfig.createComponentKey(name)) != null;
		}
	}
	
	
	public boolean hasModule(String name) {
		MutablePicoContainer container = getContainer();
		boolean hasModule = false;
		synchronized( container ) {
			hasModule = container.getComponentAdapter(SimpleModuleConfig.createComponentKey(name)) != null;
		}
		// A registered module that is mapped to a feature counts only if the access manager grants
		// that feature.
		if ( hasModule ) {
			String feature = ModuleMapping.getFeature( name );
			if ( feature != null ) {
				if ( !getAccessManager().hasFeature( feature ) )
					hasModule = false;
			}
		}
		return hasModule;
	}
	
	public Module getModule( String name ) {
		MutablePicoContainer container = getContainer();
		Module module = null;
		synchronized( container ) {
			module = (Module) container.getComponentInstance( SimpleModuleConfig.createComponentKey(name) );
		}
		// The same feature gate as in hasModule applies, returning null for an unlicensed module.
		if (module != null) {
			String feature = ModuleMapping.getFeature( name );
			if (feature != null) {
				if (!getAccessManager().hasFeature( feature ))
					module = null;
			}
		}
		return module;
	}
	
	
	public void removeModule(String name) {
		MutablePicoContainer container = getContainer();
		synchronized( container ) {
			container.unregisterComponent( SimpleModuleConfig.createComponentKey(name) );
		}
	}


	public ServerConfig getServerConfig() {
		return serverConfig;
	}

	private long id;


	/**
	 * The comparator is built during field initialisation with this session, before the
	 * constructor body runs.
	 */
	private DescriptiveComparator descriptiveSorting = new DescriptiveComparator( new DescriptiveSorting( this ), this );
	/**
	 * The generator is shared by all sessions and feeds the per-session id in the constructor.
	 */
	private static AtomicLong idGenerator = new AtomicLong();
	protected ActionManager actionManager;
	protected LocalTime localTime;
	protected AccessControlList acl;

	protected ServerConfig serverConfig;
	private MenuAccessManager menuAccessManager;
	protected DatastoreContainer datastores;
	private ContextManager contextManager;
	
	protected FieldCredentials fieldCredentials;

	private ApplicationMenu menu;

	private FiguresManager figuresManager;

	protected MutablePicoContainer container;

	protected CollectionManager collectionManager;

	private MailMessage mailMessage;

	private WorkflowMessage workflowMessage;

	private UserPreferences userPreferences;

	private DocumentPreferences documentPreferences;


	/**
	 * Sorting for e.g. comboboxes, lists and collection views.
	 */
	public DescriptiveComparator getDescriptiveSorting()
	{
		return descriptiveSorting;
	}


	public CollectionManager getCollectionManager() {
		// This and the following getters resolve their component once from the container and keep
		// it in a field for later calls.
		if ( collectionManager == null )
			collectionManager = (CollectionManager) getContainer().getComponentInstanceOfType( CollectionManager.class );

		return collectionManager;
	}



	public ApplicationMenu getMenu() {
		if(menu == null) 
			menu = (ApplicationMenu) getContainer().getComponentInstanceOfType( ApplicationMenu.class );
		
		return menu;
	}

	

	public DatastoreContainer getDatastores() {
		if ( datastores == null )
			datastores = (DatastoreContainer) getContainer().getComponentInstanceOfType( DatastoreContainer.class );

		return datastores;
	}
	
	public ContextManager getContextManager() {
		if (contextManager == null)
			contextManager = (ContextManager) getContainer().getComponentInstanceOfType( ContextManager.class );

		return contextManager;
	}

	/**
	 * Returns the action manager of the application.
	 * 
	 * @return the action manager
	 */
	public ActionManager getActionManager()
	{
		if (actionManager == null)
			actionManager = (ActionManager) getContainer().getComponentInstanceOfType( ActionManager.class );
		return actionManager;
	}

	

	/**
	 * Returns the local time component used to get the current time/date.
	 * 
	 * @return the local time object
	 */
	public LocalTime getLocalTime()
	{
		if (localTime == null)
			localTime = (LocalTime) getContainer().getComponentInstanceOfType( LocalTime.class );
		return localTime;
	}
	
	
	/**
	 * Returns the access control list component.
	 * 
	 * @return the access control list
	 */
	public AccessControlList getAcl()
	{
		if ( acl == null )
			acl = getComponentOfType( AccessControlList.class );
		return acl;
	}



	/**
	 * Returns the field credentials of this session.
	 * 
	 * @return the field credentials
	 */
	public FieldCredentials getFieldCredentials()
	{
		return fieldCredentials;
	}



	public MenuAccessManager getMenuAccessManager()
	{
		if(menuAccessManager == null) {
			menuAccessManager = getComponentOfType( MenuAccessManager.class );
		}
		return menuAccessManager;
	}



	public FiguresManager getFiguresManager() {
		if(figuresManager == null) {
			figuresManager = getComponentOfType( FiguresManager.class );
		}
		return figuresManager;
	}


	public MailMessage getMailMessage() {
		if ( mailMessage == null )
			mailMessage = getComponentOfType( MailMessage.class );
			
		return mailMessage;
	}

	public WorkflowMessage getWorkflowMessage() {
		if ( workflowMessage == null )
			workflowMessage = getComponentOfType( WorkflowMessage.class );
			
		return workflowMessage;
	}


	public UserPreferences getUserPreferences() {
		if ( userPreferences == null ) {
			userPreferences = getComponentOfType( UserPreferences.class );
		}
			
		return userPreferences;
	}


	public DocumentPreferences getDocumentPreferences() {
		if ( documentPreferences == null ) {
			documentPreferences = getComponentOfType( DocumentPreferences.class );
		}
			
		return documentPreferences;
	}


	public String debugComponents() {
		MutablePicoContainer container = getContainer();
		return PicoUtils.debugPico( container );
	}
	
	
	/**
	 * The container is set once in the constructor and is never replaced.
	 */
	public MutablePicoContainer getContainer() {
		return container;
	}


	public void registerComponents(ComponentRepository components) {
		MutablePicoContainer container = getContainer();
		components.registerAll(container);
	}



	public String getApplicationTitle() {
		// SystemConfig must be registered, because its title is read without a null check.
		if (applicationTitle == null) {
			SystemConfig systemConfig = (SystemConfig) getContainer().getComponentInstanceOfType( SystemConfig.class );
			applicationTitle = systemConfig.getApplicationTitle();
		}
		return applicationTitle;
	}


	public void setApplicationTitle(String applicationTitle) {
		this.applicationTitle = applicationTitle;
		// fullApplicationTitle is cleared so that it is rebuilt from the new title.
		fullApplicationTitle = null;
	}


	public String getRemoteAddress() {
		return remoteAddress;
	}


	public void setRemoteAddress(String remoteAddress) {
		this.remoteAddress = remoteAddress;
	}
	
	
	/**
	 * The class named by ApplicationConfig provides both a server and an application repository;
	 * each session registers only the one for its kind.
	 */
	protected void registerApplicationComponents() {
		ApplicationConfig applicationConfig = getComponentOfType( ApplicationConfig.class );

		MutablePicoContainer container = getContainer();
		String className = ClasspathUtils.getFullPackage( applicationConfig.getBasePackage(), applicationConfig.getApplicationComponents() );
		
		try {
			Class<?> c = Class.forName(className);
			ApplicationComponents applicationComponents = (ApplicationComponents) c.newInstance();
			// Server sessions register the server repository, all others the application
			// repository.
			if ( this instanceof Server )
				applicationComponents.getServerRepository().registerAll( container );
			else
				applicationComponents.getApplicationRepository().registerAll( container );
		} catch (Exception ex) {
			// Loading or registration errors are logged as fatal and swallowed, so init2 goes on.
			BsmLogger.logger.fatal( "Error while loading application components with '" + className + "'", ex);
		}
	}


	public boolean hasTopMenuEntry( String name ) {
		if ( getMenu() != null ) {
			// Captions are compared by exact string, and the visibility of the first match is
			// returned.
			for ( final Iterator i = getMenu().getRoot().iterator(); i.hasNext(); ) {
				MenuEntry entry = (MenuEntry) i.next();
				if (entry.getCaption().toString().equals( name ))
					return entry.getVisible();
			}
		}
		return false;
	}

	
	public String createExternalDocumentURL(String clientId, DocumentLink link) {
		SystemConfig systemConfig = (SystemConfig) getContainer().getComponentInstanceOfType( SystemConfig.class );
		// The URL is "<application URL>?client=<id>&show=<escaped link>"; an empty client id
		// becomes "0". A null link yields "".
		if ( J.notNull( link ) )
			return systemConfig.getApplicationURL() + "?client="
					+ ( J.isEmpty( clientId ) ? "0" : clientId ) + "&show=" + HtmlUtils.fixSpecialCharsInUrl( link.toString() );
		else
			return "";
	}


	public String createExternalDocumentURL(DocumentLink link) {
        return createExternalDocumentURL( getClientId(), link );
	}

	
	public String createExternalViewURL(String clientId, String viewName) {
		SystemConfig systemConfig = (SystemConfig) getContainer().getComponentInstanceOfType( SystemConfig.class );
		return systemConfig.getApplicationURL() + "?client="
				+ ( J.isEmpty( clientId ) ? "0" : clientId ) + "&view=" + HtmlUtils.fixSpecialCharsInUrl(viewName);
	}


	/**
	 * Returns the system configuration from the container.
	 *  
	 * @return the system configuration
	 */
	public SystemConfig getSystemConfig() {
		return (SystemConfig) getContainer().getComponentInstanceOfType( SystemConfig.class );
	}

	
	public String getApplicationURL() {
		return getSystemConfig().getApplicationURL();
	}
	

	public BsmVersion getBsmVersion() {
		// bsmVersion is static, so the first session to call this fills it for all sessions.
		if (bsmVersion == null) {
        	bsmVersion = getComponentOfType( BsmVersion.class ); 
		}
		return bsmVersion;
	}


	public String getFullApplicationTitle() {
		if (fullApplicationTitle == null) {
			// With the default "1", the title is " [core  <bsm.version>] <title>"; otherwise it is
			// application.name, the title and application.version.
			if ( System.getProperty("bsm.gui.showCoreVersionInPageTitle", "1").equals("1")) {
				fullApplicationTitle = " [core " + " " + System.getProperty("bsm.version") + "] " + getApplicationTitle();
			}
			else {
				fullApplicationTitle = System.getProperty("application.name") + " " + getApplicationTitle() + " " + System.getProperty("application.version");
			}
		}
		return fullApplicationTitle;
	}


	public ValueList getCollection( RegisteredCollection registeredCollection ) {		
		CollectionManager collectionManager = getCollectionManager();
		// An unregistered collection name yields null instead of an empty list.
		if ( collectionManager.has( registeredCollection.getCollectionName() ) )
			return collectionManager.get( registeredCollection.getCollectionName() );
		else
			return null;
	}


	public LoginStatus getLoginStatus() {
		return loginStatus;
	}


	public void setLoginStatus(LoginStatus loginStatus) {
		this.loginStatus = loginStatus;
	}
	
	
	public DocumentTemplate getCollectionTemplate() {
		if ( collectionTemplate == null ) {
			// If the default datastore has no Collection template, CollectionDocument builds a
			// standard one. The result is cached either way.
			collectionTemplate = getTemplate( getDefaultDatastore(), "Collection" );
			// no template in the default datastore: create a standard one
			if ( collectionTemplate == null ) {
				collectionTemplate = CollectionDocument.createTemplate( this );
			}
		}
		return collectionTemplate;
	}
	

	// ---------------------------------------------------------
	// Time
	// ---------------------------------------------------------

	public DateTime now() {
		return getLocalTime().now();
	}
	
	
	public DateTime today() {
		return getLocalTime().today();
	}


	@Override
	public String formatInDefaultCurrency(double value) {
		// The number format follows the session locale.
		return formatInDefaultCurrency(value, NumberFormat.getNumberInstance(getLocale()));
	}


	@Override
	public String formatInDefaultCurrency(double value, NumberFormat userNumberFormat) {
		MoneyExchange moneyExchange = getComponentOfType(MoneyExchange.class);
		return moneyExchange.format(value, moneyExchange.getDefaultCurrency(), userNumberFormat);
	}


	public ConditionManager getConditionManager() {
		return Server.getServer().getConditionManager();
	}


	// ---------------------------------------------------------
	// ClientAccess
	// ---------------------------------------------------------

	@Override
	public String getClientId() {
		// clientId starts as "0", so this fallback applies only after setUser has set it to null.
		if ( clientId == null )
			clientId = getClientAccess().getClientId();
		
		return clientId;
	}


	public ClientAccess getClientAccess() {
		// Null access objects are replaced by the standard client before one of them is chosen.
		if ( multipleClientAccess == null )
			multipleClientAccess =  StandardClient.STANDARD_CLIENT;
		
		if ( singleClientAccess == null )
			singleClientAccess =  StandardClient.STANDARD_CLIENT;
		
		// multipleClients chooses the multi-client access with the user's mask; otherwise the
		// single login client is used.
		if ( multipleClients )
			return multipleClientAccess;
		else
			return singleClientAccess;
	}

	

	/**
	 * Actions are kept in the order addAutoStartAction appended them.
	 */
	private List<com.cyteto.v20.action.Action> autoStartActions = new ArrayList<com.cyteto.v20.action.Action>();

	private Locale locale;

	private String userDisplayName;

	private Clients clients;
	
	public boolean getMultipleClients() {
		return multipleClients;
	}
	
	
	/**
	 * This flag only switches which ClientAccess getClientAccess returns.
	 */
	public void setMultipleClients( boolean multipleClients ) {
		this.multipleClients = multipleClients;
	}
	
	
	private boolean multipleClients;


	public void showView( View view ) {
		showView( view, false );
	}


	public void logout()
	{
		BsmLogger.logger.fatal( "Logout not supported in '" + getClass() + "'" );
	}


	/**
	 * Detects if a certain feature exists, either as server feature, as
	 * available "Feature" document or as active old style feature definition
	 * in the "Clients" datastore.
	 *
	 * @param featureName a feature
	 *
	 * @return true if feature exists, false otherwise
	 */
	public boolean hasFeature( String featureName  ) {
		// Server features are checked first and are not cached in the session.
		if ( Server.getServer().hasServerFeature( featureName ) )
			return true;
		
		else {
			// The set is built once per session from the Clients datastore. Later calls only test
			// membership.
			if ( features == null ) {
				features = new HashSet<>();
				// Feature documents count only when their Available field is true; their Name is
				// added.
				CollectionDocument featureDocuments = perform( Query.create( false, "Feature" ), "Clients" );
				for ( Document featureDocument : featureDocuments ) {
					if ( featureDocument.get( "Available" ).booleanValue() )
						features.add( featureDocument.stringValue( "Name" ) );
				}
				// The untyped query runs without access control, and every returned document that
				// is an active old-style definition adds its type name.
				Query query = new Query();
				query.setAccessControl( false );
				featureDocuments = perform( query, "Clients" );
				for ( Document document : featureDocuments ) {
					if ( isActiveOldStyleFeatureDefinition( document ) )
						features.add( document.getType() );
				}
			}
	
			return features.contains( featureName );
		}
	}


	/**
	 * These types are never counted as old-style feature definitions.
	 */
	private static Set<String> featureExcludes = new HashSet<>();
	static {
		featureExcludes.add( "Datastore" );
		featureExcludes.add( "JDBC" );
		featureExcludes.add( "System" );
		featureExcludes.add( "Visual" );
		featureExcludes.add( "TimeTracker" );
		featureExcludes.add( "PrintingSettings" );
		featureExcludes.add( "Projectile" );
		featureExcludes.add( "ClientManagerConfig" );
		featureExcludes.add( "Releases" );
	}

	
	public static boolean isActiveOldStyleFeatureDefinition( Document document ) {
		// The value of the first key field must equal "Default", UseFeature must be missing or
		// true, and the type must not be excluded. For example a "Mail" document keyed "Default"
		// without UseFeature counts, while "System" never does.
		int keyIndex = (int) document.getKeyIndexes().get( 0 );
		String key = document.stringValue( keyIndex );
		// A missing UseFeature field counts as enabled.
		if ( StringUtils.equal( "Default", key, true, true, false )
				&& ( !document.has( "UseFeature" ) || document.booleanValue( "UseFeature" ) )
				&& !featureExcludes.contains( document.getType() ) )
			return true;
		else
			return false;
	}
	
	
	/**
	 * This returns the live list, so callers see later additions and can change it.
	 */
	public List<com.cyteto.v20.action.Action> getAutoStartActions() {
		return autoStartActions;
	}


	public void addAutoStartAction( com.cyteto.v20.action.Action action ) {
		autoStartActions.add( action );
	}


	/**
	 * These methods delegate to the ClientAccess chosen by getClientAccess.
	 */
	public boolean hasAccessTo( String name ) {
		return getClientAccess().hasAccessTo( name );
	}


	public String getAccessMask() {
		return getClientAccess().getAccessMask();
	}


	public boolean isAllClients() {
		return getClientAccess().isAllClients();
	}


	public boolean isMultiClient() {
		return getClientAccess().isMultiClient();
	}


	public boolean isStandardClient() {
		return getClientAccess().isStandardClient();
	}


	public boolean equalClientAccess( ClientAccess other ) {
		return getClientAccess().equalClientAccess( other );
	}

   
	/**
	 * The method fills a list with 1,000,001 strings and then as many Values, logging every
	 * 10,000, and waits for a console key after each phase.
	 */
	public void testSoftSearchResult( boolean softReferences ) throws IOException, ApplicationException {
		int size = 1000000;
		List<Object> list = new ArrayList<Object>();
		// First test strings
		for ( int i = 0 ; i <= size ; i++ ) {
			list.add( "" + i );
			if ( i % 10000 == 0 )
				log( "i=" + i );
		}
				
		// System.in.read blocks the calling thread until the console gives input.
		System.out.println( "Press any key in console to continue ..." );
		System.in.read();

		list = new ArrayList<Object>();
		// Then test values
		for ( int i = 0 ; i <= size ; i++ ) {
			list.add( new Value( "" + i ) );
			if ( i % 10000 == 0 )
				log( "i=" + i );
		}
				
		System.out.println( "Press any key in console to continue ..." );
		System.in.read();
	}


	/**
	 * Returns the icon name of the given link.
	 * 
	 * @param documentLink
	 * @return the icon name or null if no icon is found
	 */
	public String getIcon( DocumentLink documentLink ) {
		// DocumentUtils resolves the icon for this session; null means none was found.
		return DocumentUtils.getIcon( this, documentLink );
	}



	/**
	 * This serves the DocumentResolver interface with the link's own access-control setting.
	 */
	@Override
	public Document resolveDocument( DocumentLink link ) throws DataNotFoundException, AccessException {
		return getDocument( link );
	}



	public void showLicenses() {
		showMessage( getAccessManager().showLicenses( this ) );
	}



	/**
	 * The flag from OPTI applies only while a transaction is active.
	 */
	public boolean getOpti() {
		return opti && transaction != null;
	}



	public void setOpti(boolean opti) {
		this.opti = opti;
	}



	public ApplicationQueryCache getQueryCache() {
		// The cache uses the server query manager and lives as long as the session.
		if ( queryCache == null )
			queryCache = new StandardApplicationQueryCache( this, getQueryManager() );
		
		return queryCache;
	}



	public ActionListenerManager getActionListenerManager() {
		if ( actionListenerManager == null )
			actionListenerManager = getComponentOfType( ActionListenerManager.class );
		return actionListenerManager;
	}



	/**
	 * The base session has no GUI; this affects component start and transaction naming.
	 */
	public boolean hasGui() {
		return false;
	}



	@Override
	public Locale getLocale() {
		// The locale is computed once and cached until setUser clears it. The order is the user's
		// locale string, then the language name, then the JVM default.
		if ( locale == null ) {
			if ( J.notNull( user ) && J.notEmpty( user.getLocale() ) ) {
				// The string is split on "_": "de" gives Locale("de") and "de_CH" gives
				// Locale("de", "CH"). Four or more parts leave it unset, so the language name
				// decides.
				String[] args = user.getLocale().split( "_" );
				switch( args.length ) {
					case 1: locale = new Locale( args[0] ); break;
					case 2: locale = new Locale( args[0], args[1] ); break;
					case 3: locale = new Locale( args[0], args[1], args[2] ); break;
					default:
				}
			}
			// A language name without a mapping in getLanguageLocale falls through to the JVM
			// default.
			if ( locale == null )
				locale = getLanguageLocale( language );
			if ( locale == null )
				locale = Locale.getDefault();
		}
		return locale;
	}



	/**
	 * Only the German, English, French, Portuguese and Portuguese/Brazil names are mapped; any
	 * other name returns null.
	 */
	public static Locale getLanguageLocale( String language ) {
		if ( StringUtils.equal( language, "German", true, true, true ) )
			return Locale.GERMAN;
		else
		if ( StringUtils.equal( language, "English", true, true, true ) )
			return Locale.ENGLISH;
		else
		if ( StringUtils.equal( language, "French", true, true, true ) )
			return Locale.FRENCH;
		else
		if ( StringUtils.equal( language, "Portuguese", true, true, true ) ) {
			// Portuguese returns the first available locale with language "pt" and no country, or
			// null if the JVM has none.
			for ( Locale loc : Locale.getAvailableLocales() ) {
				if ( loc.getLanguage().equals( "pt" ) && loc.getCountry().equals( "" ) )
					return loc;
			}
		}
		else
		if ( StringUtils.equal( language, "Portuguese/Brazil", true, true, true ) )
			for ( Locale loc : Locale.getAvailableLocales() ) {
				if ( loc.getLanguage().equals( "pt" ) && loc.getCountry().equals( "BR" ) )
					return loc;
			}
		return null;
	}



	public String getLanguageShort() {
		// An unmapped language gives "de"; for example "French" gives "fr".
		Locale locale = getLanguageLocale( language );
		return locale != null ? locale.toString() : Locale.GERMAN.toString();
	}

	
	public String getIcon( String datastoreName, String documentType ) {
		// A template's icon wins. Otherwise the default query of that name in the current
		// datastore may name a type whose template has an icon.
		DocumentTemplate template = getTemplate( datastoreName, documentType );
		if ( template != null )
			return template.getIcon();
		else {
			// Try to get icon from default query
			StrictMap<String, Query> defaultQueries = getQueryManager().getDefaultQueriesFor( getClientId(), getCurrentDatastoreName() );
			// The default queries come from the current datastore, even when datastoreName names
			// another one.
			if ( defaultQueries != null ) {
				Query query = defaultQueries.get( documentType );
				if ( query != null && query.getType() != null ) {
					template = getTemplate( datastoreName, query.getType() );
					if ( template != null )
						return template.getIcon();
				}
			}
		}
		return null;
	}



	public String getUserDisplayName( boolean parse2HTML ) {
		// The display name comes from the directory service's DisplayName property, falls back to
		// the user name, and is cached.
		if ( userDisplayName == null ) {
			DirectoryService directoryService = getComponentOfType( DirectoryService.class );
			Object userEntity = directoryService.remapUser( user );
			userDisplayName = directoryService.getProperty( user.getClientId(), userEntity, "DisplayName" );
			if ( userDisplayName == null )
				userDisplayName = user.getName();
		}
		// With parse2HTML, EncodingManager converts the value and the cached field is replaced by
		// the result.
		if ( parse2HTML )
			userDisplayName = EncodingManager.getInstance().unicode2browser( userDisplayName );
		return userDisplayName;
	}



	public boolean gui4() {
		// Every level other than THREE counts as gui4, including FIVE.
		return guiLevel != GuiLevel.THREE;
	}


	public boolean gui5() {
		return guiLevel == GuiLevel.FIVE;
	}

	
	public GuiLevel getGuiLevel() {
		return guiLevel;
	}



	public ClientData getClient() {
		if ( clients == null )
			clients = getComponentOfType( Clients.class );
		// The Clients component is cached, but each call looks up the client for the current
		// client id.
		return clients.get( getClientId() );
	}

	
	private boolean autoNumbersActive = true;



	public boolean getAutoNumbersActive() {
		return autoNumbersActive;
	}



	public void setAutoNumbersActive( boolean autoNumbersActive ) {
		this.autoNumbersActive = autoNumbersActive;
	}
	
	// ===============================================================================
	// Common functions
	// ===============================================================================


    /**
     * Shows the given view.
     *
     * @param view the view to show
     */
    public abstract void showView(View view, boolean newTab);
    

	public void show(Message message)
	{
		// The view is shown as a normal view, not through showDialog.
		show( createMessageView(message) );
	}


	/**
	 * Creates a message view for any standard text block in the system. 
	 */
	public View createMessageView(Message message)
	{
		// Unlike the String version, the OK button always uses the ref-based close script and no
		// newline conversion takes place.
		View view = new View(this, new UidRef());

		Gui5Ref ref = View.createUidRef();
		view.setRef( ref );
		view.setComponentSpacing( 10 );
		view.setName("Message");
		view.setCaption(getCaption("Application", "Message"));
		view.setIcon("info");

		ViewComponent c =
			view.createViewComponent(
				(byte) 1,
				"Label_Message",
				1,
				0,
				4,
				1);
		((LabelComponent) c).setFontSize(2);
		((LabelComponent) c).setCaption(message.getMessage().toString(this));
		c =
			view.createViewComponent(
				(byte) 2,
				"Button_OK",
				1,
				1,
				4,
				1);
		((ButtonComponent) c).setOnAction("application.close( \"" + ref + "\" );");
		((LabelComponent) c).setCaption("OK");
		return view;
	}

	
	public void ajaxReply(LocalizeableObject message)
	{
		ajaxReply(message, Severity.Info);
	}
	
	
	public void ajaxReply(LocalizeableObject message, Severity severity)
	{
		ajaxReply(ReloadInfo.NoReload, message, severity);
	}
	

	
	public void ajaxReply(ReloadInfo reloadInfo, LocalizeableObject message, Severity severity)
	{
		// The reply is stored on the current transaction, which is created if needed, and carries
		// the reload info and severity.
		setActionReply( new ActionReply( reloadInfo, message.toString( this ), severity ) );
	}



	public String tooltip(String tooltip) {
		return Loc.toolip( tooltip ).toString( this );
	}



	public String system(String messsage) {
		return Loc.system( messsage ).toString( this );
	}



	public String error(String messsage) {
		return Loc.error( messsage ).toString( this );
	}



	public String name(String name) {
		return Loc.name( name ).toString( this );
	}



	public String getMeminfoString() {
		return MemoryUtils.getMeminfoString();
	}


	// ------------------------------------------------------------------------------------------------
	// Profiling Support
	// ------------------------------------------------------------------------------------------------

	public boolean transactionProfiling = Value.toBoolean( System.getProperty("bsm.develop.profiling", "0") );
	/**
	 * Both profiling flags are read from system properties when the session is constructed,
	 * default off, and can be changed later because they are public.
	 */
	public boolean transactionProfilingDetail = Value.toBoolean( System.getProperty("bsm.develop.profiling.detail", "0") );
	/**
	 * startTransaction sets this only when profiling is on, and endTransaction clears it, so it is
	 * non-null only inside a profiled transaction.
	 */
	private LiveProfiler liveProfiler;
	/**
	 * This holds up to ten recent profiler reports, newest first; getProfilerStatus fills it.
	 */
	private LinkedList<String> profilingHistory;
	private Boolean lazyClientEvaluation;

	public void bubble(String message) {
		bubble( Severity.Info, message );
	}

	public void bubble(LocalizeableObject message) {
		bubble( Severity.Info, message );
	}

	public void bubble(Severity severity, String message) {
		// Bubbles go to the current view with a long display time.
		getCurrentView().show( new Message( severity, message, DisplayDuration.LONG ) );
	}

	public void bubble(Severity severity, LocalizeableObject message) {
		getCurrentView().show( new Message( severity, message, DisplayDuration.LONG ) );
	}

	
	public Application forkBackground() {
		// The background session is a new UserApplication for the same effective user.
		return new UserApplication( user );
	}
	
	
	public static int getSupportBackgroundTasks() {
		// These read system properties on each call; the defaults are 0, 1 and 5000.
		return Value.toInt( System.getProperty( "bsm.supportBackgroundTasks", "0" ) );
	}


	public static int getBackgroundPriority() {
		String value = System.getProperty( "bsm.backgroundPriority", "1" );
		return Value.toInt( value );
	}


	public long getBackgroundAfterMillis() {
		// Value.toLong parses the property, whose default is "5000".
		String value = System.getProperty( "bsm.backgroundAfterMillis", "5000" );
		return Value.toLong( value );
	}


	public String getTheme() {
		// The theme is read from the user preferences once and then cached; "gray" is the default.
		if ( theme == null ) {
			UserPreferences userPreferences = getComponentOfType( UserPreferences.class );

			Value value = userPreferences.get( THEME_PREFERENCE );

			if ( value != null )
				theme = value.stringValue();

			// A stored preference with no string value also falls back to "gray".
			if ( theme == null )
				theme = "gray";
		}
		return theme;
	}


	public void changeTheme( String theme ) {
		// The preference is written only when the new theme differs from the cached one; a null
		// theme is never written.
		if ( theme != null && !StringUtils.equal( theme, this.theme, true, true, true ) ) {
			UserPreferences userPreferences = getComponentOfType( UserPreferences.class );
			userPreferences.set( THEME_PREFERENCE, new Value( theme ) );
		}
		// The new theme is applied to the visual configuration; views that are already open keep
		// the old theme.
		this.theme = theme;
		VisualConfig visualConfig = VisualConfig.getInstance( this );
		visualConfig.applyTheme( theme );
		showMessage( Loc.system( "New views will be shown in the changed theme, open ones are not affected" ) );
	}




	public boolean exists( DocumentLink documentLink ) {
		// This uses the session's client id field directly; an unknown datastore gives false.
		Datastore datastore = getDatastore( documentLink.getDatastore() );
		if ( datastore != null )
			return datastore.exists( clientId, documentLink );
		else
			return false;
	}

	
	
	public int profilerEnter( ProfilePoint profilePoint, int customIndex ) {
		return profilerEnter( profilePoint, customIndex, null );
	}


	@Override
	public int profilerEnter( ProfilePoint profilePoint, int customIndex, Object extra ) {
		// Without a live profiler this returns -1. The returned level is the value to pass to
		// profilerLeave.
		int result = -1;
			if ( liveProfiler != null )
				result = liveProfiler.enter( profilePoint, customIndex, extra );
		return result;
	}


	@Override
	public void profilerLeave( int level ) {
			// Outside a profiled transaction this does nothing.
			if ( liveProfiler != null )
				liveProfiler.leave( level );
	}


	public boolean isProfiling() {
		return liveProfiler != null;
	}


	public String getProfilerStatus( String header, boolean leaveAll, boolean html ) {
			// Each report is also pushed into the history, which keeps ten entries and drops the
			// oldest.
			if ( liveProfiler != null ) {
				String status = liveProfiler.getStatus( header, leaveAll, html );
				if ( profilingHistory == null )
					profilingHistory = new LinkedList<String>();
				// New reports go to the front and the list is then cut back to ten entries.
				profilingHistory.addFirst( status + "\n" );
				while( profilingHistory.size() > 10 )
					profilingHistory.removeLast();
				return status;
			}
		return "";
	}


	public String getProfilerHistory() {
		// This calls currentTransaction, which may create a transaction, and the running status it
		// collects is added to the history too.
		String history = getProfilerStatus( "Running: " + currentTransaction().getName(), false, false );
		history += "\n" + ( profilingHistory == null ? "" : profilingHistory.toString() );
		return history;
	}


	public Marker createMarker( String name ) {
		// Outside profiling, the shared Marker.Dummy is returned, so callers need no null check.
		if ( liveProfiler != null )
			return liveProfiler.createMarker( name );
		else
			return Marker.Dummy;
	}



	public CollectionDocument perform( DocumentFinder query) {
		// Like perform(Query), the result is attached to the default datastore.
		CollectionDocument result = query.perform( this );
		result.setDatastore( getDefaultDatastore() );
		return result;
	}


	public CollectionDocument performQuery( DocumentFinder query ) {
		return perform( query );
	}



	public boolean getLazyQueryEvaluation() {
		// The property is read once per session and then cached.
		if ( lazyClientEvaluation == null )
			lazyClientEvaluation = Value.toBoolean( System.getProperty("bsm.sql.lazyClientEvaluation", "false") );
		return lazyClientEvaluation;
	}



	public void fireViewEvent( ViewEvent viewEvent, View view ) throws Exception {
		// The view property named after the enum constant holds the action; a missing or null
		// value means nothing runs.
		Value action = view.getProperty( viewEvent.name() );
		if ( J.notNull( action ) )
			performViewAction( view, action.stringValue() );
	}



	public SimpleApplicationCollection getAvailableDocumentTypesForSearch() {
		ApplicationConfig applicationConfig = getComponentOfType( ApplicationConfig.class );
		CurrentTemplates availableDocumentTypesSearch;
		try {
			// The class name comes from ApplicationConfig and is instantiated through the
			// container. A missing class becomes a RuntimeException.
			availableDocumentTypesSearch = (CurrentTemplates) getComponentOfName( applicationConfig.getAvailableDocumentTypesSearch() );
		} catch ( ClassNotFoundException ex ) {
			throw new RuntimeException( "Error loading available document types collection", ex );
		}
		// checkForUpdate runs on every call before the collection is returned.
		availableDocumentTypesSearch.checkForUpdate();
		return availableDocumentTypesSearch;
	}



	// ------------------------------------------------------------------------------
	// Gui operations
	// ------------------------------------------------------------------------------

	public void showDialog( View view ) {
		// The view's ref is set to "Dialog" before showing, so close("Dialog") finds it.
		view.setRef( new Gui5Ref( "Dialog" ) );
		showView( view );
	}


	public void close( String ref )
	{
		close( new Gui5Ref( ref ) );
	}
	
	
	public void close( Gui5Ref ref )
	{
		// Every open view whose ref equals the given one is closed; a null ref closes nothing.
		if ( J.notNull( ref ) )
			for ( View view : getViews() )
				if ( J.equal( ref, view.getRef() ) )
					close( view );
	}



	public void setActionReply( ActionReply actionReply ) {
		// The reply goes on the current transaction, which is created if none is open.
		currentTransaction().setActionReply( actionReply );
	}


	public List<?> asList( Object[] array ) {
		return Arrays.asList( array );
	}



	/**
	 * The method measures the time and memory needed to copy one empty Document 100,000 times. The
	 * copies stay in the session data under "mem<millis>", so they remain reachable for the second
	 * reading.
	 */
	public void test() {
		Application application = this;

		Document document = new Document( application );

		List views = new ArrayList();

		// Putting the list into data keeps all copies alive until the session drops them.
		application.putData( "mem" + System.currentTimeMillis(), views );

		System.gc();
		System.gc();
		System.gc();
		System.gc();
		System.gc();
		
		System.out.println( "Memory at begin=" + MemoryUtils.getMeminfoString() );

		final long t0 = System.currentTimeMillis();
		// Each iteration uses the Document copy constructor on the same empty document.
		for ( int i = 0 ; i < 100000 ; i++ ) {
			views.add( new Document( document ) );
		}
		System.out.println( "Time: " + ( System.currentTimeMillis() - t0 ) );
		
		System.gc();
		System.gc();
		System.gc();
		System.gc();
		System.gc();

		System.out.println( "Memory at end=" + MemoryUtils.getMeminfoString() );
	}



	public CollectionDocument performIdqlNoGui( String idql, Document context ) throws ParseException {
		return QueryManager.performIdqlNoGui( this, idql, context );
	}


	// ------------------------------------------------------------------------------
	// Login management
	// ------------------------------------------------------------------------------
	
	private static enum GuiMode {
		/**
		 * setMobile stores one of these modes; isMobile and isMobileWithoutLicense read it.
		 */
		DESKTOP,
		MOBILE,
		MOBILE_WITHOUT_LICENSE
	}


	/**
	 * Every session starts in desktop mode.
	 */
	private GuiMode guiMode = GuiMode.DESKTOP;


	public boolean isMobile() {
		return guiMode == GuiMode.MOBILE;
	}

	
	public boolean isMobileWithoutLicense() {
		return guiMode == GuiMode.MOBILE_WITHOUT_LICENSE;
	}

	
	public void setMobile( boolean mobile ) {
		// A mobile request becomes MOBILE only with a cockpit license; otherwise it becomes
		// MOBILE_WITHOUT_LICENSE.
		if ( mobile ) {
			if ( CockpitModule.hasLicense() )
				guiMode = GuiMode.MOBILE;
			else
				guiMode = GuiMode.MOBILE_WITHOUT_LICENSE;
		}
		else
			guiMode = GuiMode.DESKTOP;
	}



	private UserAdapter userAdapter;

	class InitialShowRequest {
		String clientId;
		DocumentLink link;
	}
	
	/**
	 * This holds the remapped application user link, so getApplicationUser asks the directory
	 * service only once; login and setUser reset it.
	 */
	class UserAdapter {
		DocumentLink applicationUser;
	}



	public DocumentLink getApplicationUser() {
		if ( userAdapter == null ) {
			// The adapter is created even when remapping returns nothing, so a null link is cached
			// as well.
			userAdapter = new UserAdapter();
			DirectoryService directoryService = getComponentOfType( DirectoryService.class );
			Document employeeDoc = directoryService.remapUser( getUser() );
			if ( employeeDoc != null )
				userAdapter.applicationUser = employeeDoc.createDocumentLink();
		}
		return userAdapter.applicationUser;
	}



	public String getLoggingName() {
		return name;
	}



	public AutoNumbers getAutoNumbers() {
		return getComponentOfType( AutoNumbers.class );
	}



	public DocumentPoolConfig getDocumentPoolConfig() {
		return getComponentOfType( DocumentPoolConfig.class );
	}



	public DatastoreEventManager getDatastoreEventManger() {
		return DatastoreEventManager.getInstance();
	}



	private com.cyteto.v20.cache.DocumentPool documentPool;


	public com.cyteto.v20.cache.DocumentPool getDocumentPool() {
		// The pool is a process-wide singleton; the field only saves repeated getInstance calls.
		if ( documentPool == null )
			documentPool = com.cyteto.v20.cache.DocumentPool.getInstance();
		return documentPool;
	}



	public Datastore getSettingsDatastore() {
		return getDatastore( "Settings" );
	}



	public abstract void replace( View oldView, View newView );



	/**
	 * This is the per-session id handed out in the constructor.
	 */
	public long getId() {
		return id;
	}



	public String getUserImageURL() {
		return ProfileUtils.getUserProfileImageURL( getUserId() );
	}


	/**
	 * @return true when TOTP has be checked once for the session.
	 */
	public boolean isTotpChecked() {
		return totpChecked;
	}


	public void setTotpChecked() {
		this.totpChecked = true;
	}



	public String getSessionName() {
		return name;
	}


	public void reloadConfiguration() {
		// Every exception from the reload action is swallowed, so callers never see a failure.
		try {
			performAction( "bshclass:Action_ReloadConfigs.java" );
		}
		catch ( Exception ex ) {
			// Ignore
		}
	}



	public String getHelpURL( Document document, boolean addGui5Ref ) {
		return getHelpURL( document == null ? null : document.getProperty( "Documentation" ), addGui5Ref, null );
	}



	public String getHelpURL( Document document, boolean addGui5Ref, String wikiBaseURL ) {
		return getHelpURL( document == null ? null : document.getProperty( "Documentation" ), addGui5Ref, wikiBaseURL );
	}



	public String getHelpURL( DocumentTemplate template, boolean addGui5Ref, String wikiBaseURL ) {
		return getHelpURL( template == null ? null : template.getProperty( "Documentation" ), addGui5Ref, wikiBaseURL );
	}



	public String getHelpURL( Value documentationProperty, boolean addGui5Ref, String wikiBaseURL ) {
		// A missing Documentation property gives "index.html".
		String helpDocument = !J.isNull( documentationProperty ) ? documentationProperty.stringValue() : "index.html";
		// With no base given, the DokuWiki URL from the default system configuration is used.
		String wikiUrl = J.isNull( wikiBaseURL ) ? null : wikiBaseURL;
		if ( wikiUrl == null ) {
            SystemConfig config = DefaultSystemConfig.getInstance();
			wikiUrl = config.getDokuwikiURL();
		}
		String url;
		// With a wiki URL the page id is "<lang:><gui5:>handbuch:kapitel_2:<page>". For example,
		// if the language map gives "en" in gui5 and "index.html" has no help-map entry, the id is
		// "en:gui5:handbuch:kapitel_2:index.html".
		if ( J.notEmpty( wikiUrl ) ) {
			String gui5 = gui5() ? "gui5:" : "";
			String lang = (String) WindowTag.getLanguageMap().getOrDefault( getLanguage(), "");
			if ( !lang.isEmpty() )
				lang = lang + ":";
			// The help map can rename the document; unmapped names are used as they are.
			url = wikiUrl + "/doku.php?id=" + lang + gui5 + "handbuch:kapitel_2:" + J.onNull( (String) WindowTag.getHelpMap().get( helpDocument ), helpDocument );
		}
		else {
			url = "/" + getSystemProperty( "DocAlias" ).stringValue() + "/" + helpDocument;
		}
		if ( addGui5Ref )
			url = helpDocument + "|" + url;
		return url;
	}




}
