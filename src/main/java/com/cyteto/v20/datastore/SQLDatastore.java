/*
 * Stores and retrieves documents in relational tables over JDBC. Each document operation becomes
 * SQL built by SqlMaker and run through a short-lived Recordset. Queries, loads, finds and
 * existence checks read main-table rows with readRecord, then fill collection fields from a
 * separate collection table, either per document or in one bulk statement. Inserts and updates
 * write the main row first and then rewrite the collection rows. Schema upkeep (tables, columns,
 * caption columns, xref tables, indexes and constraints) is driven from the document templates by
 * checkTables and checkTable. The constructor must set the dialect and SQL helper before the
 * statement censor and SqlMaker are built, and every later call shares these objects.
 */
package com.cyteto.v20.datastore;

import com.cyteto.v20.BSM;
import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.LoadedDocument;
import com.cyteto.v20.access.model.IndividualAccessRights;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.EmergencyFlags;
import com.cyteto.v20.application.LocalTime;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.components.ConfigDatastore;
import com.cyteto.v20.application.management.UsageLog;
import com.cyteto.v20.cache.DocumentPool;
import com.cyteto.v20.cache.DocumentPoolConfig;
import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.crypt.EncryptionManager;
import com.cyteto.v20.datastore.event.DatastoreEventManager;
import com.cyteto.v20.datastore.impl.FindIteratorAdapter;
import com.cyteto.v20.datastore.impl.FindRowImpl;
import com.cyteto.v20.datastore.sql.CollectionData;
import com.cyteto.v20.datastore.sql.CollectionDiff;
import com.cyteto.v20.datastore.sql.CollectionEntry;
import com.cyteto.v20.datastore.sql.DocumentCollectionData;
import com.cyteto.v20.datastore.sql.EarlyLoadField;
import com.cyteto.v20.datastore.sql.EarlyLoadTemplate;
import com.cyteto.v20.datastore.sql.FastCollectionUpdateConfig;
import com.cyteto.v20.datastore.sql.MapCollectionData;
import com.cyteto.v20.datastore.sql.Recordset;
import com.cyteto.v20.datastore.sql.SQL;
import com.cyteto.v20.datastore.sql.SqlMaker;
import com.cyteto.v20.datastore.sql.SqlUtils;
import com.cyteto.v20.datastore.sql.StatementCensor;
import com.cyteto.v20.datastore.sql.dialects.Dialect;
import com.cyteto.v20.datastore.sql.dialects.DialectContainer;
import com.cyteto.v20.datastore.util.SortedTemplates;
import com.cyteto.v20.datastore.util.UnicodeColumns;
import com.cyteto.v20.datastore.views.CompoundSpecFactory;
import com.cyteto.v20.datastore.views.DataViewServiceImpl;
import com.cyteto.v20.document.ChangeState;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.ExtendedDocumentLink;
import com.cyteto.v20.document.MalformedDocumentLinkException;
import com.cyteto.v20.document.PrimaryKeyFormat;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.link.DocumentLinkFormat;
import com.cyteto.v20.document.link.DocumentLinkFormatPool;
import com.cyteto.v20.document.link.SimpleKeyDocumentLinkFormat;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.TemplateResolver;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;
import com.cyteto.v20.document.util.DocumentUtils;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.locale.encoding.EncodingManager;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.multiclient.Client;
import com.cyteto.v20.multiclient.ClientAccess;
import com.cyteto.v20.multiclient.ClientManager;
import com.cyteto.v20.multiclient.InvalidMultiClientIdException;
import com.cyteto.v20.multiclient.MultiClientDocumentKey;
import com.cyteto.v20.multiclient.impl.AllClients;
import com.cyteto.v20.multiclient.impl.SimpleClientAccess;
import com.cyteto.v20.profiler.ProfilePoint;
import com.cyteto.v20.sql.DataSourcePool;
import com.cyteto.v20.util.SimpleCompoundKey;
import com.cyteto.v20.util.StopWatch;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.ThreadUtils;
import com.cyteto.v20.util.TimeoutException;
import com.cyteto.v20.util.collections.StrictHashMap;
import com.cyteto.v20.util.collections.StrictMap;
import com.cyteto.v20.util.thread.TransactionStoppedException;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * A datastore which persists documents in SQL tables.
 */
public class SQLDatastore extends AbstractDatastore {

    private static final long serialVersionUID = 1L;
    
    /**
     * Query special property giving the row limit per template. Values below -1 are treated as -1,
     * which means no limit.
     */
    public static final String MAX_RESULT_SIZE = "MaxResultSize";
    /**
     * Query or link special property. When true, documents are created fully instead of
     * early-loaded, and their collections are read as well. When false, early load is requested.
     */
    public static final String LOAD_ALL = "SQL_LoadAll";
    /**
     * Prefix of query special properties that name fields to early-load. earlyLoad() appends "_0",
     * "_1" and so on, and queryImpl accepts any property name that starts with this prefix.
     */
    public static final String FIELD_REQUIRED = "SQL_FieldRequired";

    private static Logger logger = Logger.getLogger( "bsm.datastore.sql" );

    /**
     * Access-rights columns. checkTable fills NULLs in both of them, and when the new column is
     * first added it copies the old column's contents over with accessOld2New.
     */
    private static final String ACCESS_COLUMN = "sysAccess";
    private static final String ACCESS_COLUMN_OLD = "sysAccessRights";
    /**
     * Marker column on MySQL. Its absence tells checkTable that timestamp columns still need
     * converting, and adding it afterwards keeps that conversion from running twice.
     */
    private static final String NO_TIMSTAMP_COLUMN = "sysNoTs";

    /**
     * Server property that, when present, decides useUpdateHints; without it, hints stay on.
     */
    private static final String USE_UPDATE_HINTS_PROPERTYNAME = "bsm.datastore.sql.useUpdateHints";
    
    /**
     * Client id column, added to main tables and to the collection table when the system runs in
     * multi-client mode.
     */
    private static final String CLIENT_COLUMN = "sysClientId";
    private static final boolean SINGLE_CLIENT = false;

    /**
     * When set, tables carry system columns (access rights, client id, creation and change
     * stamps). readRecord then expects the access and client values ahead of the field columns,
     * and collections are saved and deleted together with their document.
     */
    private boolean fullFeatured;
    /**
     * Rewrites statements for the dialect. The first constructor shares one instance per dialect
     * through the application's data store; the second builds a private one.
     */
    private StatementCensor statementCensor;
	/**
	 * Passed to autoFill for tables that checkTables has just created.
	 */
	private String autoFillDatastore;
	/**
	 * Datastore name set on owner links when reading collection rows. setExternalDatastoreName
	 * never stores this datastore's own name here.
	 */
	private String externalDatastoreName;
	/**
	 * Enables the rewrite pass in checkDocumentLinks; without it, documentLinksOK only reports
	 * old-style links.
	 */
	private boolean needDocumentLinkCheck = false;
	private transient DocumentLinkFormatPool documentLinkFormatPool;
	private Dialect dialect;
	/**
	 * Cleared through the server property. When false, updateImpl discards the caller's update
	 * hints before building the statement.
	 */
	private boolean useUpdateHints = true;
    private SqlMaker sqlMaker;
    private JdbcConfigurationContainer jdbcConfigurations;
    private transient DataSource dataSource;
    private JDBC jdbc;
    private SQL sql;
    /**
     * Minimum number of buffered documents for loading collections in one bulk statement in
     * queryImpl. Zero or a negative value turns bulk loading off.
     */
    private int bulkLimit = 1000;
    /**
     * Global switch, read from the xref system property, for per-template collection tables.
     */
    private boolean xref = false;
    /**
     * Per-type cache of xref table existence checks, filled by getXref so each type hits the
     * database once.
     */
    private Map<String, Boolean> xrefsByType = new HashMap<String, Boolean>();
    private EncodingManager encodingManager;
	private EncryptionManager encryptionManager;
	private TemplateResolver templateResolver;
	/**
	 * Unicode flag from system properties; getUnicode also honours the configuration.
	 */
	private boolean isUnicode = false;
    /**
     * Lazily fetched from the application by getSortedTemplates.
     */
    private SortedTemplates sortedTemplates;

    @SuppressWarnings("deprecation")
	public SQLDatastore(
    		Application application,
    		DatastoreConfiguration config, 
    		JdbcConfigurationContainer jdbcConfigurations,
    		EncodingManager encodingManager,
    		DocumentPoolConfig documentPoolConfig,
    		EncryptionManager encryptionManager,
    		Translator translator,
    		TemplateResolver templateResolver
    		) throws ClassNotFoundException {
        // The base class receives a data view service bound to this datastore's name, together
        // with the shared event manager.
        super( 
        	application , 
        	new DataViewServiceImpl( application, new CompoundSpecFactory( application, config.getName() ) ),
        	config, 
        	documentPoolConfig,
        	DatastoreEventManager.getInstance(), 
        	createTranslator( application ), 
        	createLocalTime( application ) 
        	);
        this.encodingManager = encodingManager;
        this.jdbcConfigurations = jdbcConfigurations;
        this.encryptionManager = encryptionManager;
        fullFeatured = config.getFullFeatured();
        // useCache is a base-class field taken over from the configuration.
        useCache = config.getUseCache();
        this.autoFillDatastore = config.getAutoFillDatastore();
        this.templateResolver = templateResolver;
        xref = System.getProperty( "xref", "0" ).equals( "1" );
		// Documents buffered by a collected query reach the bulk collection path once their count
		// reaches this limit; the default is 1000.
		bulkLimit = Value.toInt( System.getProperty( "bsm.sql.loadCollectionsInBulkIfMoreThan", "1000" ) );
        // Unicode is on when either the global property or the per-datastore property
        // bsm.sql.unicode.<name> is true. getUnicode also accepts the configuration flag.
        isUnicode = 
        	Value.toBoolean( System.getProperty( "bsm.sql.unicode", "false" ) ) 
        	|| Value.toBoolean( System.getProperty( "bsm.sql.unicode." + name, "false" ) );

        // The named JDBC configuration supplies the DBMS that picks the SQL dialect, and later the
        // data source.
        String jdbcConfigurationName = config.getJDBC();
        if ( jdbcConfigurationName != null ) {
        	jdbc = jdbcConfigurations.get( jdbcConfigurationName );
        }
        SqlDialect sqlDialect = SqlDialect.forName( jdbc.getDBMS() );
        // setSqlDialect assigns both dialect and sql. The censor name and the SqlMaker below read
        // them, so this call must come first.
        setSqlDialect( sqlDialect );
        if ( Server.hasServerProperty( USE_UPDATE_HINTS_PROPERTYNAME ) ) {
        	Value useUpdateHintsValue = Server.getServerProperty( USE_UPDATE_HINTS_PROPERTYNAME );
        	useUpdateHints = useUpdateHintsValue.booleanValue();
        }
        setExternalDatastoreName( config.getExternalDatastoreName() );
        
        // One censor is kept per dialect under a key made of "SQLStatementCensor_" and the dialect
        // name, so datastores on the same dialect share it.
        String censorName = "SQLStatementCensor_" + sql.getDialect().getName();
        statementCensor = (StatementCensor) application.getData( censorName );
        if ( statementCensor == null ) {
            ConfigDatastore configDatastore = application.getComponentOfType(ConfigDatastore.class);
            statementCensor = new StatementCensor( application, sql, configDatastore );
            application.putData( censorName, statementCensor );
        }

        // The property is only applied when set, so needDocumentLinkCheck otherwise keeps its
        // default of false.
        if (System.getProperty("com.cyteto.sql.needDocumentLinkCheck") != null) {
        	needDocumentLinkCheck = Value.toBoolean(System.getProperty("com.cyteto.sql.needDocumentLinkCheck"));
        }

        // The link format pool must exist before SqlMaker, which receives it.
        this.documentLinkFormatPool = new DocumentLinkFormatPool(this, application);
        boolean tableNamesLowerCase = true;
        // Whether table names are lower case comes from the JDBC configuration; the initial true
        // is replaced here.
        tableNamesLowerCase = jdbc.getTableNamesLowerCase();
        this.sqlMaker = new SqlMaker( 
        	getMultiClientSystem(), 
        	getName(),
        	sql, 
        	dialect,
        	tableNamesLowerCase, 
        	getDefaultClient(), 
        	statementCensor, 
        	config,
        	application,
        	documentLinkFormatPool,
        	application,
        	getUnicode()
        );
        
        // Optional fail-fast check, switched on by a system property. A failing connection aborts
        // construction with a RuntimeException.
        if ( jdbc != null && Value.toBoolean( System.getProperty( "bsm.sql.testConnectionOnDatastoreCreation", "0" ) ) ) {
        	try {
				SqlUtils.testConnection( jdbc, encryptionManager );
			}
			catch (Exception ex) {
				throw new RuntimeException( ex );
			}
        }
    }

	/**
	 * Resolves the implementation for the enum value. An unknown dialect throws
	 * ClassNotFoundException instead of leaving dialect null.
	 */
	public void setSqlDialect( SqlDialect sqlDialect ) throws ClassNotFoundException {
		Dialect dialect = DialectContainer.get( sqlDialect );
		if ( dialect == null ) throw new ClassNotFoundException( "No SQL dialect implementation found for " + sqlDialect );
		setDialect( dialect );
	}
	/**
	 * sql is derived from the dialect's type, so the two always change together.
	 */
	public void setDialect( Dialect dialect ) {
		this.dialect = dialect;
		sql = SQL.getSQL( dialect.getType() );
	}

	/**
	 * Builds a datastore over a DataSource the caller supplies, so getDataSource never consults
	 * the pool. The statement censor is private to this instance and table names are treated as
	 * lower case.
	 */
	public SQLDatastore(
        Application application, 
        DatastoreConfiguration config, 
        DataSource dataSource, 
        DocumentPool documentPool,
        DatastoreEventManager datastoreEventManager, 
        Translator translator,
        LocalTime localTime,
        SqlDialect sqlDialect,
        TemplateResolver templateResolver,
        ClientAccess defaultClient
        ) throws ClassNotFoundException {
        
    	super( application, config, documentPool, datastoreEventManager, translator, localTime  );
        this.dataSource = dataSource;
        this.templateResolver = templateResolver;
        this.translator = translator;
        this.defaultClient = defaultClient;

        // Unlike the other constructor, the censor is built from the dialect alone and not shared
        // through the application.
        statementCensor = new StatementCensor( sqlDialect );
        fullFeatured = config.getFullFeatured();
        setSqlDialect( sqlDialect );

        this.documentLinkFormatPool = new DocumentLinkFormatPool( this, application );
        this.encodingManager = new EncodingManager( false );
        
        this.isUnicode = 
            Value.toBoolean( System.getProperty( "bsm.sql.unicode", "false" ) ) 
            || Value.toBoolean( System.getProperty( "bsm.sql.unicode." + name, "false" ) );
        
        sqlMaker = new SqlMaker( 
            getMultiClientSystem(), 
            getName(),
            sql, 
            dialect,
            true, 
            getDefaultClient(), 
            statementCensor, 
            config,
            translator,
            documentLinkFormatPool,
            templateResolver,
            getUnicode()
        	);
        // This constructor never assigns jdbc, so this connection test is skipped here.
        if ( jdbc != null && Value.toBoolean( System.getProperty( "bsm.sql.testConnectionOnDatastoreCreation", "0" ) ) ) {
	        try {
				SqlUtils.testConnection( jdbc, encryptionManager );
			}
			catch (Exception ex) {
				throw new RuntimeException( ex );
			}
        }
    }

    /**
     * Unicode applies if either the system-property flag or the datastore configuration asks for
     * it.
     */
    @Override
    public boolean getUnicode() {
        return isUnicode || config.getUnicode();
    }
    public void setUnicode( boolean isUnicode ) {
    	this.isUnicode = isUnicode;
    }
        
    /**
     * Resolves the DataSource lazily from the shared pool on first use and caches it. The field is
     * transient, so after deserialization it is rebuilt here from jdbc.
     */
    private DataSource getDataSource() {
		if ( dataSource == null ) {
			try {
				dataSource = getDataSourcePool().getDatasource( jdbc, encryptionManager );
			}
			catch (Exception ex) {
				throw new RuntimeException( 
						"Cannot create jdbc driver of class '" + jdbc.getDriver() + "' for datastore '" 
						+ config.getName() + "'", ex );
			}
			// A pool that returns null means no connection is configured under the JDBC name.
			if ( dataSource == null ) {
				String jdbcConfigurationName = config.getJDBC();
				throw new RuntimeException( 
					"Misconfiguration: No jdbc connection named '" 
					+ jdbcConfigurationName  + "' found for datastore '" + config.getName() + "'" 
					);
				}
			}
		return dataSource;
	}

	/**
	 * Runs the query against each persistent template of this datastore, in sorted order, whose
	 * type matches and which no data view serves. For each template it builds client, flag,
	 * deletion and field where-clauses, runs one SELECT, and hands each accepted row to the
	 * iterator. A CollectedQueryResult gets rows only after buffering, so collections can be
	 * loaded in bulk. Returns the collected CollectionDocument, or null for any other iterator.
	 */
	@Override
	public CollectionDocument queryImpl( Query query, QueryIterator iterator ) {

        // Example: MaxResultSize 1 reads one row per template, 0 reads none, and -5 becomes -1,
        // meaning unlimited.
        int maxResultSize = -1;
        if( query.getSpecialProperty( MAX_RESULT_SIZE ) != null ) {
            maxResultSize = query.getSpecialProperty( MAX_RESULT_SIZE ).intValue();
            if( maxResultSize < -1 ) {
                maxResultSize = -1;
            }
        }
                
        // One recordset is reused for every template; each pass prepares, executes and closes it.
        Recordset recordset = createRecordset();
        // When lazy evaluation is on, either application-wide or per query, no client where-clause
        // is generated and readRecord filters rows by client instead.
        boolean applicationLazyClientEvaluation = false;
        if ( application != null ) {
        	applicationLazyClientEvaluation = application.getLazyQueryEvaluation();
        }
        
        String statement = null;
        int profilerLevelQuery = -1; 
        try {
        	profilerLevelQuery = profilerEnter( ProfilePoint.SQL_QUERY, 0, query );
        	
			boolean postEvaluate;

			for ( DocumentTemplate template: getSortedTemplates().getSortedTemplates( getName() ) ) {
				
				// With time tracking deactivated, a query for that type in the Default datastore
				// fails outright, while other queries just skip that template.
				if ( BSM.deactivateTimeTracking() && J.equal( "Default", name ) && J.equal( "TimeTracking", query.getType() ) ) {
					throw new RuntimeException( "TimeTracking document is no longer available" );
				}
				if ( BSM.deactivateTimeTracking() && J.equal( "Default", name ) && J.equal( "TimeTracking", template.getType() ) ) {
					continue;
				}

				boolean earlyLoad = true;
				// Buffer used only for a CollectedQueryResult; its documents are finished after
				// the result set is closed.
				List<Document> bucket = new Vector<Document>( 100, 1000 );
				postEvaluate = false;
				// Templates backed by a compound data view spec are left to the data view service.
				if ( 
					template.isPersistent()
					&& query.typeMatch( template.getType() )
					&& 
					(
						getDataViewService() == null 
						||
						getDataViewService() != null && getDataViewService().getCompoundSpec( template.getType() ) == null
					)) {
					
					DocumentTemplate loadTemplate = template;
					// values collects bind parameters in the order the clause builders emit their
					// placeholders, and fromTables collects extra tables they join. All clause
					// builders below share both.
					List<ColumnValue> values = new ArrayList<ColumnValue>();
					Map<String, String> fromTables = new HashMap<String, String>();
                    ClientAccess clientAccess = getClientAccess( query );
                    Value property = query.getSpecialProperty( "LazyQueryEvaluation" );
                    boolean lazyClientEvaluation = ( property == null ) ? false : property.booleanValue();
					String clientWhereClause = null; 
					if ( ! applicationLazyClientEvaluation && ! lazyClientEvaluation ) {
						clientWhereClause = sqlMaker.clientWhereClause( getMultiClientSystem(), multiClientDatastore, clientAccess, template, values, query, fromTables );
					}
                    String unflaggedWhereClause = null;
                    if( ! query.getShowMarkedDocuments() ) {
                        unflaggedWhereClause = sqlMaker.unflaggedWhereClause( template, getMultiClientSystem(), multiClientDatastore, fromTables );
                    }
                    String undeletedWhereClause = null;
                    if( ! query.getShowDeletedDocuments() ) {
                        undeletedWhereClause = sqlMaker.undeletedWhereClause( template, getMultiClientSystem(), multiClientDatastore, fromTables );
                    }
					// The field where-clause is built after the client, flag and deletion clauses,
					// so its bind values follow theirs in values.
					String whereClause = sqlMaker.whereClause( getMultiClientSystem(), multiClientDatastore, clientAccess, template, values, query, fromTables, getUnicode() );

					String fromClause = null;
					// Joins the collected table expressions with commas; two entries a and b give
					// "a, b". With none, fromClause stays null.
					Iterator<String> t = fromTables.values().iterator();
					while( t.hasNext() ) {
						if ( fromClause == null ) fromClause = ""; else fromClause = fromClause + ", ";
						fromClause = fromClause + t.next();
					}

					DocumentPool pool = getDocumentPool();
					// Nothing is selected for this template when there is neither a where-clause
					// nor any query expression.
					if ( whereClause != null || ( whereClause == null && query.size() > 0 )) {
						// A null where-clause on a non-empty query, or one containing the
						// always-true marker " 1 = 1 ", means SQL could not express the filter.
						// Rows are then re-checked in memory with evaluateDocument.
						if ( whereClause == null ) { whereClause = ""; postEvaluate = true; }
						if( whereClause != null && whereClause.indexOf( " 1 = 1 " ) != -1 ) { 
							postEvaluate = true; 
						}
						// Filters on collection fields also need in-memory evaluation, because
						// collections live in a separate table.
						if ( ! postEvaluate && queryCollection( template, query ) ) { 
							postEvaluate = true;
						}
						Value sqlLoadAll = query.getSpecialProperty( LOAD_ALL );
						// Post-evaluation needs complete documents, so it overrides LOAD_ALL.
						// Otherwise LOAD_ALL=true turns early load off and false keeps it on.
						if ( postEvaluate ) earlyLoad = false; 
						else if ( sqlLoadAll != null ) earlyLoad = !sqlLoadAll.booleanValue();

						// Each SQL_FieldRequired property names one field to load eagerly. The
						// template is wrapped in an EarlyLoadTemplate only once, on the first such
						// property; names the template lacks are ignored.
						Iterator<String> specialProperties = query.getSpecialPropertyNames();
						while ( specialProperties.hasNext() ) {
							String name = specialProperties.next();
							if( name.startsWith( FIELD_REQUIRED ) ) {
								if( loadTemplate == template ) {
									loadTemplate = new EarlyLoadTemplate( template );
								}
								String fieldName = query.getSpecialProperty( name ).stringValue();
								if( loadTemplate.has( fieldName ) ) {
									EarlyLoadField earlyLoadField = (EarlyLoadField)loadTemplate.getField( fieldName );
									// isPersistentCollection treats type 7 as a collection. Such
									// fields cannot be selected as columns, so the request is
									// logged and skipped.
									if( earlyLoadField.getType() == 7 ) {
										BSM.fatal( 
											"Early load must not be used on collection fields. " +
											"Ignoring early load on field: '" + loadTemplate.getType() + "." + earlyLoadField.getName() + "'" 
										);
										continue;
									}
									earlyLoadField.setEarlyLoad( true );
								}
							}
						}

						// selectQuery fills columns in the order the values appear in each row,
						// and readRecord depends on that order.
						List<Column> columns = new ArrayList<Column>();
						statement = sqlMaker.selectQuery( 
							getMultiClientSystem(),
							multiClientDatastore, 
							query, 
							earlyLoad,
							loadTemplate, 
							columns, 
							fromClause, 
							clientWhereClause,
							whereClause,
                            unflaggedWhereClause,
                            undeletedWhereClause,
                            null
						);
						
						recordset.setFetchSize( query.getFetchSize() );
						recordset.setDecodeStrings( query.getDecodeStrings() );
						recordset.prepareSQL( statement );
						setValues( recordset, values );
						
                        int profilerLevelExecute = profilerEnter( ProfilePoint.SQL_QUERY_EXECUTE, 0, query );
						recordset.executeSQL( false, tracingId );
                        profilerLeave( profilerLevelExecute );
						
						int resultSize = 0;
						// Documents built without early load get the application's client id, or
						// "0" when there is no application.
						String applicationClientId = ( application == null ) ? "0" : application.getClientId();
						boolean iteratorContinue = true;
						// The row is advanced before the size test, so on reaching the limit one
						// more row is fetched but not read.
						while ( iteratorContinue && recordset.nextResultRow() && ( maxResultSize == -1 || resultSize < maxResultSize ) ) {
					        if ( EmergencyFlags.checkForStopRequestInQueries ) { 
					        	ThreadUtils.checkForStopRequest(); 
					        }
					        resultSize++;
							Document document = earlyLoad ? loadTemplate.createEarly( application, this ) : loadTemplate.createQuietly( application, this, applicationClientId );
							// readRecord returns false only when lazy client evaluation rejects
							// the row's client. Such rows still count toward the limit but are
							// dropped.
							if (
								readRecord( 
									recordset, 
									new RowAdapter( document ), 
									columns, 
									! applicationLazyClientEvaluation && ! lazyClientEvaluation ? null : clientAccess )) {
								
								boolean fromCache = false;

								// Pool key: "0" for single-client datastores or types, otherwise
								// the row's client, falling back to the default client or "0".
								String clientId = document.getClientId();
								if ( ! multiClientDatastore || ! template.getMultiClient() ) clientId = "0";
								if ( clientId == null ) {
									ClientAccess defaultClient = getDefaultClient();
									clientId = defaultClient == null ? "0" : defaultClient.getClientId(); 
								}

								document.setChangeState( ChangeState.Saved );
                                
                                // Buffered documents are neither finished nor delivered yet; that
                                // happens after the result set is closed.
                                if( iterator instanceof CollectedQueryResult ) {
                                    bucket.add( document );
                                }
                                else {
                                    if ( earlyLoad || fromCache )  {}
                                    else {
                                        // Full documents get their collections read one by one and
                                        // are registered in the document pool; early-loaded
                                        // documents are neither.
                                        loadCollections( document );
                                        pool.put( clientId, new DocumentLink( document ), this, PersistenceAction.Update );
                                    }
                                    document.setUnchanged();
                                    
                                    if ( ! postEvaluate ) {
                                        int profilerLevelIterate = application.profilerEnter( ProfilePoint.SQL_QUERY_ITERATE, 0, query );
                                        // The iterator can stop the scan by returning false. That
                                        // ends this template's loop, but later templates are still
                                        // queried.
                                        iteratorContinue = iterator.iterate( document, query.getAccessControl() );
                                        profilerLeave( profilerLevelIterate );
                                    }
                                    else {
                                        // A post-evaluated document reaches the iterator only if
                                        // it matches the query in memory.
                                        if ( query.evaluateDocument( document ) ) {
                                            int profilerLevelIterate = application.profilerEnter( ProfilePoint.SQL_QUERY_ITERATE, 0, query );
                                            iteratorContinue = iterator.iterate( document, query.getAccessControl() );
                                            profilerLeave( profilerLevelIterate );
                                        }
                                    }
                                }
                            }
						}
					}
				
					// Closed after every template, including one skipped by the where-clause
					// check, before the next template reuses the recordset.
					recordset.closeSQL();

	                // Buffered documents are finished here. With at least bulkLimit of them, one
	                // statement reads all their collections; otherwise each document is loaded
	                // separately. Example: with the default 1000, a bucket of 1500 uses the bulk
	                // path and one of 999 does not.
	                if( iterator instanceof CollectedQueryResult ) {
	                    if ( ! earlyLoad ) {
	                    	if ( bulkLimit > 0 && bucket.size() >= bulkLimit ) {
	                        	loadCollections( 
	                        		getMultiClientSystem(), 
	                            	clientAccess, 
	                        		template.getType(),
	                            	bucket
	                            	);
	                    	}
	                    	else {
		                        for ( int d=0; d<bucket.size(); d++ ) {
		                            Document document = bucket.get( d );
		                            loadCollections( document );
		                        }
	                    	}
	                    }
	                    
	                    // Unlike the streaming path, this loop ignores the iterator's return
	                    // value, so every buffered document is delivered.
	                    for ( int b=0; b<bucket.size(); b++ ) {
	    					Document document = bucket.get( b );
	                        document.setUnchanged();
	                        if ( ! postEvaluate ) {
	                            int profilerLevelIterate = profilerEnter( ProfilePoint.SQL_QUERY_ITERATE, 0, query );
	                            iterator.iterate( document, query.getAccessControl() );
	                            profilerLeave( profilerLevelIterate );
	                        }
	                        else {
	                            if ( query.evaluateDocument( document ) ) {
	                                int profilerLevelIterate = profilerEnter( ProfilePoint.SQL_QUERY_ITERATE, 0, query );
	                                iterator.iterate( document, query.getAccessControl() );
	                                profilerLeave( profilerLevelIterate );
	                            }
	                        }
	                    }
	                }
				}
			}
        } 
        catch( DatastoreException ex ) {
           	// SQL and datastore errors are logged and, unless the emergency flag is set,
           	// swallowed, so the caller gets whatever was collected before the failure.
           	try { recordset.closeSQL(); } catch( Throwable t ) {}
            application.log( ex, statement );
            if ( EmergencyFlags.exceptionInSqlQueries ) {
            	throw new DatastoreRuntimeException( ex );
            }
        }
        catch( SQLException ex ) {
           	try { recordset.closeSQL(); } catch( Throwable t ) {}
            application.log( ex, statement );
            if ( EmergencyFlags.exceptionInSqlQueries ) {
            	throw new DatastoreRuntimeException( ex );
            }
        }
        catch( TransactionStoppedException ex ) {
        	// A stop request closes the recordset and passes through unchanged.
        	recordset.closeSQL();
        	throw ex;
        }
        catch( Exception ex ) {
        	// Any other error aborts the query as a RuntimeException carrying the cause.
        	recordset.closeSQL();
            log( ex );
            throw new RuntimeException( "Data could not be loaded due to the following system error:\n" + ex, ex );
        }
        finally {
            if ( application != null ) {
            	profilerLeave( profilerLevelQuery );
            }
        }
        // Loading more documents into memory than the configured threshold is reported to the
        // usage log. A threshold of zero or less disables the report.
        if( iterator instanceof CollectedQueryResult ) {
            CollectionDocument result = ((CollectedQueryResult)iterator).getData(); 
            int documentCount = result.getDocumentCount();
            if( Recordset.logIfSqlLoadsMoreDocumentsThan > 0 && documentCount > Recordset.logIfSqlLoadsMoreDocumentsThan ) {
                UsageLog.logger.fatal( 
                  "SQL query \"" + query + "\" loads " + documentCount + " documents into memory" );
            }
            return result;
        }
        else {
            return null;
        }
    }

    /**
     * Fetched once and kept for later queries.
     */
    private SortedTemplates getSortedTemplates() {
    	if ( sortedTemplates == null ) {
    		sortedTemplates = SortedTemplates.getInstance( application );
    	}
    	return sortedTemplates;
	}

	/**
	 * Profiler helpers tolerate a missing application: enter returns -1 and leave does nothing.
	 */
	private void profilerLeave(int profilerLevelQuery) {
    	if ( application != null ) {
    		application.profilerLeave( profilerLevelQuery );
    	}
	}

	private int profilerEnter(ProfilePoint sqlQuery, int level, Query query) {
    	if ( application != null ) {
    		return application.profilerEnter( sqlQuery, level, query );
    	}
    	else {
    		return -1;
    	}
	}

	/**
	 * Logs through the application when present, otherwise through the shared logger.
	 */
	private void log(Exception ex) {
		if ( application != null ) {
			application.log( ex );
		}
		else { 
			BsmLogger.log( ex );
		}
	}

	private void log(String message) {
		if ( application != null ) {
			application.log( message );
		}
		else { 
			BsmLogger.logger.fatal( message );
		}
	}

	/**
	 * Each operation gets its own Recordset over the shared DataSource, with the shared statement
	 * censor attached.
	 */
	private Recordset createRecordset() {
		Recordset recordset = new Recordset( application, getDataSource(), sql, encodingManager );
		recordset.setStatementCensor( statementCensor );
		return recordset;
	}

	/**
	 * In multi-client mode, a query's own client access wins over the datastore default; otherwise
	 * no client filter applies and null is returned.
	 */
	private ClientAccess getClientAccess( Query query ) {
        if ( getMultiClientSystem() ) {
            ClientAccess queryClientAccess = query.getClientAccess();
            if ( queryClientAccess != null ) return queryClientAccess;
            return getDefaultClient();
        }
        else {
            return null;
        }
	}

    /**
     * Loads one document by link. The keys from the link are placed into a fresh document, the row
     * is read, and the document is wrapped with the link's access control. clientId is forced to
     * "0" for single-client datastores or types, and null means the default client.
     */
    @Override
    public LoadedDocument loadImpl( String clientId, DocumentLink documentLink ) throws DataNotFoundException, AccessException {
        DocumentTemplate template = Templates.getGlobalTemplate( getName(), documentLink.getDocumentType() );
        if ( template == null ) {
        	throw new DataNotFoundException( documentLink, new LocalizedString( "Error", "Unknown document type '$0' (Template wrong or missing?)", documentLink.getDocumentType() ));
        }
        if ( ! multiClientDatastore || ! template.getMultiClient() ) clientId = "0";
        if ( clientId == null ) clientId = getDefaultClient().getClientId(); 
        boolean earlyLoad = false;
        // An ExtendedDocumentLink may carry LOAD_ALL; false requests an early load, while true or
        // an absent property gives a full one.
        if( 
        	documentLink instanceof ExtendedDocumentLink 
        	&&
        	((ExtendedDocumentLink)documentLink).getSpecialProperty( LOAD_ALL ) != null
        	) {
        	earlyLoad = ! ((ExtendedDocumentLink)documentLink).getSpecialProperty( LOAD_ALL ).booleanValue();
        }
        Document document = createDocument( clientId, documentLink, template, earlyLoad );
        // The keys are round-tripped: if the document built from them does not produce the same
        // link, the link is reported as invalid.
        if ( ! document.createDocumentLink().equals( documentLink ) ) {
        	throw new DataNotFoundException( documentLink, new LocalizedString( "Error", "Invalid document link '$0'", documentLink ) );
        }
        loadImpl( document, template, earlyLoad );
        document.setNotifyOn( true );
        document.setUnchanged();
        return new LoadedDocument( document, documentLink.getAccessControl() );
    }

	/**
	 * Creates a document with notifications off and copies the link's keys into the key fields in
	 * field order, so the n-th key field gets the n-th link key. Key fields of type 8 are parsed
	 * as document links, and a malformed one falls back to the raw key value.
	 */
	private Document createDocument(String clientId, DocumentLink documentLink, DocumentTemplate template,
			boolean earlyLoad) {
		Document document = earlyLoad ? template.createEarly( application, this ) : template.createQuietly( application, this, clientId );
		document.setClientId( clientId );
        document.setNotifyOn( false );
        int keyIndex = 0;
        for ( int i = 0; i < document.size(); i++ ) {
        	if ( document.isKey( i ) ) {
            	byte type = document.getType( i );
                if ( type == 8 ) {
                	try {
                		document.setValue( i, new DocumentLink( documentLink.getKey( keyIndex++, true ) ) );
					}
					catch (MalformedDocumentLinkException ex) {
						// the key index was already advanced by the failed attempt
						document.setValue( i, documentLink.getKey( keyIndex - 1 ) );
					}
                }
                else {
                	document.setValue( i, documentLink.getKey( keyIndex++ ) );
                }
        	}
        }
		return document;
	}

	/**
	 * Always a full load with the document's own template.
	 */
	@Override
	public void loadImpl( Document document ) throws DataNotFoundException {
	    loadImpl( document, document.getTemplate(), false );
	}
    
	/**
	 * Reads the main row and, unless earlyLoad is set, the collections, leaving the document Saved
	 * and unchanged. Notification stays off while values are set and is restored on both the
	 * normal and the not-found path.
	 */
	public void loadImpl( Document document, DocumentTemplate template, boolean earlyLoad ) throws DataNotFoundException {

        boolean oldNotifyOn = document.isNotifyOn(); 
        document.setNotifyOn( false );
        
        Recordset recordset = createRecordset();
        String statement = null;
        int profilerLevel = profilerEnter( ProfilePoint.SQL_LOAD, 0 );
        try {
			List<ColumnValue> values = new ArrayList<ColumnValue>();
			List<Column> columns = new ArrayList<Column>();
			try {
				// An invalid multi-client id in the key is reported as DataNotFoundException.
				statement = sqlMaker.selectDocument( getMultiClientSystem(), multiClientDatastore, document, template, earlyLoad, values, columns );
			}
			catch (InvalidMultiClientIdException ex) {
				throw new DataNotFoundException( ex.getMessageObject() );
			}
			
			recordset.prepareSQL( statement );
			setValues( recordset, values );
			recordset.executeSQL( false, tracingId );
			// No row means the key does not exist; the recordset is closed before throwing.
			if ( ! recordset.nextResultRow() ) { 
    			recordset.closeSQL();
    			document.setNotifyOn( oldNotifyOn );
    			throw new DataNotFoundException( document );
			}

            readRecord( recordset, new RowAdapter( document ), columns, null );

			recordset.closeSQL();
			document.setDatastore( this );

			if ( ! earlyLoad ) {
				try {
					loadCollections( document );
				}
				catch (InvalidMultiClientIdException ex) {
					throw new DataNotFoundException( ex.getMessageObject() );
				}
				document.setChangeState( ChangeState.Saved );
			}
			else {
				document.setChangeState( ChangeState.Saved );
			}
		} 
        catch( SQLException ex ) {
    		recordset.closeSQL();
        	application.log( ex, statement );
			throw new DataNotFoundException( null, document, null, ex );
        }
        finally {
        	profilerLeave( profilerLevel );
        }
        document.setNotifyOn( oldNotifyOn );
        document.setUnchanged();
	}

	/**
	 * Inserts the main row and, for full-featured datastores, the collection rows, while holding
	 * the Atomicity lock for the document key. Every exit calls Atomicity.leave once, so any new
	 * exit path must do the same.
	 */
	@Override
	public boolean insertImpl( Document document ) throws DuplicateKeyException, DatastoreException {

        MultiClientDocumentKey documentKey = new MultiClientDocumentKey( document );

        DocumentTemplate template = document.getTemplate();
        Recordset recordset = createRecordset();
		try {
			Atomicity.enter( documentKey );

			List<ColumnValue> values = new ArrayList<ColumnValue>();
			List<Column> columns = new ArrayList<Column>();
			String statement = sqlMaker.insert( getMultiClientSystem(), multiClientDatastore, document, template, values, columns );
			recordset.prepareSQL( statement );
			setValues( recordset, values );
			recordset.executeSQL( true, tracingId );
			recordset.closeSQL();

			if ( fullFeatured ) {
				saveCollections( document, true );			
			}
			document.setChangeState( ChangeState.Saved );
		}
		catch( SQLException ex ) {
			Atomicity.leave( documentKey );	
    		recordset.closeSQL();
			if ( application != null && application.debug() >= 2 ) application.handleException( ex );
			// SQLSTATE 22001 is string data right truncation; every other SQL error on insert is
			// reported as a duplicate key.
			if ( "22001".equals( ex.getSQLState() )) {
				throw new DataTooLongForColumnException( document, ex );
			}
            throw new DuplicateKeyException( document, ex );
        }
        catch( TimeoutException ex ) {
			Atomicity.leave( documentKey );	
    		recordset.closeSQL();
            application.log( ex );
            throw new DatastoreException( ex );
		}
        catch( Exception ex ) {
			Atomicity.leave( documentKey );	
    		recordset.closeSQL();
            application.log( ex );
            throw new RuntimeException( ex );
        }
		Atomicity.leave( documentKey );
        return true;
    }

	@Override
	public boolean updateImpl( Document document, Set<String> updateHints ) throws DataNotFoundException, ConstraintViolationException, DatastoreException {
        MultiClientDocumentKey documentKey = new MultiClientDocumentKey( document );
        DocumentTemplate template = document.getTemplate();
        if ( ! useUpdateHints ) {
        	updateHints = null;
        }
        Recordset recordset = createRecordset();
		try {
			Atomicity.enter( documentKey );

			List<ColumnValue> values = new ArrayList<ColumnValue>();
			String statement = sqlMaker.update( getMultiClientSystem(), multiClientDatastore, document, template, values, updateHints );
			// With no bind values the main-row statement is skipped, but collections are still
			// saved afterwards.
			if ( values.size() > 0 ) {
				recordset.prepareSQL( statement );
				setValues( recordset, values );
				recordset.executeSQL( false, tracingId );
				recordset.closeSQL();
			}
			if ( fullFeatured ) {
				saveCollections( document, false );			
			}
			document.setChangeState( ChangeState.Saved );
		} 
		catch( SQLException ex ) {
			Atomicity.leave( documentKey );	
    		recordset.closeSQL();
			// A constraint violation is recognised on the exception itself or on a wrapped
			// SQLException cause.
			if ( 
				SqlUtils.isConstraintViolation( ex ) 
				|| ex.getCause() != null && ex.getCause() instanceof SQLException && SqlUtils.isConstraintViolation( (SQLException)ex.getCause() )
				) {
	            throw new ConstraintViolationException( document, ex );				
			}
			else if ( "22001".equals( ex.getSQLState() )) {
				throw new DataTooLongForColumnException( document, ex );
			}
			else {
	            // Remaining SQL errors are reported as DataNotFoundException naming the document.
	            throw new DataNotFoundException( null, null, new LocalizedString( "Error", "Error updating document '$0'", document.toString() ), ex );
			}
        }
        catch( TimeoutException ex ) {
			Atomicity.leave( documentKey );	
    		recordset.closeSQL();
            application.log( ex );
            throw new DatastoreException( ex );
		}
        catch( Exception ex ) {
			Atomicity.leave( documentKey );	
    		recordset.closeSQL();
            application.log( ex );
            throw new RuntimeException( ex );
        }
		Atomicity.leave( documentKey );
        return true;
    }

	@Override
	public void deleteImpl( Document document, String archiveName ) throws DataNotFoundException, DatastoreException {

        if ( document.getLoadStatus() != 1 ) {
            document.loadFully();
        }
		MultiClientDocumentKey documentKey = new MultiClientDocumentKey( document );
        DocumentTemplate template = document.getTemplate();
        Recordset recordset = createRecordset();
		try {
			Atomicity.enter( documentKey );

			List<ColumnValue> values = new ArrayList<ColumnValue>();
			String statement = sqlMaker.delete( getMultiClientSystem(), multiClientDatastore, document, template, values );
			recordset.prepareSQL( statement );
			setValues( recordset, values );
			recordset.executeSQL( false, tracingId );
			recordset.closeSQL();
			// Collection rows are keyed by the document link or, for xref tables, by the formatted
			// primary key; deleteCollections picks the form from thisXref.
			if ( fullFeatured ) {
			    boolean thisXref = getXref( template );
			    String collectionTableName = getCollectionTableName( template, getMultiClientSystem(), thisXref );
				deleteCollections( new DocumentLink( document ), false, collectionTableName, thisXref );
			}			
		} 
        catch( SQLException ex ) {
			Atomicity.leave( documentKey );	
    		recordset.closeSQL();
            throw new DataNotFoundException( null, null, new LocalizedString( "Error", "Error deleting document '$0'", document.toString() ), ex );
        }
	    catch( TimeoutException ex ) {
			Atomicity.leave( documentKey );	
    		recordset.closeSQL();
	        application.log( ex );
	        throw new DatastoreException( ex );
		}
        catch( Exception ex ) {
			Atomicity.leave( documentKey );	
    		recordset.closeSQL();
            application.log( ex );
            throw new RuntimeException( ex );
        }
		Atomicity.leave( documentKey );
    }


    /**
     * Binds the values to the statement's placeholders in list order.
     */
    public static void setValues( Recordset rs, List<ColumnValue> values ) throws SQLException {
    	Recordset.setValues( rs, values );
    }

    /**
     * Copies one result row into a document or a find row. When fullFeatured, the row starts with
     * the access string (if the row uses access rights) and then the client id (in multi-client
     * mode), followed by one column per entry in columns, from JDBC index 1. Returns false,
     * without reading any field, when clientAccess is given and lacks access to the row's client.
     */
    private boolean readRecord( Recordset rs, RowAdapter row, List<Column> columns, ClientAccess clientAccess ) throws SQLException {

    	boolean oldNotifyOn = row.isNotifyOn();
    	row.setNotifyOn( false );
        String accessParseError = null;
        Exception accessParseException = null;

        int index = 1;
        if ( fullFeatured ) {
            if ( row.getUseAccessRights() ) {
                // A malformed access string is retried with a tolerant parser. Either way a
                // warning is logged once the row has been read.
                String accessString = rs.getSimpleString( index++ );
                if ( accessString != null && accessString.length() > 0 ) {
                	IndividualAccessRights accessRights = null;
                	try {
                		accessRights = new IndividualAccessRights( accessString );
                	}
                	catch (ParseException ex) {
                		accessRights = IndividualAccessRights.parseWithTolerance( accessString );
                		if ( accessRights != null ) {
                			accessParseError = "Temporary fix of access rights " + accessString + " -> " + accessRights.toString();
                		}
                		else {
                			accessParseError = "Invalid access rights";
                			accessParseException = ex;
                		}
					}
                	if ( accessRights != null ) {
                    	row.setInitialAccessRights( accessRights );
                	}
                }
            }
            if ( getMultiClientSystem() ) {
                String clientId = rs.getSimpleString( index++ );
                if ( clientAccess != null && ! clientAccess.hasAccessTo(  clientId ) ) {
                    return false;
                }
                // A null or empty client id is stored as "0".
                if ( clientId != null && clientId.length() > 0 ) {
                    row.setClientId( clientId );
                }
                else {
                	row.setClientId( "0" );
                }
            }
        }
        
        for ( int i = 0; i < columns.size(); i++ ) {
            Column column = columns.get( i );
            int fieldIndex = column.getFieldIndex();
            byte datatype = column.getDatatype(); 
            String fieldName = column.getFieldName();
            try {
            	// Strings are decoded only when the recordset asks for it and the column is not
            	// Unicode.
            	rs.get( row.getValue( fieldName, datatype ), index++, datatype, column.getSqlType(), column.getDocumentLinkFormat(), this, rs.getDecodeStrings() && ! column.isUnicode() );
            }
            catch (SQLException ex) {
            	if ( row.document != null ) {
            		application.log( "SQL-Exception while reading a record at field '" + row.document.getName( fieldIndex ) + "'" );
            	}
            	throw ex;
            }
    		// Values just read count as unchanged, so the freshly loaded document does not appear
    		// modified.
    		row.setUnchanged( fieldIndex );
        }
		row.setNotifyOn( oldNotifyOn );
        if ( accessParseError != null ) {
        	if ( accessParseException != null ) {
        		logger.warn( accessParseError, accessParseException );
        	}
        	else {
        		logger.warn( accessParseError );
        	}
        }
        return true;
    }

    /**
     * Empties every persistent collection and marks it unchanged before reading, so stored rows
     * replace in-memory entries instead of adding to them.
     */
    private void loadCollections( Document document ) throws SQLException, InvalidMultiClientIdException {

        for ( int i = 0; i < document.size(); i++ ) {
            if ( isPersistentCollection( document.getField( i ) )) {
            	
            	ValueList collection = document.getValue( i ).collectionValue();
            	if ( collection != null ) {
	                collection.clear();
	                collection.setUnchanged();
            	}
            }
        }
		loadCollectionData( document, new DocumentCollectionData( document ) );
    }
    
    /**
     * Reads every collection row of one document and hands each entry to target. A
     * DocumentCollectionData target fills the document; a MapCollectionData target records stored
     * entries for the fast save path. Each row gives type, value, collection name and sort index,
     * in that column order.
     */
    private void loadCollectionData( Document document, CollectionData target )
    		throws SQLException, InvalidMultiClientIdException {
        
        boolean oldNotifyOn = document.isNotifyOn(); 
        Recordset collectionRecordset = createRecordset();
        int profilerLevel = profilerEnter( ProfilePoint.SQL_LOAD_COLLECTIONS, 0 );
        try {
            DocumentLink documentLink = new DocumentLink( document );
            document.setNotifyOn( false );
            
            // Documents without persistent collections skip the query; the finally block still
            // restores notification.
            boolean anyCollections = false;
            for ( int i = 0; i < document.size(); i++ ) {
                if ( isPersistentCollection( document.getField( i ) )) {
                    anyCollections = true;
                    break;
                }
            }
            if( ! anyCollections ) {
                return;
            }

            // set external datastore name for {"DataStore":"",...} document links stored in collections
            if ( J.notEmpty(externalDatastoreName) ) {
            	documentLink.setDatastore( externalDatastoreName );
            }

            DocumentTemplate template = document.getTemplate();
            boolean thisXref = getXref( template );
            String collectionTableName = getCollectionTableName( template, getMultiClientSystem(), thisXref );
            String statement = sqlMaker.loadCollections( getMultiClientSystem(), document, collectionTableName );
            // In link transfer mode the statement takes the link in two forms; otherwise it takes
            // only the full link string.
            if ( sqlMaker.getDocumentLinkTransferMode() ) {
                collectionRecordset.prepareSQL( statement );
                String documentLinkString = documentLink.toString();
                // Dialects that mishandle a caret in LIKE get the first character replaced by the
                // single-character wildcard; a link starting with "^" is sent as "_" followed by
                // the rest.
                if ( ! dialect.canHandleCaretInLike() && documentLinkString.length() > 0 ) {
                	documentLinkString = '_' + documentLinkString.substring( 1 );
                }
                collectionRecordset.setSQLValue( 1, new ColumnValue( new Value( documentLinkString ), false ), null, sql );
                collectionRecordset.setSQLValue( 2, new ColumnValue( new Value( documentLink.toString( (byte) 4 ) ), false ), null, sql );
            }
            else {
                String documentLinkString = documentLink.toString();
                if ( ! dialect.canHandleCaretInLike() && documentLinkString.length() > 0 ) {
                	documentLinkString = '_' + documentLinkString.substring( 1 );
                }
                collectionRecordset.prepareSQL( statement );
                collectionRecordset.setSQLValue( 1, new ColumnValue( new Value( documentLinkString ), false ), null, sql );
            }
            collectionRecordset.executeSQL( false, tracingId );
            while( collectionRecordset.nextResultRow() ) {
                
                byte type = (byte)collectionRecordset.getSimpleInt( 1 ).intValue(); 
                String valueString = collectionRecordset.get( 2, (byte) 0, null, null, this, true ).stringValue();
                String collectionName = collectionRecordset.getSimpleString( 3 );
                int sortIndex = collectionRecordset.getSimpleInt( 4 );

                Value value = null;
                // Type 8 values are rebuilt as document links. A malformed or null link yields an
                // empty link value, and malformed ones are also logged.
                if ( type == 8 ) {
                    if ( valueString != null ) {
                        try {
                            DocumentLink documentLinkValue = new DocumentLink( valueString );
                            value = Value.create( documentLinkValue );
                        } 
                        catch (MalformedDocumentLinkException ex) {
                        	application.log( ex );
                        	value = Value.create( (byte) 8 );
                        }
                    }
                    else {
                        value = Value.create( (byte) 8 );
                    }
                }
                else {
                    value = new Value( valueString,type );
                }
                // Rows whose names are not collection fields of this document are ignored.
                if( document.hasValue( collectionName ) && document.getType( collectionName ) == 7 ) {
                    target.addEntry( collectionName, sortIndex, value );
	            }
            }
            collectionRecordset.closeSQL();
        }
        finally {
        	profilerLeave( profilerLevel );
            document.setNotifyOn( oldNotifyOn );
        }
	}

	private int profilerEnter( ProfilePoint sqlLoadCollections, int level ) {
    	if ( application != null ) {
    		return application.profilerEnter( sqlLoadCollections, level );
    	}
    	else {
    		return -1;
    	}
	}

	/**
	 * Overload that works out the xref setting itself through getXref.
	 */
	private String getCollectionTableName( DocumentTemplate template, boolean multiClientMode ) {
	    return getCollectionTableName( template, multiClientMode, getXref( template ) );
	}

	/**
	 * With xref, each template has its own collection table; otherwise the shared table for the
	 * client mode is used.
	 */
	private String getCollectionTableName( DocumentTemplate template, boolean multiClientMode, boolean thisXref ) {
		if ( thisXref ) {
			return sqlMaker.collectionTableName( template );
		}
		else {
			return sqlMaker.collectionTableName( multiClientMode );
		}
	}
	
	/**
	 * Returns false without touching the database when xref is off. Otherwise it records per type
	 * whether the template's collection table exists, so tableExists runs once per type.
	 */
	private boolean getXref( DocumentTemplate template ) {
	    if ( ! xref ) {
	        return false;
	    }
	    Boolean hasXref = xrefsByType.get( template.getType() );
	    if ( hasXref == null ) {
	        String collectionTableName = sqlMaker.collectionTableName( template );
	        hasXref = tableExists( collectionTableName );
	        xrefsByType.put( template.getType(), hasXref );
	    }
	    return xref;
	}
	
    /**
     * Bulk variant for a buffered query result. One statement reads the collection rows of all
     * documents of the type, and each row is matched to its document by client id and link. Rows
     * must arrive grouped per document: a document's first row clears its persistent collections,
     * so a document whose rows came apart would be cleared again and lose the entries read before.
     */
    private void loadCollections( boolean multiClient, ClientAccess clientAccess, String documentType, List<Document> bucket ) throws SQLException {

    	DocumentTemplate template = Templates.getGlobalTemplate( getName(), documentType );
		
		boolean anyCollections = false;
		// Maps each persistent collection field's name to its position for quick lookup per row.
		Map<String, Integer> indexes = new HashMap<String, Integer>( template.size() );

    	for ( int i = 0; i < template.size(); i++ ) {
    		DocumentField field = template.getField( i );
			if ( isPersistentCollection( field ) ) {
				anyCollections = true;
				indexes.put( field.getName(), i );
			}
		}
		// A type without persistent collections needs no statement.
		if ( ! anyCollections ) return;
    	
    	// Lookup from client id and owner link to the buffered document.
    	StrictMap<BucketKey, Document> documents = new StrictHashMap<BucketKey, Document>();
    	for ( int i = 0; i < bucket.size(); i++ ) {
    		Document document = bucket.get( i );
			DocumentLink link = document.createDocumentLink();
            // set external datastore name for {"DataStore":"",...} document links stored in collections
            if ( J.notEmpty(externalDatastoreName) ) {
            	link.setDatastore( externalDatastoreName );
            }
    		documents.put( new BucketKey( document.getClientId(), link ), document );
    	}

		Recordset recordset = createRecordset();
    	boolean thisXref = getXref( template );
    	String collectionTableName = getCollectionTableName( template, multiClient, thisXref );
		String statement = sqlMaker.bulkLoadCollections( 
			multiClient, 
			clientAccess, 
			documentType, 
			externalDatastoreName, 
			collectionTableName, 
			thisXref 
		);
    	// The statement is run directly, without bind values.
    	recordset.executeSQL( statement, tracingId );
    	DocumentLink lastLink = null;
    	String lastClientId = null;
    	Document lastDocument = null;
    	while ( recordset.nextResultRow() ) {
    		if ( EmergencyFlags.checkForStopRequestInQueries ) { ThreadUtils.checkForStopRequest(); }
    		
    		// Row layout: client id (multi-client only), owner link, value type, value, collection
    		// name. The sort index is not read, so entries keep the order in which the rows
    		// arrive.
    		int col = 1;
			String clientId = "0";
    		if ( multiClient ) {
    			clientId = recordset.getSimpleString( col++ );
    		}
    		Value linkValue = recordset.get( col++, (byte) 8, null, null, this, true );
    		DocumentLink link = linkValue.documentLinkValue();
    		byte type = (byte)recordset.getSimpleInt( col++ ).intValue();
    		Value value = recordset.get( col++, (byte) 0, null, null, this, true );
    		// The value is read untyped and then converted to the stored type.
    		value.convertTo( type );
    		String collectionName = recordset.getSimpleString( col++ );

    		Document document = null;
    		boolean oldNotifyOn = false;
    		// Consecutive rows for the same document reuse it without another map lookup.
    		if ( 
    			lastLink != null 
    			&& 
    			lastLink.equals( link, false )
    			&& 
    			lastClientId.equals( clientId ) 
    			) {
    			document = lastDocument;
	            oldNotifyOn = document.isNotifyOn(); 
	            document.setNotifyOn( false );
    		}
    		else {
    			document = documents.get( new BucketKey( clientId, link ) );
    			if ( document != null ) {
    	    		lastDocument = document;
    	    		lastLink = link;
    	    		lastClientId = clientId;
	                oldNotifyOn = document.isNotifyOn(); 
	                document.setNotifyOn( false );

		    		for ( int i = 0; i < document.size(); i++ ) {
		    			if ( isPersistentCollection( document.getField( i ) ) && document.getValue( i ).collectionValue() != null ) {
		    				document.getValue( i ).collectionValue().clear();
		    			}
		    		}
    			}
    		}
    		// Rows whose owner is not in the bucket, such as documents the query filtered out, are
    		// skipped.
    		if ( document == null ) continue;

    		// Document-link values without a document type, and null values, are dropped. A
    		// missing collection list is created on first use.
    		if ( value.getType() == 8 && ! value.isNull() ) {
				if ( value.documentLinkValue().getDocumentType() != null ) {
					Integer index = indexes.get( collectionName ); 
					if ( index != null ) {
						ValueList collection = document.getValue( index ).collectionValue();
						if ( collection == null ) {
							collection = new ValueList( document );
							document.setValue( collectionName, collection );
						}
						collection.add( value );
						collection.setUnchanged();
					}
				}
			}
    		else {
    			if ( ! value.isNull() ) {
    				Integer index = indexes.get( collectionName );
    				if ( index != null ) {
	    				ValueList collection = document.getValue( index ).collectionValue();
	    				if ( collection == null ) {
	    					collection = new ValueList( document );
	    					document.setValue( collectionName, collection );
	    				}
	    				collection.add( value );
	    				collection.setUnchanged();
    				}
    			}
    		}
    		document.setNotifyOn( oldNotifyOn );
    	}
    	recordset.closeSQL();
	}
    
    /**
     * Compound key of client id and link; equality and hashing come from SimpleCompoundKey.
     */
    private class BucketKey extends SimpleCompoundKey {

		public BucketKey( String clientId, DocumentLink link ) {
			super( clientId, link );
		}
	}
	
    /**
     * Writes collection rows after the main row. Updates use the diff-based fast path when
     * FastCollectionUpdateConfig allows it. Otherwise existing rows are deleted (all of them on
     * insert, only those of changed collections on update) and the affected collections are
     * rewritten with sort indexes 0, 1, 2 and so on.
     */
    private void saveCollections( Document document, boolean insert ) throws SQLException, InvalidMultiClientIdException {
    	
    	if ( ! insert && FastCollectionUpdateConfig.enableFastCollectionsFor( document ) ) {
    		saveCollectionsFast( document );
    		return;
    	}
    	
        boolean anyCollections = false;
        for ( int i = 0; i < document.size(); i++ ) {
            if( isPersistentCollection( document.getField( i ) )) {
                anyCollections = true;
                break;
            }
        }
        if( ! anyCollections ) {
			return;
        }
                
        DocumentLink documentLink = new DocumentLink( document );
        boolean saveChangedCollections = ! insert;
        DocumentTemplate template = document.getTemplate();
        boolean thisXref = getXref( template );
        String collectionTableName = getCollectionTableName( template, getMultiClientSystem() );
        deleteCollections( documentLink, saveChangedCollections, collectionTableName, thisXref );
        
        Recordset collectionRecordset = createRecordset();

        for ( int i = 0; i < document.size(); i++ ) {
            if( 
                isPersistentCollection( document.getField( i ) ) 
                && 
                ( ! saveChangedCollections || document.getValue( i ).hasChanged() )) {
                
                ValueList collection = document.getValue( i ).collectionValue();
                String collectionName = document.getName( i );
                
                // A null collection writes nothing, which leaves that collection empty in the
                // table.
                for ( int j = 0; collection != null && j < collection.size(); j++ ) {
                	Value v = collection.get( j );
                	insertCollectionEntry( v, j, document, collectionRecordset, collectionName, collectionTableName, documentLink );
                }
            }
        }
    }

    /**
     * Inserts one collection row with parameters in this order: owner link, collection name, sort
     * index, value type, value. The statement is prepared anew for every entry.
     */
    private void insertCollectionEntry( Value entry, int index, Document document, Recordset recordset, String collectionName, String collectionTableName, DocumentLink sourceLink ) throws SQLException, InvalidMultiClientIdException {
    	String statement = sqlMaker.insertCollections( getMultiClientSystem(), document, collectionTableName );
    	recordset.prepareSQL( statement );
    	recordset.setSQLValue( 1, new ColumnValue( new Value( sourceLink.toString() ), false ), null, sql );
    	recordset.setSQLValue( 2, new ColumnValue( new Value( collectionName ), false ), null, sql );
    	recordset.setSQLValue( 3, new ColumnValue( new Value( index ), false ), null, sql );
    	recordset.setSQLValue( 4, new ColumnValue( new Value( (int) entry.getType() ), false ), null, sql );

    	ColumnValue columnValue = new ColumnValue( entry, false );
        if ( entry.getType() == 8 ) {
        	// Link values are flagged as keys in the bind value.
        	columnValue.setIsKey( true );
        }
    	recordset.setSQLValue( 5, columnValue, null, sql );
    	recordset.executeSQL( true, tracingId );
    	recordset.closeSQL();
	}

	/**
	 * Deletes collection rows of the linked document. Either all of the document's rows go, when
	 * it has any persistent collection, or, per changed collection, only that collection's rows.
	 * In xref mode, rows are matched by the formatted primary key instead of the full link string.
	 */
	private void deleteCollections( DocumentLink documentLink, boolean deleteOnlyChangedCollections, String collectionTableName, boolean thisXref ) throws SQLException, InvalidMultiClientIdException {

    	// The document comes from the link and supplies the field list checked below.
    	Document document = documentLink.checkDocument();
    	
    	Recordset collectionRecordset = createRecordset();
    	if ( ! deleteOnlyChangedCollections) {
			boolean delete = false;
			for ( int i = 0; i < document.size(); i++ ) {
				if( isPersistentCollection( document.getField( i ) )) {
					delete = true;
					break;
				}
			}
			if( delete ) {
				String statement = sqlMaker.deleteCollections( getMultiClientSystem(), document, collectionTableName );
		        collectionRecordset.prepareSQL( statement );
		        // Link transfer mode binds the link in two forms, matching the statements SqlMaker
		        // builds in that mode.
		        if ( sqlMaker.getDocumentLinkTransferMode() ) {
	                collectionRecordset.setSQLValue( 1, new ColumnValue( new Value( documentLink.toString( (byte) 4 ) ), false ), null, sql );
	                collectionRecordset.setSQLValue( 2, new ColumnValue( new Value( documentLink.toString() ), false ), null, sql );
		        }
		        else {
		            String sysDocument = null;
		            if ( thisXref ) {
		            	sysDocument = new PrimaryKeyFormat( documentLink ).format();
		            }
		            else {
		            	sysDocument = documentLink.toString();
		            }
	                collectionRecordset.setSQLValue( 1, new ColumnValue( new Value( sysDocument ), false ), null, sql );
		        }
				collectionRecordset.executeSQL( false, tracingId );
				collectionRecordset.closeSQL();
			}
		}
		else {
			for ( int i = 0; i < document.size(); i++ ) {
				if( isPersistentCollection( document.getField( i )) && document.getValue( i ).hasChanged() ) {
					String statement = sqlMaker.deleteCollection( getMultiClientSystem(), document );
		            collectionRecordset.prepareSQL( statement );
		            if ( sqlMaker.getDocumentLinkTransferMode() ) {
		                collectionRecordset.setSQLValue( 1, new ColumnValue( new Value( documentLink.toString( (byte) 4 ) ), false ), null, sql );
		                collectionRecordset.setSQLValue( 2, new ColumnValue( new Value( documentLink.toString() ), false ), null, sql );
		                collectionRecordset.setSQLValue( 3, new ColumnValue( new Value( document.getName( i ) ), false ), null, sql );
		            }
		            else {
		            	String sysDocument = null;
		            	if ( thisXref ) {
		            		sysDocument = new PrimaryKeyFormat( documentLink ).format();
		            	}
		            	else {
		            		sysDocument = documentLink.toString();
		            	}
		                collectionRecordset.setSQLValue( 1, new ColumnValue( new Value( sysDocument ), false ), null, sql );
		                collectionRecordset.setSQLValue( 2, new ColumnValue( new Value( document.getName( i ) ), false ), null, sql );
		            }
		            collectionRecordset.executeSQL( false, tracingId );
					collectionRecordset.closeSQL();
				}
			}
		}
	}
	
	/**
	 * Removes one collection field's rows for every document of a type, matching owners with a
	 * LIKE pattern. For datastore Default and type Order the pattern is "^.|Default|Order|%".
	 * clientId is passed to SqlMaker along with the client mode.
	 */
	public void deleteCollectionFieldForDocumentType(
		String documentType, 
		String fieldName, 
		String clientId ) throws SQLException, InvalidMultiClientIdException {

    	Recordset collectionRecordset = createRecordset();
		String statement = sqlMaker.deleteCollectionForAllDocuments( getMultiClientSystem(), clientId );
        collectionRecordset.prepareSQL( statement );
        collectionRecordset.setSQLValue( 1, new ColumnValue( new Value( "^.|" + getName() + "|" + documentType + "|%" ), false ), null, sql );
        collectionRecordset.setSQLValue( 2, new ColumnValue( new Value( fieldName ), false ), null, sql );
        collectionRecordset.executeSQL( false, tracingId );
        collectionRecordset.closeSQL();
	}

    @Deprecated
    public void createTable( DocumentTemplate template, boolean updateTemplates ) throws DatastoreException {
    	// The updateTemplates flag is ignored.
    	createTable( template );
    }

    public void createTable( DocumentTemplate template ) throws DatastoreException {
        createTableImpl( template, false );
    }

    /**
     * Builds and runs the CREATE TABLE statement. The column-name list passed to SqlMaker is not
     * used afterwards here.
     */
    private void createTableImpl( DocumentTemplate template, boolean isCollectionTable ) throws DatastoreException {

        String statement = sqlMaker.createTable( getMultiClientSystem(), multiClientDatastore, template, isCollectionTable, new ArrayList<String>() );
        Recordset recordset = createRecordset();
		try {
			recordset.executeSQL( statement, tracingId );
			recordset.closeSQL();
		} 
        catch( SQLException ex ) {
    	    recordset.closeSQL();
            if ( application != null ) application.log( ex ); else BsmLogger.log( ex );
            throw new DatastoreException( ex );
        }
    }

    /**
     * Adds a column and, for a real field, fills existing rows with its
     * InitializeExistingDocuments property; type 3 fields without that property are set to false.
     * Names that are not template fields, such as caption or system columns, are only added.
     */
    public void addColumn( DocumentTemplate template, String field, boolean isCaptionColumn ) throws DatastoreException {

        String statement = sqlMaker.alterTableAddColumn( getMultiClientSystem(), multiClientDatastore, template, field, isCaptionColumn );
        Recordset recordset = createRecordset();
		try {
			recordset.executeSQL( statement, tracingId );
			recordset.closeSQL();
		}
	    catch( SQLException ex ) {
	    	recordset.closeSQL();
	        throw new DatastoreException( ex );
		}
		if ( template.hasValue( field ) ) {
			Value initializeExistingDocuments = template.getField( field ).getProperty( "InitializeExistingDocuments" );
			if ( initializeExistingDocuments == null && template.getType( field ) == 3 ) initializeExistingDocuments = new Value( false );
			if ( initializeExistingDocuments != null ) {
				Map<String, Value> values = new HashMap<String, Value>();
				values.put( field, initializeExistingDocuments );
				List<ColumnValue> columnValues = new ArrayList<ColumnValue>();
				statement = sqlMaker.updateAllRows( getMultiClientSystem(), multiClientDatastore, template, values, columnValues );
				try
				{
					recordset.prepareSQL( statement );
					setValues( recordset, columnValues );
					recordset.executeSQL( false, tracingId );
					recordset.closeSQL();
				}
		        catch( SQLException ex ) {
		    	    recordset.closeSQL();
		            throw new DatastoreException( ex );
		        }
			}
		}
    }
    
    /**
     * A null statement means nothing is executed.
     */
    public void updateColumn( DocumentTemplate template, String field ) throws DatastoreException {
    	
        String statement = sqlMaker.alterTableModifyColumn( getMultiClientSystem(), multiClientDatastore, template, field );
        if ( statement != null ) {
        	Recordset recordset = createRecordset();
			try {
				recordset.executeSQL( statement, tracingId );
				recordset.closeSQL();
			}
		    catch( SQLException ex ) {
		    	recordset.closeSQL();
		        throw new DatastoreException( ex );
			}
        }
    }
    
    /**
     * Drops each listed column, then lets checkTable, with update on, add them again from the
     * template.
     */
    public void recreateColumns( DocumentTemplate template, Set<String> fields ) throws DatastoreException {
    	
    	for ( String field: fields ) {
    		dropColumn( template, field );
    	}
    	checkTable( template, true, false, null, null );
    }

    public void dropColumn( DocumentTemplate template, String field ) throws DatastoreException {

        String statement = sqlMaker.alterTableDropColumn( getMultiClientSystem(), multiClientDatastore, template, field );
        Recordset recordset = createRecordset();
		try {
			recordset.executeSQL( statement, tracingId );
			recordset.closeSQL();
		}
        catch( SQLException ex ) {
            recordset.closeSQL();
            throw new DatastoreException( ex );
        }
	}
    
    /**
     * Like dropColumn but takes the raw column name, for columns that no field maps to.
     */
    public void dropColumnByColumnName( DocumentTemplate template, String columnName ) throws DatastoreException {

        String statement = sqlMaker.alterTableDropColumnByColumnName( getMultiClientSystem(), multiClientDatastore, template, columnName );
        Recordset recordset = createRecordset();
		try {
			recordset.executeSQL( statement, tracingId );
			recordset.closeSQL();
		}
        catch( SQLException ex ) {
            recordset.closeSQL();
            throw new DatastoreException( ex );
        }
	}
    
    public void dropTable( DocumentTemplate template ) throws DatastoreException {
    	dropTable( template, getMultiClientSystem() );
    }

    /**
     * multiClientMode picks the table variant to drop, independent of the current mode.
     */
    public void dropTable( DocumentTemplate template, boolean multiClientMode ) throws DatastoreException {
        
    	String statement = sqlMaker.dropTable( template, multiClientMode, multiClientDatastore );
        Recordset recordset = createRecordset();
		try {
			recordset.executeSQL( statement, tracingId );
			recordset.closeSQL();
		}
        catch( SQLException ex ) {
            recordset.closeSQL();
            throw new DatastoreException( ex );
        }
    }

    /**
     * Builds a Column to find the field's caption column; fields without one need no statement.
     */
    public void clearCapColumn( DocumentTemplate template, DocumentField field, DocumentLink link ) throws DatastoreException {

    	Column column = new Column( 
    		template, 
    		template.getIndex( field.getName() ),
    		documentLinkFormatPool,
    		sqlMaker,
    		getTemplateResolver(),
    		getUnicode()
    	);
        String captionColumn = column.getCaptionColumn();
        if ( captionColumn != null ) {
            String statement = sqlMaker.clearCapColumn( 
            	template, 
            	field, 
            	link, 
            	column, 
            	getMultiClientSystem(), 
            	multiClientDatastore 
            );
            Recordset recordset = createRecordset();
			try {
				recordset.executeSQL( statement, tracingId );
				recordset.closeSQL();
			}
            catch( SQLException ex ) {
                recordset.closeSQL();
                throw new DatastoreException( ex, Loc.untranslated( statement ) );
            }
        }
    }

    /**
     * Same lookup as clearCapColumn, but writes caption values through bind parameters.
     */
    public void updateCapColumn( DocumentTemplate template, DocumentField field, DocumentLink link ) throws DatastoreException {

        Column column = new Column( 
           	template, 
           	template.getIndex( field.getName() ),
           	documentLinkFormatPool,
           	sqlMaker,
           	getTemplateResolver(),
           	getUnicode()
       	);
        String captionColumn = column.getCaptionColumn();
        if ( captionColumn != null ) {
            List<ColumnValue> values = new ArrayList<ColumnValue>();
            String statement = sqlMaker.updateCapColumn( 
            	template, 
            	field, 
            	link, 
            	values, 
            	column, 
            	getMultiClientSystem(), 
            	multiClientDatastore 
            );
            Recordset recordset = createRecordset();
			try {
				recordset.prepareSQL( statement );
				setValues( recordset, values );
				recordset.executeSQL( false, tracingId );
				recordset.closeSQL();
			}
            catch( SQLException ex ) {
                recordset.closeSQL();
                throw new DatastoreException( ex, Loc.untranslated( statement ) );
            }
        }
    }    
    
    /**
     * Both entry points create the table only when it is missing; they never drop it.
     */
    public void checkSystemTables() throws DatastoreException {
    	createSystemTables( false );
	}
    public void createSystemTables() throws DatastoreException {
    	createSystemTables( false );
	}
    
    /**
     * Creates the shared collection table if it is missing, or recreates it when drop is true.
     * Creation errors are logged only in drop mode. After a first-time creation in multi-client
     * mode with auto migration, rows of the old single-client table are moved over; if that fails,
     * the new table is dropped and the error is rethrown.
     */
    public void createSystemTables( boolean drop ) throws DatastoreException {

    	// An existing table without drop means there is nothing to do.
    	boolean tableExists = tableExists( sqlMaker.collectionTableName( getMultiClientSystem() ) );
    	if ( tableExists && ! drop ) return;
		
    	DocumentTemplate template = collectionTemplate( getMultiClientSystem() );
    	 
    	if ( tableExists ) {
        	try {
        		if ( drop ) dropTable( template );
			}
			catch (Exception ex) {
				application.log( ex );
			}
    	}
    	
        try {
        	createTableImpl( template, true );
		}
		catch (Exception ex) {
			if ( drop ) {
				application.log( ex );
			}
		}
    	
    	if ( ClientManager.AUTO_MIGRATION && getMultiClientSystem() ) {
    		if ( ! tableExists ) {
    			if ( tableExists( sqlMaker.collectionTableName( false ) ) ) {
    				try {
	    				DocumentTemplate oldTemplate = collectionTemplate( false );
						migrateRowsToMultiClient( oldTemplate, true );
    				}
    				catch( Throwable ex ) {
    					logger.fatal( ex );
    					dropTable( template );
    					throw new RuntimeException( ex );
    				}
				}
    	    	// For the Rights datastore, rows are also copied and deleted between the txref and
    	    	// axref tables with the data prefix "^.|Rights|", if txref exists.
    	    	if ( getName().equals( "Rights" ) ) {
    				DocumentTemplate oldTemplate = collectionTemplate( false );
					if ( tableExists( "txref" ) ) {
						migrateRowsBetweenMultiClient( oldTemplate, "txref", "axref", "^.|Rights|" );
					}
    			}
    		}
    	}
    }

    /**
     * Builds the template that describes the collection table: owner link, collection name, sort
     * index, value type, value and caption, plus the client column in multi-client mode. Client,
     * owner, collection and index are added with the flag true, the value columns with false.
     */
    private DocumentTemplate collectionTemplate( boolean multiClientMode ) {
		Document document = new Document( application );
    	document.setType( sqlMaker.collectionTableName( multiClientMode ) );
        document.setProperty( "SQLName", new Value( sqlMaker.collectionTableName( multiClientMode ) ) );

    	if ( multiClientMode ) {
            document.addValue( CLIENT_COLUMN, new Value( (byte) 0 ), true );
            document.setProperty( CLIENT_COLUMN, "SQLName", new Value( CLIENT_COLUMN ) );
            document.setProperty( CLIENT_COLUMN, "Size", new Value( 10 ) );
    	}

        document.addValue( "sysDocument", new Value( (byte) 0 ), true );
        document.setProperty( "sysDocument", "SQLName", new Value( "sysDocument" ) );
        document.setProperty( "sysDocument", "Size", new Value( 120 ) );

        document.addValue( "sysCollection", new Value( "" ), true );
        document.setProperty( "sysCollection", "SQLName", new Value( "sysCollection" ) );
        document.setProperty( "sysCollection", "Size", new Value( 50 ) );

        document.addValue( "sysIndex", new Value( 0 ), true );
        document.setProperty( "sysIndex", "SQLName", new Value( "sysIndex" ) );

        document.addValue( "sysType", new Value( 0 ), false );
        document.setProperty( "sysType", "SQLName", new Value( "sysType" ) );

        document.addValue( "sysValue", new Value( "" ), false );
        document.setProperty( "sysValue", "SQLName", new Value( "sysValue" ) );
        document.setProperty( "sysValue", "Size", new Value( 255 ) );

        document.addValue( "sysCaption", new Value( "" ), false );
        document.setProperty( "sysCaption", "SQLName", new Value( "sysCaption" ) );
        document.setProperty( "sysCaption", "Size", new Value( 255 ) );
        
        // The document-based template lets SqlMaker treat the collection table like any template
        // table.
        return new DocumentBasedTemplate( document, name, false );
    }
    
    /**
     * Failures are logged, not thrown, despite the throws clause.
     */
    public void dropSystemTables() throws DatastoreException {

    	try {
    		DocumentTemplate template = collectionTemplate( getMultiClientSystem() );
    		dropTable( template );
    	}
    	catch ( Exception ex ) {
    		application.log( 0, "Could not drop " + sqlMaker.collectionTableName( getMultiClientSystem() ) + ". Reason: " + ex.toString() );
    	}
    }
    
    public void deleteAll( DocumentTemplate template ) throws DatastoreException {
    	deleteAll( getDefaultClient(), template );
    }
    
    /**
     * Deletes every row of the template's table for the given client access in one statement.
     */
    public void deleteAll( ClientAccess clientAccess, DocumentTemplate template ) throws DatastoreException {
		Recordset recordset = createRecordset();
		try {
			String statement = sqlMaker.deleteAll( fullFeatured, getMultiClientSystem(), multiClientDatastore, clientAccess, template );
			recordset.executeSQL( statement, tracingId );
			recordset.closeSQL();
		}
		catch( SQLException ex ) {
			application.log( ex );
			recordset.closeSQL();
			throw new DatastoreException( ex );
		}
	}

	/**
	 * With deleteFirst, the target is first emptied for the default client, then rows are copied.
	 */
	public void copyAll( DocumentTemplate oldTemplate, DocumentTemplate newTemplate, boolean deleteFirst ) throws DatastoreException {
		if ( deleteFirst ) deleteAll( newTemplate );
		Recordset recordset = createRecordset();
		try {
			String statement = sqlMaker.copyAll( getMultiClientSystem(), multiClientDatastore, oldTemplate, newTemplate );
			recordset.executeSQL( statement, tracingId );
			recordset.closeSQL();
		}
		catch( SQLException ex ) {
			application.log( ex );
			recordset.closeSQL();
			throw new DatastoreException( ex );
		}
	}

	/**
	 * Copies rows into the multi-client table, then drops the single-client table. If the copy
	 * fails, the old table is kept.
	 */
	public void migrateRowsToMultiClient( DocumentTemplate template, boolean isCollectionTable ) throws DatastoreException {
		Recordset recordset = createRecordset();
		try {
			String statement = sqlMaker.migrate2MultiClient( multiClientDatastore, template, isCollectionTable );
			recordset.executeSQL( statement, tracingId );
			recordset.closeSQL();
			dropTable( template, false );
		}
		catch( SQLException ex ) {
			application.log( ex );
			recordset.closeSQL();
			throw new DatastoreException( ex );
		}
	}

	/**
	 * Copy and delete run as two statements. If the delete fails, the copied rows exist in both
	 * places and a DatastoreException is thrown.
	 */
	private void migrateRowsBetweenMultiClient( DocumentTemplate template, String sourcePrefix, String targetPrefix, String dataPrefix ) throws DatastoreException {
		Recordset recordset = createRecordset();
		try {
			String copyStatement = sqlMaker.copyBetweenMultiClient( multiClientDatastore, template, sourcePrefix, targetPrefix, dataPrefix );
			recordset.executeSQL( copyStatement, tracingId );
			recordset.closeSQL();
			String deleteStatement = sqlMaker.deleteFromMultiClient( template, sourcePrefix, dataPrefix );
			recordset.executeSQL( deleteStatement, tracingId );
			recordset.closeSQL();
		}
		catch( SQLException ex ) {
			application.log( ex );
			recordset.closeSQL();
			throw new DatastoreException( ex );
		}
	}

	/**
	 * Collection fields (type 7) have no column of their own, so they always count as present.
	 */
	public boolean fieldExists( DocumentTemplate document, String fieldname ) {
        if ( document.getType( fieldname ) == 7 ) {
            return true;
        }
		int index = document.getIndex( fieldname );
		String columnName = sqlMaker.columnName( document, index );
        return columnExists( document, columnName );
    }

    @Deprecated
    public boolean columnExists( Document document, String columnName ) {
        String tableName = sqlMaker.tableName( new DocumentBasedTemplate( document, name, false ), getMultiClientSystem(), multiClientDatastore );
        return columnExists( tableName, columnName );
    }

    private boolean columnExists( DocumentTemplate document, String columnName ) {
        String tableName = sqlMaker.tableName( document, getMultiClientSystem(), multiClientDatastore );
        return columnExists( tableName, columnName );
    }

    /**
     * Any SQLException counts as a missing column, so connection problems also yield false.
     */
    public boolean columnExists( String tableName, String columnName ) {
        
    	String statement = sqlMaker.columnExists( tableName, columnName );
        Recordset recordset = createRecordset();
		try {
			recordset.prepareSQL( statement );
			recordset.executeSQL( false, tracingId );
		}
        catch( SQLException ex ) {
            logger.info( "Column '" + columnName + "' could not be found. Reason: " + ex );
            recordset.closeSQL();
            return false;
        }
        recordset.closeSQL();
        return true;
    }

    /**
     * A document without a template is wrapped in a document-based one for the name lookup.
     */
    public boolean tableExists( Document document ) {
    	
    	DocumentTemplate template = document.getTemplate();
    	if ( template == null ) {
        	template = new DocumentBasedTemplate( document, name, false );
    	}
    	
        return tableExists( template );        
    }
    
    public boolean tableExists( DocumentTemplate template ) {
        String tableName = sqlMaker.tableName( template, getMultiClientSystem(), multiClientDatastore );
        return tableExists( tableName );        
    }

    /**
     * Any SQLException means false, including connection errors; the exception is logged at info
     * level.
     */
    public boolean tableExists( String tableName ) {

        String statement = sqlMaker.tableExists( tableName );
        Recordset recordset = createRecordset();
        try {
			recordset.prepareSQL( statement );
			recordset.executeSQL( false, tracingId );
			recordset.closeSQL();
			return true;
		}
        catch( SQLException ex ) {
            logger.info( "Exception while testing if table exist", ex );
            recordset.closeSQL();
            return false;
        }
    }
    
    /**
     * Decides whether a query filters on collection data, which the SQL path cannot check. True
     * when the template has a persistent collection and some flattened token of type 6, with an
     * operator other than 10, applies to this type (or to no type) and either names no field or
     * names a persistent collection field.
     */
    private boolean queryCollection( DocumentTemplate template, Query query ) {
        
        boolean hasPersistentCollection = false;
        for ( int i = 0; i < template.size(); i++ ) {
        	DocumentField field = template.getField( i );
        	if ( isPersistentCollection( field ) ) {
                hasPersistentCollection = true;
            }
        }
        if( ! hasPersistentCollection ) return false;
        
        for ( int q = 0; q < query.size(); q++ ) {
            QueryExpression expression = query.get( q );
    		List<QueryExpressionToken> tokens = expression.flatten( false, query.size() == 1 );
	        for( int t = 0; t < tokens.size(); t++ ) {
	        	QueryExpressionToken token = tokens.get( t );
	        	
				if( 
					token.type == 6
					&& 
					token.queryExpression.operator != 10
					&&
					( token.queryExpression.getDocumentType() == null
					||
					token.queryExpression.getDocumentType().equals( template.getType() ) )) {
	        					
					if ( ! token.queryExpression.hasField() ) {
		       			if ( hasPersistentCollection ) return true; 
	        		}
					else {
		        		if ( template.hasValue( token.queryExpression.getFieldName() ) ) {
		        			DocumentField field = template.getField( token.queryExpression.getFieldName() );
		    	        	if ( isPersistentCollection( field ) ) {
		        				return true; 
		    	        	}
		        		}
		        	}
	        	}
	        }
        }
        return false;
    }

    /**
     * autoFill runs only when checkTable created the table.
     */
    @Deprecated
    public void checkTable( Document template ) throws DatastoreException {
        if ( checkTable( new DocumentBasedTemplate( template, name, false ), true, false, null, null ) ) {
            autoFill( template.getTemplate(), autoFillDatastore );
        }
    }

    /**
     * Brings one template's table in line with the template and returns true when it created a new
     * table that still needs autoFill. Returns false without work when bsm.sql.check is false or
     * the template is a data view. Missing field and caption columns are added only with update,
     * system columns always. An SQL error in the link or caption repairs returns false before
     * indexes and constraints are updated.
     */
    public boolean checkTable( DocumentTemplate template, boolean update, boolean createOnly, Set<String> xrefOk, Set<String> xrefNotOk ) throws DatastoreException {
    	
    	if ( ! Value.toBoolean( System.getProperty( "bsm.sql.check", "true" ) ) ) return false;

        // xref tables are checked before the main table; results go into xrefOk and xrefNotOk for
        // checkTables.
        if ( getMultiClientSystem() && xref ) {
            boolean ok = checkXrefTable( template );
            if ( ok ) {
                if ( xrefOk != null ) xrefOk.add( template.getType() );
            }
            else {
                if ( xrefNotOk != null ) xrefNotOk.add( template.getType() );
            }
        }
        
        Recordset recordset = createRecordset();
        if ( getDataViewService() != null && template.getProperty( "DataViewType" )!= null ) {
            return false;
        }
        boolean result = false;
        if ( ! tableExists( template ) ) {
            BsmLogger.logger.fatal( "No table found for template '" + template + "'" );
            if ( update ) {
                createTable( template );
                result = true;
                // Auto migration: if the template has no explicit SQL name and a single-client
                // table exists, that table is first checked in single-client mode, then its rows
                // are migrated. result becomes false because the table now holds data and needs no
                // autoFill.
                if ( ClientManager.AUTO_MIGRATION && getMultiClientSystem() && J.isEmpty( template.getSQLName() ) ) {
                	if ( tableExists( sqlMaker.tableName( template, false, multiClientDatastore ) ) ) {
    					// Multi-client mode is off only for the nested check and is restored in
    					// finally.
    					setMultiClientSystem( false );
    					try {
    						checkTable( template, true, false, null, null );
						}
    					finally {
    						setMultiClientSystem( true );
						}
    					try {
    						result = false;
							migrateRowsToMultiClient( template, false );
        				}
        				catch( Throwable ex ) {
        					logger.fatal( ex );
        					dropTable( template );
        					throw new RuntimeException( ex );
        				}
                	}
                }
            }
        }
        else if( ! createOnly ) {
            
            // NULLs in both access columns are filled with fixed defaults.
            if( template.getUseAccessRights() ) {
                replaceNulls( template, ACCESS_COLUMN, "0:0:0:5555" );
                replaceNulls( template, ACCESS_COLUMN_OLD, "no" );
            }
            
            for ( int i = 0; i < template.size(); i++ ) {
                DocumentField field = template.getField( i );
                if ( field.isPersistent() ) {
                    if ( ! fieldExists( template, template.getName( i ) ) ) {
                        log( "No column found for field '" + template.getName( i ) + "' in template '" + template + "'" );
                        if ( update ) {
                            addColumn( template, template.getName( i ), false );
                        }
                    }
                    if ( field.getType() == 8 ) {
                        Column column = new Column( template, i, documentLinkFormatPool, sqlMaker, getTemplateResolver(), getUnicode() );
                        String captionColumn = column.getCaptionColumn();
                        if ( captionColumn != null ) {
                            if ( ! columnExists( template, captionColumn ) ) {
                                log( "No column '" + captionColumn + "' found. in template '" + template + "'" );
                                if ( update ) {
                                    addColumn( template, captionColumn, true );
                                }
                            }
                        }
                    }
                }
            }

            if ( fullFeatured ) {
                // On MySQL, a missing sysNoTs column means timestamp columns have not been
                // converted yet; they are converted once and the marker column is added.
                if ( recordset.getSQL().isMySql() && ! columnExists( template, NO_TIMSTAMP_COLUMN ) ) {
                	convertTimestamp2Datetime( template );
                    addColumn( template, NO_TIMSTAMP_COLUMN, false );
                }
                // When the new access column is added and the old one exists, the old values are
                // copied over with accessOld2New.
                if ( ! columnExists( template, ACCESS_COLUMN ) ) {
                    addColumn( template, ACCESS_COLUMN, false );
                    if ( columnExists( template, ACCESS_COLUMN_OLD ) ) {
                    	accessOld2New( template );
                    }
                }
                if ( ! columnExists( template, ACCESS_COLUMN_OLD ) ) {
                    addColumn( template, ACCESS_COLUMN_OLD, false );
                }

                if ( ! columnExists( template, "sysUnique" ) ) addColumn( template, "sysUnique", false );
                if ( ! columnExists( template, "sysCreated" ) ) addColumn( template, "sysCreated", false );
                if ( ! columnExists( template, "sysCreatedBy" ) ) addColumn( template, "sysCreatedBy", false );
                if ( ! columnExists( template, "sysChanged" ) ) addColumn( template, "sysChanged", false );
                if ( ! columnExists( template, "sysChangedBy" ) ) addColumn( template, "sysChangedBy", false );

                if( getMultiClientSystem()
                        && ! columnExists( template, CLIENT_COLUMN ) ) {
                    addColumn( template, CLIENT_COLUMN, false );
                }
            }
        }

        // For every persistent link field, links are converted to the simple format when a link
        // format applies. Outside the History datastore, caption columns are fixed as well. The
        // number of changed rows is logged.
        for ( int i = 0; i < template.size(); i++ ) {
            
            DocumentField field = template.getField( i );
            if ( field.isPersistent() && field.getType() == 8 ) {
                
                DocumentTemplate targetTemplate = DocumentUtils.findTargetTemplate( getTemplateResolver(), field, getName() );
                if ( targetTemplate != null ) {
                    DocumentLinkFormat documentLinkFormat = getLinkFormat( template, field, targetTemplate, documentLinkFormatPool );
                    if ( documentLinkFormat != null ) {
                	    String statement = sqlMaker.makeSimpleLinks( template, targetTemplate, field, getMultiClientSystem(), multiClientDatastore );
                		recordset = createRecordset();
                	    int count = 0;
                	    try {
                		    count = recordset.executeSQL( statement, tracingId );
                		    recordset.closeSQL();
                	    } 
                        catch( SQLException ex ) {
                    	    recordset.closeSQL();
                		    application.log( ex, statement );
                	    	return false;
                        }
                	    if ( count > 0 ) {
                		    application.log( "Successfully migrated links in " + template.getType() + "." + field.getName() + " to simple format" );
                	    }
                    }
                }
                if ( fullFeatured && ! J.equal( "History", getName() ) ) {
                    Column column = new Column( template, i, documentLinkFormatPool, sqlMaker, getTemplateResolver(), getUnicode() );
                	String captionColumn = column.getCaptionColumn();
                	if ( captionColumn != null ) {                    
                		String statement = sqlMaker.fixNotEmptyCapColumns( template, getMultiClientSystem(), multiClientDatastore, captionColumn, field );
                		recordset = createRecordset();
                		int count = 0;
                		try {
                			count = recordset.executeSQL( statement, tracingId );
                			recordset.closeSQL();
                		} 
                		catch( SQLException ex ) {
                			recordset.closeSQL();
                			application.log( ex );
                			return false;
                		}
                		if ( count > 0 ) {
                			application.log( "Successfully fixed non empty cap-Columns for " + template.getType() + "." + field.getName() + " to simple format. Fixed rows: " + count );
                		}
                	}
                }
            }
        }
        // Indexes and constraints are updated last, after all columns exist.
        updateIndexesAndConstraints( template );
        return result;
    }

    public void setTemplateResolver( TemplateResolver templateResolver ) {
    	this.templateResolver = templateResolver;
    }

    /**
     * Falls back to the application as template resolver when none has been set.
     */
    private TemplateResolver getTemplateResolver() {
    	if ( templateResolver != null ) return templateResolver;
    	return application;
    }

    /**
     * Creates the per-template collection table and copies the template's rows into it from the
     * shared table. An existing table counts as success without copying. Any failure drops the
     * partly built table in finally and returns false.
     */
    private boolean checkXrefTable( DocumentTemplate parentTemplate ) {

        String tableName = sqlMaker.collectionTableName( parentTemplate );
        boolean tableExists = tableExists( tableName );
        
        if ( tableExists ) {
            return true;
        }
        
        boolean success = false;
        DocumentTemplate template = collectionTemplate( true );
        
        try {
        	String statement = sqlMaker.createTable( getMultiClientSystem(), multiClientDatastore, template, tableName, true, new ArrayList<String>() );
            Recordset recordset = createRecordset();
    		try {
    			recordset.executeSQL( statement, tracingId );
    			recordset.closeSQL();
    		} 
            catch( SQLException ex ) {
        	    recordset.closeSQL();
                application.log( ex );
                return false;
            }
    		statement = sqlMaker.copyToXref( template, tableName, parentTemplate );
    		recordset = createRecordset();
    		try {
    			recordset.executeSQL( statement, tracingId );
    			recordset.closeSQL();
    		} 
            catch( SQLException ex ) {
        	    recordset.closeSQL();
                application.log( ex );
                return false;
            }
            application.log( "Successfully created and filled xref table '" + tableName + "'" );
        	success = true;
        }
		catch (Exception ex) {
			application.log( ex );
			return false;
		}
        finally {
        	if ( ! success ) {
        		String statement = sqlMaker.dropTable( tableName );
        		Recordset recordset = createRecordset();
        		try {
        			recordset.executeSQL( statement, tracingId );
        			recordset.closeSQL();
        		} 
                catch( SQLException ex ) {
            	    recordset.closeSQL();
                }
        	}
        }
        return success;
    }

    /**
     * Drops the template's xref table if it exists; errors are ignored.
     */
    private void deleteXrefTable( DocumentTemplate parentTemplate ) {
        String tableName = sqlMaker.collectionTableName( parentTemplate );
        boolean tableExists = tableExists( tableName );
        if ( ! tableExists ) return;
        String statement = sqlMaker.dropTable( tableName );
		Recordset recordset = createRecordset();
		try {
			recordset.executeSQL( statement, tracingId );
			recordset.closeSQL();
		} 
        catch( SQLException ex ) {
    	    recordset.closeSQL();
        }
    }

    /**
     * Removes the template's rows from the shared collection table once its xref table is in
     * place; errors are only logged.
     */
    private void deleteOldXrefs( DocumentTemplate parentTemplate ) {
        try {
        	String statement = sqlMaker.deleteFromSysCollections( parentTemplate );
            Recordset recordset = createRecordset();
    		try {
    			recordset.executeSQL( statement, tracingId );
    			recordset.closeSQL();
    		} 
            catch( SQLException ex ) {
        	    recordset.closeSQL();
                application.log( ex );
            }
        }
        catch( Exception ex ) {
            application.log( ex );
        }
    }

	/**
	 * Does nothing when the column does not exist.
	 */
	private void replaceNulls( DocumentTemplate template, String columnName, String replacement ) throws DatastoreException {

		if( columnExists( template, columnName ) ) {
        	
			String statement = sqlMaker.replaceNulls( getMultiClientSystem(), multiClientDatastore, template, columnName, replacement );
            Recordset recordset = createRecordset();
    		try {
    			recordset.executeSQL( statement, tracingId );
    			recordset.closeSQL();
    		} 
            catch( SQLException ex ) {
        	    recordset.closeSQL();
                throw new DatastoreException( ex, new LocalizedString( "Error", "Error in sql statement '$0'", statement ) );
            }
        }
    }    

	/**
	 * Checks the system tables, then each template's table, logging any check that takes longer
	 * than 5 seconds. With update, autoFill runs only for tables that checkTable created. If any
	 * xref table failed, every template's xref table is dropped so all types keep using the shared
	 * table; otherwise the shared rows of types with a working xref table are deleted.
	 */
	public void checkTables( boolean update, boolean createOnly ) {

        try {
            checkSystemTables();
        } 
        catch( DatastoreException ex ) {
            application.log( ex, "Error while checking system tables" );
        }

        // Tables created in this pass, to be autofilled once all tables exist.
        Set<DocumentTemplate> createdTables = new HashSet<DocumentTemplate>();
        Set<String> xrefOk = new HashSet<String>();
        Set<String> xrefNotOk = new HashSet<String>();

        for ( DocumentTemplate template: Templates.getGlobalTemplates( getName() ) ) {
            try {
            	StopWatch watch = new StopWatch( "Check table " + template );
                if ( checkTable( template, update, createOnly, xrefOk, xrefNotOk ) ) {
                	createdTables.add( template );
                }
            	String message = watch.stop();
            	if ( watch.getDuration() > 5000 ) {
            		application.log( 0, message );
            	}
            } 
            catch( DatastoreException ex ) {
                application.log( ex, "Error while checking table for template '" + template + "'" );
            }
        }
        if( update ) {
            for ( DocumentTemplate template: Templates.getGlobalTemplates( getName() ) ) {
                try {
                    if ( createdTables.contains( template ) ) {
                        autoFill( template, autoFillDatastore );
                    }
                }
                catch (DatastoreException ex) {
                    application.log( ex, "Error while checking table for template '" + template + "'" );
				}
                catch (Throwable ex) {
                    application.log( ex, "Error while checking table for template '" + template + "'" );
				}
            }
        }
        // One xref failure is enough to drop every template's xref table.
        if ( xrefNotOk.size() > 0 ) {
            application.log( "Error creating xref tables for templates: " + xrefNotOk );
            for ( DocumentTemplate template: Templates.getGlobalTemplates( getName() ) ) {
                deleteXrefTable( template );
            }
        }
        else if ( xrefOk.size() > 0 ) {
            for ( DocumentTemplate template: Templates.getGlobalTemplates( getName() ) ) {
                if ( xrefOk.contains( template.getType() ) ) {
                    deleteOldXrefs( template );
                }
            }
        }
    }
    
    /**
     * Drops the system tables and every existing template table, logging failures and continuing.
     */
    public void dropTables() {

        try {
            dropSystemTables();
        } 
        catch( DatastoreException ex ) {
            application.log( ex, "Error while dropping system tables" );
        }
    	
        for ( DocumentTemplate template: Templates.getGlobalTemplates( getName() ) ) {
            if ( tableExists( template ) ) {
		        try {
		            dropTable( template );
		        }
		        catch (DatastoreException ex) {
		            application.log( ex, "Error while dropping table for template '" + template + "'" );
				}
            }
    	}
    }

    /**
     * Any row returned by the legacy-link check means old-style links exist. Without
     * needDocumentLinkCheck this is only reported.
     */
    private boolean documentLinksOK() throws DatastoreException {
		Recordset collectionRecordset = createRecordset();
    	try {
    		String statement = sqlMaker.checkLegacyDocumentLinks( getMultiClientSystem() );
    		collectionRecordset.executeSQL( statement, tracingId );

    		boolean ok = true;
    		if ( collectionRecordset.nextResultRow() ) {
    			ok = false;
    		}
    		collectionRecordset.closeSQL();

    		if ( ! ok && ! needDocumentLinkCheck ) {
    			String warning = "There seem to be old-style document links in the " + sqlMaker.collectionTableName( getMultiClientSystem() ) +
    				" table. If you think, they need be transformed into new style links, set the property: " + 
    				" com.cyteto.sql.needDocumentLinkCheck=1";
    			application.log( warning );
    			System.out.println( warning );
    		}
    		return ok;
    	} 
        catch( SQLException ex ) {
        	application.log( ex );
            throw new DatastoreException( ex );
        }
	}
    
    /**
     * One-off conversion of stored links. Each template with persistent link or collection fields
     * is loaded fully, each link is reloaded through the application and written back, and each
     * collection is marked changed so it is rewritten. Documents with link keys are deleted and
     * reinserted because their key changes; others are updated with their changed values only.
     */
    public void checkDocumentLinks() {

    	application.startTransaction( "Check Document Links" );

    	try {
    		if ( documentLinksOK() ) {
    			return;
    		}
		}
		catch (DatastoreException ex) {
			application.log( ex );
		}
    	
    	if ( ! needDocumentLinkCheck ) {
    		return;
    	}
    	
		// Transfer mode changes how SqlMaker binds links for the rest of the pass; it is switched
		// off again at the end.
		sqlMaker.setDocumentLinkTransferMode( true );
		boolean actionsActivatedSaved = actionsActivated();
		activateActions( false );

		// gehe alle Dokumenttypen mit Keys und DocumentLink-Feldern durch
		for ( DocumentTemplate template: Templates.getGlobalTemplates( getName() ) ) {

			// Optional system property that restricts the pass to one document type.
			if ( System.getProperty( "com.cyteto.sql.checkDocumentTypesFor" ) != null ) {
				if ( ! template.getType().equals( System.getProperty( "com.cyteto.sql.checkDocumentTypesFor" ) ) ) {
					continue;
				}
			}

			boolean containsDocumentLinks = false;
			boolean keysAreDocumentLinks = false;
			for ( int f=0; f<template.size(); f++ ) {
				DocumentField field = template.getField( f );
				if ( field.isPersistent() && ( template.getType( f ) == 8 || template.getType( f ) == 7 ) ) {
					containsDocumentLinks = true;
					if ( template.isKey( f ) ) keysAreDocumentLinks = true;
				}
			}
			if ( ! containsDocumentLinks ) continue;

			// Laden der Dokumente
			application.log( template.getType() );
			Query query = new Query(); 
			query.setAccessControl( false );
			// LOAD_ALL ensures collections are read, so they can be rewritten below.
			query.setSpecialProperty( SQLDatastore.LOAD_ALL, new Value( true ) );
			query.setDocumentType( template.getType() );
			CollectionDocument documents = query( query );
			
			for ( int d=0; d<documents.getDocumentCount(); d++ ) {
				Document document = documents.getDocument( d );
				
				application.log( "  d(" + ( d+1 ) + "/" + documents.getDocumentCount() + ")=" + document );

				for ( int f=0; f<document.size(); f++ ) {
					
					if ( document.isPersistent( f ) && document.getType( f ) == 8 ) {
						DocumentLink link = document.documentLinkValue( f );
						if ( link != null ) {
	                        try {
	                            link.setAccessControl( false );
	                            // Linked documents that no longer exist keep their old link.
	                            Document linkedDocument = application.getDocument( link );
	                            document.setValue( f, new DocumentLink( linkedDocument ) );
	                            application.log( "    l=" + linkedDocument );
	                        }
	                        catch (DataNotFoundException ex) {
	                        }
	                        catch (Exception ex) {
	                            application.log( ex );
							}
	                    }
					}
					else if ( document.getType( f ) == 7 ) {
						document.getValue( f ).setChanged();
						application.log( "    c=" + document.getName( f ) + " " + document.collectionValue( f ) );
					}
				}
				// A changed key changes the row's identity, so an update in place would not reach
				// it.
				if ( keysAreDocumentLinks ) {
					try {
						delete( document, "Shredder" );
					}
					catch (Exception ex) {
						application.log( ex );
					}
					try {
						insert( document );
					}
					catch (Exception ex) {
						application.log( ex );
					}
				}
				else {
					try {
						update( document, UpdateHints.CHANGED_ONLY );
					}
					catch (Exception ex) {
						application.log( ex );
					}
				}
			}
		}
		
		activateActions( actionsActivatedSaved );
		sqlMaker.setDocumentLinkTransferMode( false );
	}

	/**
	 * Delegates to SqlMaker for the current client mode.
	 */
	public boolean getTableNamesLowerCase() {
		return sqlMaker.getTableNamesLowerCase( getMultiClientSystem() );
	}

	public String getExternalDatastoreName() {
		return externalDatastoreName;
	}

	/**
	 * A name equal to this datastore's own is ignored, leaving the previous value.
	 */
	public void setExternalDatastoreName(String externalDatastoreName) {
		if ( ! J.equal( externalDatastoreName, getName() ) ) {
			this.externalDatastoreName = externalDatastoreName;
		}
	}

	public boolean getNeedDocumentLinkCheck() {
		return needDocumentLinkCheck;
	}
	public void setNeedDocumentLinkCheck( boolean needDocumentLinkCheck ) {
		this.needDocumentLinkCheck = needDocumentLinkCheck;
	}

    /**
     * Describes how one template field maps to a result column: datatype, optional SQLType
     * override, Unicode handling and, for link fields, the link format and caption column.
     */
    public static class Column {
        
        private int fieldIndex;
        private byte datatype;
    	private String sqlType;
    	private DocumentLinkFormat documentLinkFormat;
    	private String captionColumn;
    	private boolean unicode;

    	public Column( DocumentTemplate template, int index, DocumentLinkFormatPool documentLinkFormatPool, SqlMaker sqlMaker, TemplateResolver templateResolver, boolean datastoreUnicode ) {
    		
    		this.fieldIndex = index;
    		DocumentField field = template.getField( index );
    		this.fieldName = field.getName();
    		toString = template.getType() + "." + fieldName;
    		datatype = field.getType();
            Value property = field.getProperty( "SQLType" );
            if( property != null ) {
                sqlType = property.stringValue();
            }
            
            this.unicode = 
                UnicodeColumns.isUnicode( datastoreUnicode, template, field.getName() );
            
            // Caption columns exist only for type 8 fields. The name defaults to "cap" plus the
            // field name (field Customer gives capCustomer), can be replaced with the
            // CaptionColumn property, and is switched off by UseCaptionColumn=false; either name
            // passes through censorColumn.
            if ( field.getType() == 8 ) {

            	DocumentTemplate targetTemplate = DocumentUtils.findTargetTemplate( templateResolver, field, sqlMaker.getDatastoreName() );
            	
            	this.documentLinkFormat = SQLDatastore.getLinkFormat( template, field, targetTemplate, documentLinkFormatPool );

            	boolean useCaptionColumn = true;
            	property = field.getProperty( "UseCaptionColumn" );
                if( property != null ) {
                	useCaptionColumn = property.booleanValue();
                }
                if ( useCaptionColumn ) {
                    property = field.getProperty( "CaptionColumn" );
                    if( property != null ) {
                    	captionColumn = sqlMaker.censorColumn( property.stringValue() );
                    }
	                else {
	                    captionColumn = sqlMaker.censorColumn( "cap" + template.getName( fieldIndex ) );
	                }
            	}
            }
    	}
    	
		public String getFieldName() {
			return fieldName;
		}

		public boolean isUnicode() {
            return unicode;
        }
		
		public int getFieldIndex() {
			return fieldIndex;
		}

		public byte getDatatype() {
			return datatype;
		}

		public String getSqlType() {
			return sqlType;
		}

		public void setSqlType(String sqlType) {
			this.sqlType = sqlType;
		}

		public DocumentLinkFormat getDocumentLinkFormat() {
			return documentLinkFormat;
		}

		public void setDocumentLinkFormat(DocumentLinkFormat documentLinkFormat) {
			this.documentLinkFormat = documentLinkFormat;
		}

		public String getCaptionColumn() {
			return captionColumn;
		}

		public void setCaptionColumn(String captionColumn) {
			this.captionColumn = captionColumn;
		}

		/**
		 * Set once in the constructor as type and field name, such as Order.Customer.
		 */
		private String toString;
		private String fieldName;
    	
    	@Override
    	public String toString() {
    		return toString;
    	}
	}
    
    /**
     * Bind value for one statement parameter, carrying the link format used to write document
     * links, a key flag and Unicode handling.
     */
    public static class ColumnValue {

    	private Value value;
    	private DocumentLinkFormat documentLinkFormat;
    	private boolean isKey = false;
        private boolean unicode;
    	
    	public ColumnValue( Value value, boolean unicode ) {
    		this( value, null, unicode );
    	}

		public ColumnValue( Value value, DocumentLinkFormat documentLinkFormat, boolean unicode ) {
			this.value = value;
			this.documentLinkFormat = documentLinkFormat;
            this.unicode = unicode;
		}

		/**
		 * Derives the link format and Unicode handling from the template field through Column, and
		 * the key flag from the template.
		 */
		public ColumnValue( 
			DocumentTemplate template, 
			int index, 
			Value value, 
			DocumentLinkFormatPool documentLinkFormatPool, 
			SqlMaker sqlMaker,
			TemplateResolver templateResolver,
			boolean datastoreUnicode
			) {
			this.value = value;
			this.isKey = template.isKey( index );

			Column column = new Column( template, index, documentLinkFormatPool, sqlMaker, templateResolver, datastoreUnicode );
			this.documentLinkFormat = column.getDocumentLinkFormat();
			this.unicode = column.isUnicode();
		}

		public Value getValue() {
			return value;
		}

		public void setValue(Value value) {
			this.value = value;
		}

		public DocumentLinkFormat getDocumentLinkFormat() {
			return documentLinkFormat;
		}

		public void setDocumentLinkFormat(DocumentLinkFormat documentLinkFormat) {
			this.documentLinkFormat = documentLinkFormat;
		}

		public boolean isKey() {
			return isKey;
		}

		public void setIsKey(boolean isKey) {
			this.isKey = isKey;
		}

        public boolean getUnicode() {
            return unicode;
        }

		@Override
		public String toString() {
    		return "" + value;
    	}
    }
    
    /**
     * Sends a fixed statement with no parameters to the database.
     */
    public void shutDownServer() throws SQLException {
    	Recordset recordset = createRecordset();
    	recordset.executeSQL( "SHUTDOWN COMPACT", tracingId );
    	recordset.closeSQL();
    }

	public boolean isFullFeatured() {
		return fullFeatured;
	}

	public String getAutoFillDatastore() {
		return autoFillDatastore;
	}

	/**
	 * Copies old access values into the new access column with one statement.
	 */
	public void accessOld2New(DocumentTemplate template) throws DatastoreException {
		
	    String statement = sqlMaker.updateAccessColumn( getMultiClientSystem(), multiClientDatastore, template );
	    Recordset recordset = createRecordset();
		try {
			recordset.executeSQL( statement, tracingId );
			recordset.closeSQL();
		} 
	    catch( SQLException ex ) {
    	    recordset.closeSQL();
	        application.log( ex );
	        throw new DatastoreException( ex );
	    }
	}
	
	/**
	 * Converts each persistent type 5 field with its own statement; the first failure stops the
	 * loop.
	 */
	private void convertTimestamp2Datetime(DocumentTemplate template) throws DatastoreException {

		Recordset recordset = createRecordset();
		
	    for ( int i = 0; i < template.size(); i++ ) {
	    	
	    	DocumentField field = template.getField( i );
	    	if ( field.isPersistent() && field.getType() == 5 ) {
				String statement = sqlMaker.convertTimestamp2Datetime( getMultiClientSystem(), multiClientDatastore, template, field );
				try {
					recordset.executeSQL( statement, tracingId );
					recordset.closeSQL();
				} 
			    catch( SQLException ex ) {
			    	recordset.closeSQL();
			        application.log( ex );
			        throw new DatastoreException( ex );
			    }
	    	}
	    }
	}

	/**
	 * Only on MySQL; for other databases nothing happens.
	 */
	public void fixTimestamp(DocumentTemplate template, String fieldName, String newType) throws DatastoreException {
		
		if ( ! sql.isMySql() ) return;

    	DocumentField field = template.getField( fieldName );
    	if ( field.isPersistent() ) {
			String statement = sqlMaker.fixTimestamp( getMultiClientSystem(), multiClientDatastore, template, field, newType );
		    Recordset recordset = createRecordset();
			try {
				recordset.executeSQL( statement, tracingId );
				recordset.closeSQL();
			} 
		    catch( SQLException ex ) {
	    	    recordset.closeSQL();
		        application.log( ex );
		        throw new DatastoreException( ex );
		    }
    	}
	}

	/**
	 * addNewFields true means createOnly false, so existing tables also get new columns.
	 */
	@Override
	public void checkStructureImpl( boolean addNewFields ) {
		checkTables( true, ! addNewFields );
    }

    public SqlMaker getSqlMaker() {
    	return sqlMaker;
    }

    /**
     * Without InitClient configured, every client counts as initialised. Otherwise the result is
     * true as soon as one relevant template has a document for the client, and MAX_RESULT_SIZE 1
     * keeps each probe to one row. The standard client probes all templates; others probe
     * multi-client InitClient templates, plus User in the Rights datastore.
     */
    @Override
    public boolean isInitializedForClient( Client client, boolean forLogin ) {
    
    	if ( ! getConfig().getInitClient() ) return true;
    	
    	for ( DocumentTemplate template: Templates.getGlobalTemplates( getName() ) ) {
    		
    		if ( ( client.isStandardClient() || ( template.getInitClient() && template.getMultiClient() ) ) || ( getName().equals( "Rights" ) && template.getType().equals( "User" ) )) {
    			if ( template.getType().equals( "TimeTracking" ) ) continue;
    			Query query = Query.create( false, template.getType() );
    			query.setSpecialProperty( MAX_RESULT_SIZE, new Value( 1 ) );
    			query.setClientAccess( new SimpleClientAccess( client.getId() ) );
    			if ( query( query ).getDocumentCount() > 0 ) return true;
    		}
    	}
    	return false;
    }

	/**
	 * Copies every document of each multi-client InitClient template from templateClient to
	 * client, skipping documents the client already has. Actions, history and listeners stay off
	 * during the copy and are restored in finally. A failed save is written to log and the copy
	 * goes on.
	 */
	@Override
	public void initialize( Client client, Client templateClient, MemoryLog log ) {

		boolean actions = actionsActivated();
		boolean historyOn = getHistoryOn();
		boolean listenersOn = getListenersOn();
		try {
	    	activateActions( false );
	    	setHistoryOn( false );
	    	setListenersOn( false );
	    	
	    	for ( DocumentTemplate template: Templates.getGlobalTemplates( getName() ) ) {
	        	
	    		if ( ! template.isPersistent() ) continue;
	    		if ( ! template.getMultiClient() || ! template.getInitClient() || template.getType().equals( "TimeTracking" ) ) continue;
	    	
	    		Query query = Query.create( false, template.getType() );
	    		query.setSpecialProperty( LOAD_ALL, new Value( true ) );
	    		query.setClientAccess( new SimpleClientAccess( templateClient.getId() ) );
	    		CollectionDocument allDocuments = query( query );
	
	    		String clientId = client.getId();
	    		
	    		for( Iterator<Document> i = allDocuments.iterator(); i.hasNext(); ) {
	    			Document original = i.next();
	    			if ( existsImpl( clientId, new DocumentLink( original ) ) ) continue;
	    			// The copy is given the new client id before saving, so it is stored under
	    			// that client.
	    			Document document = new Document( original, true, false );
	    			document.setClientId( clientId );
	    			try {
	    				document.save( true );
	    			}
	    			catch (Exception ex) {
	    				log.log( LogLevel.ERROR, new LocalizedString( "MultiClient", "Error while copying '$0'", "" + document ), ex );
	    			}
	    		}
	    	}	
    	}
		finally {
	    	activateActions( actions );
	    	setHistoryOn( historyOn );
	    	setListenersOn( listenersOn );
		}
	}

	/**
	 * Deletes a client's rows from every persistent template that is not a data view, with
	 * actions, history and listeners off and restored afterwards.
	 */
	@Override
	public void deleteClientData( Client client ) throws DatastoreException {
    	
		boolean actions = actionsActivated();
		boolean historyOn = getHistoryOn();
		boolean listenersOn = getListenersOn();
		try {
	    	activateActions( false );
	    	setHistoryOn( false );
	    	setListenersOn( false );
	    	for ( Iterator<DocumentTemplate> i = Templates.getGlobalTemplates( getName() ).iterator(); i.hasNext(); ) {
	    		DocumentTemplate template = i.next();
	    		if ( ( template.isPersistent() && template.getProperty( "DataViewType" )== null ) ) {
	    			deleteClientData( new SimpleClientAccess( client ), template );
	    		}
	    	}
    	}
		finally {
	    	activateActions( actions );
	    	setHistoryOn( historyOn );
	    	setListenersOn( listenersOn );
		}
    }

    private void deleteClientData( ClientAccess clientAccess, DocumentTemplate template ) throws DatastoreException {
    	deleteAll( clientAccess, template );
    }

	public static void loadAll( Query query ) {
		query.setSpecialProperty( LOAD_ALL, new Value( true ) );
	}

	public static void allClients( Query query ) {
		query.setClientAccess( AllClients.ALL_CLIENTS );
	}

	/**
	 * Stores the field under the first free name SQL_FieldRequired_<n>; with _0 and _1 taken, it
	 * uses _2. A field already registered is not added again.
	 */
	public static void earlyLoad(Query query, String field) {
		if( ! isEarlyLoad( query, field ) ) {
		    int index = 0;
		    while( true ) {
		        String name = FIELD_REQUIRED + '_' + index;
		        if( query.getSpecialProperty( name ) == null ) {
		        	query.setSpecialProperty( name, new Value( field ) );
		        	return;
		        }
		        index++;
		    }
	    }
	}

	public static boolean isEarlyLoad(Query query, String field) {
	    for( Map.Entry<String, Value> entry : query.getSpecialProperties().entrySet() ) {
	        if( entry.getKey().startsWith( FIELD_REQUIRED ) &&
	                StringUtils.equal( field, entry.getValue().stringValue(), true, true, false ) ) {
	            return true;
	        }
	    }
	    return false;
	}

	/**
	 * Builds a fresh instance with the first constructor from this instance's settings. A failed
	 * dialect lookup is logged and yields null.
	 */
	@Override
	@SuppressWarnings("deprecation")
	public Datastore newInstance() {
		try {
			SQLDatastore newInstance = new SQLDatastore(
				application, 
				getConfig(), 
				jdbcConfigurations, 
				encodingManager, 
				getDocumentPoolConfig(), 
				encryptionManager,
				translator,
				templateResolver 
			);
			return newInstance;
		} 
		catch( ClassNotFoundException ex ) {
			application.log( ex );
			return null;
		}
	}

	private DataSourcePool getDataSourcePool() {
		return DataSourcePool.getInstance();
	}

    /**
     * Streams rows of one type as FindRows restricted to the requested fields. Primary key fields
     * are always added so each row can identify its document. Where queryImpl would post-evaluate
     * (no where-clause, the always-true marker, or a collection filter), this method raises
     * QueryTooComplexException instead. The iterator can stop the scan early.
     */
    @Override
    public void find( SingleQuery query, FindFields fields, FindIterator iterator ) throws QueryTooComplexException {
        
        // Process queries go through the regular query path when data views are active globally.
        if( DataViewServiceImpl.isGloballyActive() && query.getType().equals( "Process" ) ) {
        	query( query, new FindIteratorAdapter( iterator ) );
        	return;
        }
                
        Recordset recordset = createRecordset();
        String statement = null;
        try {
    		DocumentTemplate template = Templates.getGlobalTemplate( getName(), query.getDocumentType() );
    		for ( DocumentField field: template.getPrimaryKeys() ) {
    			if( ! fields.contains( field.getName() ) ) {
    				fields.add( field.getType(), field.getName() );
    			}
    		}
    		// Non-persistent templates produce no rows, after fields have already been extended
    		// with the keys.
    		if( ! template.isPersistent() ) return;

			DocumentTemplate loadTemplate = template;
			List<ColumnValue> values = new ArrayList<ColumnValue>();
			Map<String, String> fromTables = new HashMap<String, String>();
            ClientAccess clientAccess = getClientAccess( query );
			String whereClause = sqlMaker.whereClause( getMultiClientSystem(), multiClientDatastore, clientAccess, template, values, query, fromTables, getUnicode() );
			Value property = query.getSpecialProperty( "LazyQueryEvaluation" );
			boolean lazyClientEvaluation = ( property == null ) ? false : property.booleanValue();
			String clientWhereClause = null; 
			if ( ! application.getLazyQueryEvaluation() && ! lazyClientEvaluation ) {
				clientWhereClause = sqlMaker.clientWhereClause( getMultiClientSystem(), multiClientDatastore, clientAccess, template, values, query, fromTables );
			}
            String unflaggedWhereClause = null;
            if( ! query.getShowMarkedDocuments() ) {
                unflaggedWhereClause = sqlMaker.unflaggedWhereClause( template, getMultiClientSystem(), multiClientDatastore, fromTables );
            }
            String undeletedWhereClause = null;
            if( ! query.getShowDeletedDocuments() ) {
                undeletedWhereClause = sqlMaker.undeletedWhereClause( template, getMultiClientSystem(), multiClientDatastore, fromTables );
            }

			String fromClause = null;
			Iterator<String> t = fromTables.values().iterator();
			while( t.hasNext() ) {
				if ( fromClause == null ) fromClause = ""; else fromClause = fromClause + ", ";
				fromClause = fromClause + t.next();
			}

			if ( whereClause != null || ( whereClause == null && query.size() > 0 )) {
			
				if ( whereClause == null ) { throw new QueryTooComplexException( query ); }
				if( whereClause != null && whereClause.indexOf( " 1 = 1 " ) != -1 ) { throw new QueryTooComplexException( query ); }
				if ( queryCollection( template, query ) ) { throw new QueryTooComplexException( query ); }				

				List<Column> columns = new ArrayList<Column>();
				statement = sqlMaker.selectQuery(
					getMultiClientSystem(), 
					multiClientDatastore, 
					query,
					false, 
					loadTemplate, 
					columns, 
					fromClause, 
					clientWhereClause,
					whereClause,
                    unflaggedWhereClause,
                    undeletedWhereClause,
                    fields
               );

				recordset.prepareSQL( statement );
				setValues( recordset, values );

				recordset.executeSQL( false, tracingId );
				
				List<DocumentField> keyFields = template.getPrimaryKeys();
				
				while ( recordset.nextResultRow() ) {
					
					// Each row gets a new FindRow that knows the fields, datastore, type and key
					// fields.
					FindRow row = new FindRowImpl( fields, getName(), template.getType(), keyFields );
                    RowAdapter rowAdapter = new RowAdapter( row, template.getUseAccessRights() );
					if ( readRecord( recordset, rowAdapter, columns, ( ! application.getLazyQueryEvaluation() && ! lazyClientEvaluation ) ? null : clientAccess ) ) {

						String clientId = rowAdapter.getClientId();
						// Same client id rule as queryImpl: "0" for single-client datastores or
						// types, otherwise the row's client or the default.
						if ( ! multiClientDatastore || ! template.getMultiClient() ) clientId = "0";
						if ( clientId == null ) clientId = getDefaultClient().getClientId(); 

						rowAdapter.setClientId( clientId );
                    
						if ( iterator.iterate( row ).stop() ) {
	                    	return;
	                    }
                    }
                }
			}
		}
		catch( SQLException ex ) {
			// SQL errors are logged and end the scan without an exception.
			application.log( ex, statement );
		}
		catch( Exception ex ) {
           	application.log( ex );
            throw new RuntimeException( "Data could not be loaded due to the following system error:\n" + ex );
        }
        finally {
        	// The recordset is closed on every exit, including an early stop by the iterator.
        	recordset.closeSQL();
        }
    }
    
    /**
     * Lets readRecord fill either a Document or a FindRow. For a FindRow, notification, unchanged
     * marks and access rights are ignored and the client id is kept locally.
     */
    class RowAdapter {
    	
    	private Document document;
		private String clientId;
		private FindRow row;
		private boolean useAccessRights;

		public RowAdapter( Document document ) { 
			this.document = document;
		}

        public Value getValue( String fieldName, byte datatype ) {
        	if ( document != null ) { 
        		return document.getValue( fieldName );
        	}
        	else {
        		return row.getValue( fieldName, datatype );
        	}
        }
        
    	public RowAdapter( FindRow row, boolean useAccessRights ) {
    		this.row = row;
    		this.useAccessRights = useAccessRights;
		}

		public String getClientId() {
        	if ( document != null ) { 
        		return document.getClientId();
        	}
        	else {
        		return clientId;
        	}
		}

		public void setUnchanged( int fieldIndex ) {
        	if ( document != null ) { 
        		document.getValue( fieldIndex ).setUnchanged();
        	}
		}

		public boolean isNotifyOn() {
			if ( document != null ) {
				return document.isNotifyOn();
			}
			else {
				return false;
			}
		}
		
		public void setClientId( String clientId ) {
			if ( document != null ) { 
				document.setClientId( clientId );
			}
			else {
				this.clientId = clientId;
			}
		}

		public void setInitialAccessRights(IndividualAccessRights accessRights) {
			if ( document != null ) { 
				document.setInitialAccessRights( accessRights );
			}
		}

		public boolean getUseAccessRights() {
			if ( document != null ) {
				return document.getUseAccessRights();
			}
			else {
				return useAccessRights;
			}
		}

		public void setNotifyOn( boolean notifyOn ) {
			if ( document != null ) { 
				document.setNotifyOn( notifyOn );
			}
		}
    }

    /**
     * Chooses how a link field is stored: the format named by DocumentLinkFormat if the pool knows
     * it; otherwise, unless PreventPlainForeignKey is true, a plain-key format for the target
     * template with one part per primary key; otherwise null.
     */
    private static DocumentLinkFormat getLinkFormat(
   		 DocumentTemplate template, 
   		 DocumentField field, 
   		 DocumentTemplate targetTemplpate, 
   		 DocumentLinkFormatPool documentLinkFormatPool
   		 ) {
    	
    	DocumentLinkFormat linkFormat = null;
    	
	  	boolean preventPlainForeignKey = field.getProperty( "PreventPlainForeignKey", new Value( false ) ).booleanValue();
	  	Value property = field.getProperty( "DocumentLinkFormat" );
	  	if ( property != null ) {
	      	linkFormat = documentLinkFormatPool.get( property.stringValue() ); 
	  	}
	  	if ( linkFormat == null && ! preventPlainForeignKey ) {
		  	if ( targetTemplpate != null ) {
		      	String datastoreName = targetTemplpate.getDatastore();
		      	linkFormat = new SimpleKeyDocumentLinkFormat( datastoreName, targetTemplpate.getType(), targetTemplpate.getPrimaryKeys().size() );
		  	}
	  	}
	  	
	  	return linkFormat;
	}

	public Dialect getDialect() {
		return dialect;
	}

	/**
	 * Checks existence with an early-load select built from the link's keys. Any returned row
	 * means the document exists; SQL and client id errors count as absent.
	 */
	@Override
	protected boolean existsImpl( String sourceClientId, DocumentLink documentLink ) {
       Recordset recordset = createRecordset();
        String statement = null;
        try {
			List<ColumnValue> values = new ArrayList<ColumnValue>();
			List<Column> columns = new ArrayList<Column>();
			DocumentTemplate template = Templates.getGlobalTemplate( getName(), documentLink.getDocumentType() );
			boolean earlyLoad = true;
	        Document document = createDocument( sourceClientId, documentLink, template, earlyLoad );
			statement = sqlMaker.selectDocument( getMultiClientSystem(), multiClientDatastore, document, template, earlyLoad, values, columns );
			recordset.prepareSQL( statement );
			setValues( recordset, values );
			recordset.executeSQL( false, tracingId );
			if ( ! recordset.nextResultRow() ) { 
    			return false;
			}
			return true;
		} 
        catch( SQLException ex ) {
        	application.log( ex, statement );
			return false;
        }
		catch( InvalidMultiClientIdException ex ) {
        	application.log( ex, statement );
			return false;
		}
        finally {
   			recordset.closeSQL();
        } 
	}

    /**
     * @return a map:  index name|success flag
     */
    public Map<String, Boolean> updateIndexesAndConstraints( DocumentTemplate template ) {
        // Drops come before creates, so a name that is removed and created again ends with its new
        // definition. All results share one map, so a name used in several steps keeps the last
        // step's flag.
        Map<String, Boolean> success = new HashMap<String, Boolean>();
        success.putAll( dropIndexes( template ) );
        success.putAll( dropUniqueConstraints( template ) );
        success.putAll( createIndexes( template ) );
        success.putAll( createUniqueConstraint( template ) );
        return success;
    }
    
    /**
     * @return a map:  index name|success flag
     */
    public Map<String, Boolean> dropIndexes( DocumentTemplate template ) {
        // Each template property RemoveIndex_<name> drops index <name>. A failure is recorded as
        // false and the loop continues.
        Map<String, Boolean> success = new HashMap<String, Boolean>();
        for ( String propertyName: template.getProperties().keySet() ) {
            if ( propertyName.startsWith( "RemoveIndex_" ) ) {
                String indexName = J.after( propertyName, "RemoveIndex_" );
                try {
                	dropIndex( template, indexName );
                    success.put( indexName, true );
    			} 
                catch (DatastoreException ex) {
                    success.put( indexName, false );
				}
            }
        }
        return success;
    }
    
    /**
     * @return a map:  index name|success flag
     */
    public Map<String, Boolean> createIndexes( DocumentTemplate template ) {
        // CreateIndex_<name> holds a comma-separated field list, trimmed per entry, so "a, b"
        // becomes a and b. A failure is recorded as false.
        Map<String, Boolean> success = new HashMap<String, Boolean>();
        for ( String propertyName: template.getProperties().keySet() ) {
            if ( propertyName.startsWith( "CreateIndex_" ) ) {
                String indexName = J.after( propertyName, "CreateIndex_" );
                Value propertyValue = template.getProperty( propertyName );
                List<String> fieldNames = new ArrayList<String>();
                for ( String fieldName: propertyValue.stringValue().split( "," ) ) {
                    fieldName = fieldName.trim();
                    fieldNames.add( fieldName );
                }
                try {
                	createIndex( template, indexName, fieldNames );
                    success.put( indexName, true );
    			} 
                catch (DatastoreException ex) {
                    success.put( indexName, false );
				}
            }
        }
        return success;
    }

    /**
     * @return a map:  unique constraint's name | success flag
     */
    public Map<String, Boolean> dropUniqueConstraints( DocumentTemplate template ) {
        // RemoveUniqueConstraint_<name> properties, handled like RemoveIndex_.
        Map<String, Boolean> success = new HashMap<String, Boolean>();
        for ( String propertyName: template.getProperties().keySet() ) {
            if ( propertyName.startsWith( "RemoveUniqueConstraint_" ) ) {
                String constraintName = J.after( propertyName, "RemoveUniqueConstraint_" );
                try {
                	dropUniqueConstraint( template, constraintName );
                    success.put( constraintName, true );
    			} 
                catch (DatastoreException ex) {
                    success.put( constraintName, false );
				}
            }
        }
        return success;
    }
    
    /**
     * @return a map:  unique constraint's name | success flag
     */
    public Map<String, Boolean> createUniqueConstraint( DocumentTemplate template ) {
        // CreateUniqueConstraint_<name> holds a comma-separated field list, trimmed per entry.
        Map<String, Boolean> success = new HashMap<String, Boolean>();
        for ( String propertyName: template.getProperties().keySet() ) {
            if ( propertyName.startsWith( "CreateUniqueConstraint_" ) ) {
                String constraintName = J.after( propertyName, "CreateUniqueConstraint_" );
                Value propertyValue = template.getProperty( propertyName );
                List<String> fieldNames = new ArrayList<String>();
                for ( String fieldName: propertyValue.stringValue().split( "," ) ) {
                    fieldName = fieldName.trim();
                    fieldNames.add( fieldName );
                }
                try {
                	createUniqueConstraint( template, constraintName, fieldNames );
                    success.put( constraintName, true );
    			} 
                catch (DatastoreException ex) {
                    success.put( constraintName, false );
				}
            }
        }
        return success;
    }
    
    /**
     * At debug level 1 only the statement is logged; at higher levels the exception is logged too.
     * The thrown exception always carries the statement.
     */
    public void dropIndex( DocumentTemplate template, String indexName ) throws DatastoreException {
		String statement = sqlMaker.dropIndex( getMultiClientSystem(), multiClientDatastore, template, indexName ); 
		Recordset recordset = createRecordset();
		try {
			recordset.executeSQL( statement, tracingId );
			recordset.closeSQL();
		} 
		catch( SQLException ex ) {
	    	recordset.closeSQL();
	    	if ( application.debug() == 1 ) {
	    		application.log( "Failed trying to remove index using statement: " + statement );	    		
	    	}
	    	else if ( application.debug() >= 1 ) {
	    		application.log( ex, "Failed trying to remove index using statement: " + statement );	    		
	    	}
	    	throw new DatastoreException( ex, Loc.untranslated( "Trying to create index using statement: " + statement ) );
	    }
	}

    /**
     * Here the exception is logged only from debug level 2 upward.
     */
    public void createIndex( DocumentTemplate template, String indexName, List<String> fieldNames ) throws DatastoreException {
		String statement = sqlMaker.createIndex( getMultiClientSystem(), multiClientDatastore, template, indexName, fieldNames ); 
		Recordset recordset = createRecordset();
		try {
			recordset.executeSQL( statement, tracingId );
			recordset.closeSQL();
		} 
		catch( SQLException ex ) {
	    	recordset.closeSQL();
	    	if ( application.debug() == 1 ) {
	    		application.log( "Failed trying to create index using statement: " + statement );	    		
	    	}
	    	else if ( application.debug() >= 2 ) {
	    		application.log( ex, "Failed trying to create index using statement: " + statement );	    		
	    	}
	        throw new DatastoreException( ex, Loc.untranslated( "Trying to create index using statement: " + statement ) );
	    }
	}

    public void dropUniqueConstraint( DocumentTemplate template, String constraintName ) throws DatastoreException {
		String statement = sqlMaker.dropUniqueConstraint( getMultiClientSystem(), multiClientDatastore, template, constraintName ); 
		Recordset recordset = createRecordset();
		try {
			recordset.executeSQL( statement, tracingId );
			recordset.closeSQL();
		} 
		catch( SQLException ex ) {
	    	recordset.closeSQL();
	    	if ( application.debug() == 1 ) {
	    		application.log( "Failed trying to remove unique constraint using statement: " + statement );	    		
	    	}
	    	else if ( application.debug() >= 1 ) {
	    		application.log( ex, "Failed trying to remove unique constraint using statement: " + statement );	    		
	    	}
	    	throw new DatastoreException( ex, Loc.untranslated( "Trying to create unique constraint using statement: " + statement ) );
	    }
	}
    
    public void createUniqueConstraint( DocumentTemplate template, String constraintName, List<String> fieldNames ) throws DatastoreException {
		String statement = sqlMaker.createUniqueConstraint( getMultiClientSystem(), multiClientDatastore, template, constraintName, fieldNames ); 
		Recordset recordset = createRecordset();
		try {
			recordset.executeSQL( statement, tracingId );
			recordset.closeSQL();
		} 
		catch( SQLException ex ) {
	    	recordset.closeSQL();
	    	if ( application.debug() == 1 ) {
	    		application.log( "Failed trying to create unique constraint using statement: " + statement );	    		
	    	}
	    	else if ( application.debug() >= 2 ) {
	    		application.log( ex, "Failed trying to create unique constraint using statement: " + statement );	    		
	    	}
	    	throw new DatastoreException( ex, Loc.untranslated( "Trying to create unique constraint using statement: " + statement ) );
	    }
	}

	/**
	 * Afterwards queries no longer defer templates to a data view, and isPersistentCollection uses
	 * its fallback.
	 */
	public void removeDataViewService() {
		dataViewService = null;
	}

	/**
	 * Update path that touches only differences. Stored rows are read into a MapCollectionData,
	 * and for each changed collection, removed entries are deleted by their stored sort index and
	 * added entries are inserted at getNextFreeIndex. Sort indexes can therefore have gaps:
	 * removing index 1 from 0, 1, 2 leaves 0 and 2.
	 */
	private void saveCollectionsFast( Document document ) throws SQLException, InvalidMultiClientIdException {

		boolean anyCollections = false;
        for ( int i = 0; i < document.size(); i++ ) {
            if( isPersistentCollection( document.getField( i ) )) {
                anyCollections = true;
                break;
            }
        }
        if( ! anyCollections ) {
			return;
        }
		
		MapCollectionData storedCollections = new MapCollectionData();
		loadCollectionData( document, storedCollections );
		
        DocumentLink documentLink = new DocumentLink( document );
        DocumentTemplate template = document.getTemplate();
        String collectionTableName = getCollectionTableName( template, getMultiClientSystem() );
        boolean thisXref = getXref( template );
        Recordset collectionRecordset = createRecordset();
        for ( int i = 0; i < document.size(); i++ ) {
            if( isPersistentCollection( document.getField( i ) ) && document.getValue( i ).hasChanged() ) {
                
                ValueList collection = document.getValue( i ).collectionValue();
                String collectionName = document.getName( i );
                
            	CollectionDiff diff = storedCollections.getDiff( collectionName, collection );
                for ( CollectionEntry entry: J.iterable( diff.getRemoved() ) ) {
                	deleteCollectionEntry( entry.getValue(), entry.getIndex(), document, collectionRecordset, collectionName, collectionTableName, documentLink, thisXref );
                }
                for ( CollectionEntry entry: J.iterable( diff.getAdded() ) ) {
                	insertCollectionEntry( entry.getValue(), storedCollections.getNextFreeIndex( collectionName ), document, collectionRecordset, collectionName, collectionTableName, documentLink );
                }
            }
        }
	}

	/**
	 * Parameters in order: owner key (formatted primary key in xref mode, otherwise the link
	 * string), collection name, sort index. The value itself is not bound.
	 */
	private void deleteCollectionEntry( Value entry, int index, Document document, Recordset collectionRecordset, String collectionName, String collectionTableName, DocumentLink documentLink, boolean thisXref ) throws SQLException, InvalidMultiClientIdException {

    	String statement = sqlMaker.deleteCollectionEntry( getMultiClientSystem(), document );
        collectionRecordset.prepareSQL( statement );
        String sysDocument = null;
        if ( thisXref ) {
        	sysDocument = new PrimaryKeyFormat( documentLink ).format();
        }
        else {
        	sysDocument = documentLink.toString();
        }
        collectionRecordset.setSQLValue( 1, new ColumnValue( new Value( sysDocument ), false ), null, sql );
        collectionRecordset.setSQLValue( 2, new ColumnValue( new Value( collectionName ), false ), null, sql );
        collectionRecordset.setSQLValue( 3, new ColumnValue( new Value( index ), false ), null, sql );
    	collectionRecordset.executeSQL( false, tracingId );
    	collectionRecordset.closeSQL();
	}

	/**
	 * A collection field counts as persistent if it is marked persistent or, when no data view
	 * service is present, if DataViewServiceImpl deems it persistent without one.
	 */
	private boolean isPersistentCollection( DocumentField field ) {
    	boolean persistent = field.isPersistent();
        boolean collection = field.getType() == 7;
        
        if ( ! persistent && getDataViewService() == null ) {
            persistent = DataViewServiceImpl.isPersistentWithoutDataViewService( field );
        }
        return persistent && collection;
	}

	public SQL getSQL() {
		return sql;
	}

	/**
	 * Reads column names from the metadata of a select over the whole table. On an error it logs
	 * and returns what it has collected, possibly nothing.
	 */
	public List<String> findAllColumns( DocumentTemplate template ) {
		
		List<String> columns = new ArrayList<String>();
		
		String selectAll = getSqlMaker().selectAll( getMultiClientSystem(), multiClientDatastore, template );
		Recordset recordset = createRecordset();
		
		try {
			ResultSetMetaData metaData = recordset.getMetaData( selectAll );
			for ( int i=1; i<=metaData.getColumnCount(); i++ ) {
				columns.add( metaData.getColumnName( i ) );
			}
		}
		catch( SQLException ex ) {
			application.log( ex );
		}
		finally {
			recordset.closeSQL();
		}
		
		return columns;
	}

	/**
	 * Lets SqlMaker.createTable collect the column names the template needs; the generated
	 * statement is discarded. Names are lower-cased unless caseSensitive is set.
	 */
	public List<String> findNeededColumns( DocumentTemplate template, boolean caseSensitive ) {
		
		List<String> columnNames = new ArrayList<String>();
		getSqlMaker().createTable( getMultiClientSystem(), multiClientDatastore, template, false, columnNames );
		if ( ! caseSensitive ){
			columnNames = columnNames.stream().map( column -> column.toLowerCase() ).collect( Collectors.toList() );
		}
		return columnNames;
	}

	/**
	 * Columns present in the table but not needed by the template, compared case-insensitively.
	 */
	public List<String> findUnusedColumns( DocumentTemplate template ) {
		
		List<String> unused = new ArrayList<String>();
		List<String> neededColumns = findNeededColumns( template, false );
		
		for ( String column: findAllColumns( template ) ) {
		
			if ( ! neededColumns.contains( column.toLowerCase() ) ) {
				unused.add( column );
			}
		}
		return unused;
	}

}
