/*
 * Keeps stored queries and their cached results per client and query name, and runs IDQL searches
 * for the user interface, for timed actions and for report files. The stored queries are read
 * lazily by checkLoad from the "Queries" datastore into the queries map, always under the lock on
 * this; reload() sets the map to null so that the next access reads it again. Datastore listener
 * callbacks add (client, document type) pairs to the changed set, and getServerQueryResult
 * consumes them through uncacheChanged to drop stale results before it reuses or recomputes a
 * cached result. The static perform family either executes a query at once or returns a
 * QueryParameterDialog whose callback executes it later, then passes the result through client
 * authentication and createResultView.
 */
package com.cyteto.v20.datastore;

import com.cyteto.bsmcommons.StringList;
import com.cyteto.v20.BSM;
import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessUtils;
import com.cyteto.v20.access.BsmAccessLogic;
import com.cyteto.v20.action.Callback;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.ComponentApplication;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.SystemConfig;
import com.cyteto.v20.application.components.OrderedReloadable;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.cache.ApplicationQueryCache;
import com.cyteto.v20.chart.QueryResult;
import com.cyteto.v20.common.constants.TimeInterval;
import com.cyteto.v20.datastore.event.DatastoreEventManager;
import com.cyteto.v20.datastore.event.DatastoreListener;
import com.cyteto.v20.datastore.idql.IdqlQueryManager;
import com.cyteto.v20.datastore.idql.LatestQueries;
import com.cyteto.v20.datastore.util.QueryUtils;
import com.cyteto.v20.document.ChangeState;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.DescriptiveSorting;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.DocumentList;
import com.cyteto.v20.document.util.DocumentUtils;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.intro.base.StandardSearchAction;
import com.cyteto.v20.multiclient.ClientManagerConfig;
import com.cyteto.v20.multiclient.impl.AllClients;
import com.cyteto.v20.multiclient.impl.SimpleClientAccess;
import com.cyteto.v20.multiclient.impl.StandardClient;
import com.cyteto.v20.multiclient.report.MultiClientAuthentication;
import com.cyteto.v20.multiclient.report.MultiClientLoginView;
import com.cyteto.v20.parser.query.ParseException;
import com.cyteto.v20.parser.query.QueryParser;
import com.cyteto.v20.report.DefaultReport;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.Report;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.report.ReportExecutionContext;
import com.cyteto.v20.report.ReportMaker;
import com.cyteto.v20.report.ReportManager;
import com.cyteto.v20.report.definition.StandardReport;
import com.cyteto.v20.report.impl.ApplicationBasedReportExecutionContext;
import com.cyteto.v20.timedaction.PlannedAction;
import com.cyteto.v20.timedaction.TimedActionState;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.Fileset;
import com.cyteto.v20.util.SimpleCompoundKey;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.TimePeriod;
import com.cyteto.v20.util.collections.StrictHashMap;
import com.cyteto.v20.util.collections.StrictHashSet;
import com.cyteto.v20.util.collections.StrictMap;
import com.cyteto.v20.util.collections.StrictSet;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.Reader;
import java.io.StringReader;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * @see Query
 * @see Application#perform(Query,String)
 */

public class QueryManager implements ServerComponent,OrderedReloadable,DatastoreListener {
  
  /**
   * Stored in SearchConfig.onSingleResult; the convenience overloads of createSearchResult and
   * perform that take no SearchConfig set it to Default.
   */
  public enum OnSingleResult {List,Open,Default}
  
  /**
   * Key of the queries map, holding the client id at index 0 and the query name at index 1; in
   * single-client mode every caller passes the client id "0".
   */
  private class QueryKey extends SimpleCompoundKey {
    private static final long serialVersionUID = 1L;
    public QueryKey(String clientId, String name) {
      super(clientId,name);
    }
    public String getClientId() {
      return (String)get(0);
    }
    public String getName() {
      return (String)get(1);
    }
  }
  
  /**
   * Element of the changed set: a client id and a document type whose documents were created,
   * changed or deleted since the matching cached results were last invalidated.
   */
  private class DocumentTypeKey extends SimpleCompoundKey {
    private static final long serialVersionUID = 1L;
    public DocumentTypeKey(String clientId,String documentType) {
      super(clientId,documentType);
    }
    public String getClientId() {
      return (String)get(0);
    }
    public String getDocumentType() {
      return (String)get(1);
    }
  }
  
  /**
   * Key of defaultQueriesFor, pairing a client id with the datastore name that a stored query
   * declares itself the default query for.
   */
  private class DatastoreKey extends SimpleCompoundKey {
    private static final long serialVersionUID = 1L;
    public DatastoreKey(String clientId,String datastoreName) {
      super(clientId,datastoreName);
    }
  }
  
  
  /**
   * Cache slot for one named query: the parsed query plus its last executed result, where a null
   * result means nothing is cached or the cache was invalidated and the next cached call must
   * execute the query again.
   */
  private class QueryEntry {
    private Query query;
    private CollectionDocument result;
    
    /**
     * Undoes the link operation below.
     */
    public void unlink() {
      // Each document held directly in the cached result is unlinked before the collection itself;
      // slots that are null hold only a document link and have nothing to unlink.
      if (result != null) {
        for (int i = 0; i < result.getDocumentCount(); i++) {
        	if (result.getDocument(i) != null)
        		result.getDocument(i).unlink();
        }
      }
      if (result != null)
        result.unlink();
    }
    
    /**
     * Used, to relink all documents in the cached result set to a new datastore,
     * thus avoiding the old ones. Must be unlinked afterwards.
     */
    public void link(Datastore datastore) {
      // Counterpart of unlink: getServerQueryResult calls this with the caller's current datastore
      // before touching the cached result and calls unlink when it is done, both inside
      // synchronized(entry).
      if (result != null) {
        for (int i = 0; i < result.getDocumentCount(); i++) {
        	if (result.getDocument(i) != null)
        		result.getDocument(i).link(datastore);
        }
      }
      if (result != null)
        result.link(datastore);
    }
    
  };
  
  
  /**
   * Contains a key (clientId,name). 
   */
  private StrictMap<QueryKey,QueryEntry> queries;
  /**
   * Filled by wasChanged, wasCreated and wasDeleted; a key stays here until uncacheChanged clears
   * the results that include that type for that client, and hasChanged only reads it.
   */
  private StrictSet<DocumentTypeKey> changed = new StrictHashSet<DocumentTypeKey>();
  /**
   * Set by updateIdqlQueriesUpdateTimestamp to the current time in milliseconds; nothing in this
   * class reads it except its getter.
   */
  private long idqlQueriesUpdateTimestamp;
  
  private SystemConfig systemConfig;
  /**
   * Per (client, datastore), the stored queries that name that datastore as their default, keyed
   * by query name; rebuilt only by checkLoad and emptied by reload.
   */
  private StrictMap<DatastoreKey,StrictMap<String,Query>> defaultQueriesFor = new StrictHashMap<DatastoreKey,StrictMap<String,Query>>();
  /**
   * When false, addQuery and getEntry replace every client id with "0", so all clients share one
   * set of stored queries and one cached result per name.
   */
  private boolean multiClient;
  /**
   * Created lazily by getApplication with client "0" and used only by checkLoad to read the stored
   * queries.
   */
  private ComponentApplication application;
  

  /**
   * Registers this manager with the event manager so that document changes reach the changed set;
   * this constructor leaves queries null, so the first call that runs checkLoad reads the stored
   * queries.
   */
  public QueryManager(SystemConfig systemConfig, DatastoreEventManager datastoreEventManager) {
    this.systemConfig = systemConfig;
    multiClient = ClientManagerConfig.getInstance().getMultiClientQueries();
    datastoreEventManager.addListener(this);
  }

  /**
   * Unlike the two-argument constructor, this one assigns an empty map, so checkLoad sees a
   * non-null map and does not read the "Queries" datastore until reload() sets the field back to
   * null.
   */
  public QueryManager() {
    this(Server.getServer().getSystemConfig(),Server.getServer().getDatastoreEventManger());
    queries = new StrictHashMap<QueryKey,QueryEntry>();
  }

  /**
   * Stores the query under (client, query name), replacing any earlier entry with the same key;
   * the new entry starts with no cached result, so the first cached call executes the query.
   */
  public QueryEntry addQuery(String clientId, Query query) {
    if (!multiClient)
      clientId="0";
    QueryEntry entry = new QueryEntry();
    entry.query = query;
    entry.unlink();
    // The sorting of a stored query is made session independent because the same entry serves
    // every application of the client.
    Sorting sorting = query.getSorting();
    if (sorting != null)
      sorting.makeSessionIndependent();
    synchronized(this) {
      // checkLoad itself calls addQuery while it loads, but it assigns the queries map before its
      // loop, so this nested call finds the map non-null and returns without loading again; the
      // lock on this is reentrant.
      checkLoad();
      queries.put(new QueryKey(clientId,query.name),entry);
    }
    return entry;
  }

  /**
   * Returns a new Query built from the stored one rather than the stored instance, or null when no
   * entry exists, including when getEntry could not parse an "idql:" or "namedidql:" name.
   */
  public Query getQuery(String clientId, String name) {
    QueryEntry entry = null;
    synchronized(this) {
      checkLoad();
      entry = getEntry(clientId, name);
    }
    if (entry == null)
      return null;
    if (entry.query == null)
      return null;
    return new Query(entry.query);
  }
  
  /**
   * Runs only when the (client, type) pair is in changed: it clears the cached result of every
   * entry of that client whose query includes the type, and for each entry it also asks the
   * application cache to drop that entry's name; afterwards the key is removed so the next call
   * skips this work.
   */
  private void uncacheChanged(String clientId, String documentType, ApplicationQueryCache applicationQueryCache, String earlyLoadFields) {
    DocumentTypeKey key = new DocumentTypeKey(clientId,documentType);
    if (changed.contains(key)) {
      for (Map.Entry<QueryKey,QueryEntry> entry : queries.entrySet()) {
        String entryClientId = entry.getKey().getClientId();
        Query query = entry.getValue().query;
        if (entryClientId.equals(clientId) && query != null && query.includesType(documentType))
          entry.getValue().result = null;
        if (applicationQueryCache != null) {
          String name=entry.getKey().getName();
          applicationQueryCache.uncache(name, earlyLoadFields);
        }
      }
      changed.remove(key);
    }
  }

  /**
   * Shortcut that requests no extra early-load fields and turns caching on.
   */
  public CollectionDocument getQueryResult(Application application, String name, boolean forceReload, Document context) {
    return getQueryResult(application, name, forceReload, null, true, context);
  }
  
  /**
   * Ruft ein Ergebnis ab und prueft ggf. mit der Caching-Mechanismus
   * (Wenn dieser eingeschaltet ist.)
   *   
   * @param context Verwendeter Kontext, wenn die Abfrage Kontext-Felder enthaelt.
   */
  public CollectionDocument getQueryResult(Application application, String name, boolean forceReload, String earlyLoadFields, boolean useCaching, Document context) {
    // This path never reaches the server-side queries map directly; it goes through the
    // application's ApplicationQueryCache with the given name, reload flag, fields, caching flag
    // and context.
    ApplicationQueryCache applicationCache = application.getQueryCache();
    return applicationCache.get(name, forceReload, earlyLoadFields, useCaching, context);
  }

  /**
   * Holt ein Query-Ergebnis von serverseitig gecachten Queries und prueft ggf. mit der Caching-Mechanismus (Wenn dieser eingeschaltet ist.)
   *   
   * @param context Verwendeter Kontext, wenn die Abfrage Kontext-Felder enthaelt.
   * @param applicationQueryCache Anwendungs-Cache, dessen Eintraege bei geaenderten Typen verworfen werden.
   */

  public CollectionDocument getServerQueryResult(Application application, String name, boolean forceReload, String earlyLoadFields, boolean useCaching, Document context, ApplicationQueryCache applicationQueryCache) {
 
    // Setting the system property bsm.query.cache.deactivated to "1" makes every call execute the
    // query again instead of reusing a cached result.
    if (System.getProperty("bsm.query.cache.deactivated", "0").equals("1"))
      forceReload = true;
    
    String clientId = application.getClientId();
    
    // The entry is looked up under the manager lock, but the query runs under the entry lock only,
    // so different queries can execute at the same time while callers of one query wait for each
    // other.
    QueryEntry entry = null;

    synchronized(this) {
      checkLoad();
      entry = getEntry(clientId, name); 
    }
    if (entry == null)
      return null;
    
    CollectionDocument result = null;
    synchronized(entry) {
      Datastore datastore = application.getCurrentDatastore();
      // Links the cached documents to the caller's current datastore for the time of this call;
      // entry.unlink() at the end of the synchronized block undoes it on every path, including
      // after an exception.
      entry.link(datastore);

      QueryPlaceHolders placeHolders = entry.query.getPlaceHolders();
      
      // A query that still needs user input cannot run here, so the caller gets an empty
      // collection instead of a result.
      if (placeHolders.countUserInputs(application) > 0) {
        result = new CollectionDocument(application, "", false);
      }
      else {
        try {
          // Context-sensitive queries and calls with caching turned off take the else branch,
          // which executes a fresh copy every time and never touches entry.result.
          if (useCaching && !entry.query.isContextSensitive()) {
  
            // Clears stale results for every document type the query reads before deciding whether
            // a reload is needed, so a change to any of those types makes entry.result null.
            for (int i=0; i<entry.query.getTypeCount(); i++)
              uncacheChanged(clientId, entry.query.getType(i), applicationQueryCache, earlyLoadFields);
    
            // Application variables can differ between applications, so a cached result is never
            // reused for such a query.
            if (placeHolders.countApplicationVariables(application) > 0)
              forceReload = true;
            
            // Early-load fields the stored query does not already require force a new execution;
            // for example fields "A,B" against a query that requires "A" give {B}, which is
            // non-empty, so the query runs again.
            Set<String> newEarlyLoads = addEarlyLoads(entry.query, earlyLoadFields);
            // The query runs again when a reload was forced, when nothing is cached, or when new
            // early-load fields were asked for; otherwise the cached entry.result is reused.
            if (forceReload || entry.result == null || newEarlyLoads.size() > 0) {
              // The copy is modified and executed, so the stored query stays without the
              // marked-document, variable and early-load settings made here.
              Query query = new Query(entry.query);
              query.setShowMarkedDocuments(false);
              query.setApplicationVariables(application);
              
              // The "Empty" entry already holds the empty collection created by getEntry and is
              // never executed.
              if (!name.equals("Empty")) {
                for (String field : newEarlyLoads) {
                  // Only plain field names get a required-field property; a field such as "Name"
                  // becomes the property SQL_FieldRequired_AUTO_Name, while a dotted name is
                  // skipped.
                  if (field.indexOf('.') == -1)
                    query.setSpecialProperty("SQL_FieldRequired_AUTO_"+field, new Value(field));
                }
                // The shared result is fetched without access control; each caller's rights are
                // checked per document further down instead.
                query.setAccessControl(false);
                String datastoreName = query.getDatastore();
                if (datastoreName == null)
                  datastoreName = "Default";
                
                //Unterabfragen aufloesen
                Query [] queries = QueryUtils.getSingleQueries(query);
                
                // getSingleQueries splits the query into its subqueries, and the combined result
                // is stored in the entry, where it is shared by all callers of this client and
                // name.
                entry.result = QueryUtils.perform(application, queries, false);
              }
            }
            // With && binding tighter than ||, the result is not kept when it has more than 50
            // documents or when the configuration turns result caching off; 51 documents give
            // noCache true, and 50 give false if caching is configured.
            boolean noCache = entry.result!=null && entry.result.getDocumentCount()>50 || !systemConfig.getQueryManagerCachedResults();
            result = new CollectionDocument(application,"",false);
            for (int i=0; i<entry.result.getDocumentCount(); i++) {
              Document cachedDocument = entry.result.getDocument(i);
              Document document = null;
              if (cachedDocument != null) {
                // Without caching, the caller receives the cached document objects themselves,
                // which is acceptable because entry.result is dropped after the loop and no later
                // caller shares them.
                if (noCache)
                  document = cachedDocument;
                else {
                  // With caching, the cached document is linked to this application, copied into a
                  // new document marked Saved, and unlinked again, so callers never hold the
                  // cached instance itself.
                  cachedDocument.relink(application);
                  document = new Document(cachedDocument,true,false);
                  document.setChangeState(ChangeState.Saved);
                  cachedDocument.unlink();
                }
              } else {
                // A null slot holds only a link: the document is loaded through it with access
                // control off, and if loading throws, the exception is swallowed and the document
                // is left out.
                DocumentLink link = entry.result.getDocumentLink(i);
                link.setAccessControl(false); 
                try {
                  document = application.getDocument(link);
                } catch(Exception ex) {
                }
              }
              if (document != null) {
                // Rights are recomputed before the access check; the document is kept only when
                // the application runs without access control or the access manager grants at
                // least the level given by the literal 1.
                document.rightsChanged(); 
                if (!application.accessControl() || AccessUtils.hasAtLeast(application.getAccessManager(), document, (byte) 1)) {
                  result.addDocument(document);
                }
              }
            }
            // Dropping the oversized or non-cacheable result makes the next cached call execute
            // the query again.
            if (noCache)
              entry.result = null;
          } else {
            // Uncached path: a copy of the stored query receives the caller's context and
            // application variables and is executed against its datastore, falling back to
            // "Default" when the query names none.
            Query query = new Query(entry.query);
            query.setContext(context);
            query.setApplicationVariables(application);
            String datastoreName = query.getDatastore();
            if (datastoreName == null)
              datastoreName = "Default";
            result = application.perform(query,datastoreName);
          }
         
        } catch(Exception e) {
          // Any exception is passed to the application; result then stays null or holds the
          // documents collected before the failure, and the entry is still unlinked below.
          application.handle(e);
        }
  
      }
      entry.unlink();
    }
    return result;
  }

  /**
   * Must be called with the lock on this held; besides stored entries, it creates entries on
   * demand for the name "Empty" and for names prefixed with "idql:" or "namedidql:", and it
   * returns null when no entry exists or creating one failed.
   */
  private QueryEntry getEntry(String clientId, String name) {
    if (!multiClient)
      clientId="0";
    QueryEntry entry = queries.get(new QueryKey(clientId,name));
    if (entry == null) {
      if (name.equals("Empty")) { 
        entry = new QueryEntry();
        // The "Empty" entry has a result but no query, which getQuery turns into null and the
        // cached path returns as an empty collection.
        entry.result = new CollectionDocument(Server.getServer(),"Empty",false);
        queries.put(new QueryKey(clientId,"Empty"),entry);
      } else if (name.startsWith("idql:")) {  
        // For a name "idql:X" the query source is "X"; it is parsed in non-localized mode and then
        // cached under the full prefixed name, so later lookups with the same name reuse it.
        String idql = name.substring("idql:".length()).trim();
        try {
          // Entries are created under the manager lock, and addQuery re-enters that lock, which
          // Java allows because the lock is reentrant.
          Application application = new ComponentApplication(clientId);
          Query query = QueryManager.parse(idql, application, false);
          query.setName(name);
          entry = addQuery(clientId,query);
        }catch(ParseException ex) {
          BsmLogger.logger.error("Error parsing idql query : '" + name + "'",ex);
        }
      } else if (name.startsWith("namedidql:")) {
        String idqlName = name.substring("namedidql:".length()).trim();
        Application application = new ComponentApplication(clientId);
        // The remainder of the name is the name of a stored IDQL document; a missing document or a
        // finder that is not a Query is logged and leaves the entry null.
        Document idql = IdqlQueryManager.getInstance(application).getIdqlDocument(idqlName);
        if (idql != null) {
          try {
        	Query query = (Query) Query.createFromIDQL(idql);
            entry = addQuery(clientId,query);
          }catch(ClassCastException ex) {
              BsmLogger.logger.error("This type of DocumentFinder is not allowed for query : '" + name + "'",ex);
          }catch(ParseException ex) {
            BsmLogger.logger.error("Error parsing idql query : '" + name + "'",ex);
          }
        }else {
          BsmLogger.logger.error("No such query found '" + name + "'");
        }
      }
    }
    return entry;
  }

  /**
   * Liefert die Nachladefelder, die von der Abfrage noch nicht angefordert werden.
   */
  private Set<String> addEarlyLoads(Query query, String earlyLoadFields)
  {
    if (earlyLoadFields == null || earlyLoadFields.trim().length() == 0)
      return Collections.emptySet();
    Set<String> fieldsInQuery = new HashSet<String>();
    Iterator<String> i=query.getSpecialPropertyNames();
    while (i.hasNext()) {
      String propertyName = i.next();
      if (propertyName.startsWith("SQL_FieldRequired"))
          fieldsInQuery.add(query.getSpecialProperty(propertyName).stringValue());
    }
    Set<String> newFields = new HashSet<String>();
    StringTokenizer tokens = new StringTokenizer(earlyLoadFields,",");
    while (tokens.hasMoreTokens()) {
      String field = tokens.nextToken();
      if (!fieldsInQuery.contains(field))
        newFields.add(field);
    }
    return newFields;
  }

  /**
   * Loads the stored queries only when the map is null; the map is assigned before the loop so
   * that the addQuery calls inside do not start a second load, and defaultQueriesFor is rebuilt
   * from scratch at the same time.
   */
  private void checkLoad() {
    if (queries == null) {
      queries = new StrictHashMap<QueryKey,QueryEntry>();
      defaultQueriesFor.clear();
      
      // In multi-client mode all clients' query documents are read, otherwise only the standard
      // client's, and each query is stored under the client id of its own document.
      Query query = Query.create(false,"Query");
      if (multiClient)
        query.setClientAccess(AllClients.ALL_CLIENTS);
      else
        query.setClientAccess(StandardClient.STANDARD_CLIENT);
      
      CollectionDocument collection = getApplication().perform(query, "Queries");
      for (int i=0; i<collection.getDocumentCount(); i++) {
        Document queryDocument = collection.getDocument(i);
        String clientId = queryDocument.getClientId(); 
        try {
          Query newQuery = new Query();
          newQuery.load(queryDocument);
          // Every stored query gets a DescriptiveSorting after loading, whatever the loaded
          // document specified.
          newQuery.setSorting(new DescriptiveSorting());
          addQuery(clientId,newQuery);
          String forDatastore = newQuery.getDefaultQueryForDatastore();
          // A query that names a default datastore is also registered in defaultQueriesFor under
          // (client, datastore), with its name as the key inside that map.
          if (forDatastore != null) {
            StrictMap<String,Query> defaultQueries = defaultQueriesFor.get(new DatastoreKey(clientId,forDatastore));
            if (defaultQueries == null) {
              defaultQueries = new StrictHashMap<String,Query>();
              defaultQueriesFor.put(new DatastoreKey(clientId,forDatastore),defaultQueries);
            }
            defaultQueries.put(newQuery.getName(),newQuery);
          }
        } catch(ParseException ex) {
          // A query document that fails to parse is logged and skipped; the remaining documents
          // still load.
          queryDocument.getApplication().log(ex,"Assertion failed: An invalid idql query was given in query document '"+queryDocument+"'");
        } catch(BsmException ex) {
            queryDocument.getApplication().log(ex,"Assertion failed: An invalid idql query was given in query document '"+queryDocument+"'");
        }
      }
    }
  }

  /**
   * The application is created once, with client "0", and reused for every later load.
   */
  private Application getApplication() {
    if(application==null)
      application = new ComponentApplication("0");
    return application;
  }

  /**
   * Records that cached results involving this type may be stale; nothing is invalidated until
   * uncacheChanged runs for the pair.
   */
  private void documentsWereChanged(String clientId, String documentType) {
    changed.add(new DocumentTypeKey(clientId,documentType));
  }

  /*
   * Returns a new instance of the query parser.
   */
  @Deprecated
  public static QueryParser queryParser(Reader reader) {
    QueryParser queryParser = new QueryParser(reader);
    return queryParser;
  }

  public static Query parse(String source, Application application) throws ParseException {
    return parse(source, application, true);
  }

  /**
   * Parses one line of IDQL; when the query has a document type and an application is given, it is
   * renamed from two captions, for example "Query for" plus the caption of type Person gives
   * "Query for Person".
   */
  public static Query parse(String source, Application application, boolean localized) throws ParseException {
    QueryParser parser = new QueryParser(new StringReader(source+"\n"));
    parser.setLocalizedMode(localized);
    Query query = parser.one_line(application);
    String documentType = query.getType();
    if (documentType != null && application != null) {
      String queryName = application.getCaption("System","Query for") + " " + application.getCaption("Document",documentType);
      query.setName(queryName);
    }
    return query;
  }

  /**
   * Loads the IDQL document by name from the Settings datastore and returns null when it does not
   * exist or loading fails, logging only failures other than not-found.
   */
  public static Document getIdqlQueryDocument(Application application, String queryName) {
    try {
      Document document = application.load(new DocumentLink("Settings","IDQLQuery",Value.create(queryName)));
      // For documents without a Report value the structure is checked, with the International flag
      // read before the check and written back after it so that the stored flag is kept.
      if (!document.hasValue("Report")) {
        boolean international = false;
        if (document.hasValue("International"))
          international = document.booleanValue("International");
        document.checkStructure(true,true);
        document.setValue("International",international);
      }
      return document;
    } catch(DataNotFoundException ex) {
      // Not found, returns null
    } catch(Exception ex) {
      // Some other problem
      Server.getServer().log(ex);
    }
    return null;
  }

  public static Query getIdqlQuery(Application application, String queryName) throws ParseException {
    return getIdqlQuery(application,queryName,false);
  }

  /**
   * Laedt das IDQL-Dokument und parst dessen Abfrage.
   */
  public static Query getIdqlQuery(Application application, String queryName, boolean localized) throws ParseException {
    // Returns null when the document cannot be loaded; otherwise its Query field is parsed with
    // the given localized mode, so parse errors reach the caller.
    Document queryDocument = getIdqlQueryDocument(application,queryName);
    if (queryDocument != null) {
      String source = queryDocument.stringValue("Query");
      return parse(source,application,localized);
    } else {
      return null;
    }
  }

  public void startSearch(Document document) throws ParseException {
	  startSearch(document, null);
  }
    
  public void startSearch(Document document, Boolean localized) throws ParseException {
    // Time tracking is switched by calling deactivateTimeTracking with false here, and the finally
    // block calls it with true even when building or showing the result throws.
    BSM.deactivateTimeTracking(false);
    try {
      View result = createSearchResult(document, localized);
      Application application = document.getApplication();
      application.show(result);

      // Only searches whose Name matches a stored IDQL document are recorded in the latest-queries
      // list.
      String queryName = document.stringValue("Name");
      if (!J.isEmpty(queryName)) {
        IdqlQueryManager idqlQueryManager = IdqlQueryManager.getInstance(application);
        Document idqlDocument = idqlQueryManager.getIdqlDocument(queryName);
        if (idqlDocument != null) {
          LatestQueries latestQueries = LatestQueries.getInstance(application);
          latestQueries.wasPerformed(new DocumentLink(idqlDocument));
        }
      }
    }
    finally {
      BSM.deactivateTimeTracking(true);
    }
  }

  public static View createSearchResult(Document document) throws ParseException {
	  // The cast selects the Boolean overload; a null localized value is passed through to
	  // Query.createFromIDQL unchanged.
	  return createSearchResult(document, (Boolean) null);
  }
  
  public static View createSearchResult(Document document, Boolean localized) throws ParseException {
    SearchConfig searchConfig = new SearchConfig();
    searchConfig.onSingleResult = OnSingleResult.Default;
    return createSearchResult(document, searchConfig, localized);
  }

  public static View createSearchResult(Document document, SearchConfig searchConfig) throws ParseException {
  	  return createSearchResult(document, searchConfig, null);
  }
  
  /**
   * Builds the finder from the IDQL document and passes the same document on, so perform also
   * reads its report, access and limit settings.
   */
  public static View createSearchResult(Document document, SearchConfig searchConfig, Boolean localized) throws ParseException {
    Application application = document.getApplication();
	DocumentFinder query = Query.createFromIDQL(document, localized);
    return perform(application, query, document, searchConfig);
  }

  public static View perform(Application application, String idql, boolean localized) throws ParseException {
    // The parsed query runs without an IDQL document, so no figure, access-control, client-access
    // or limit settings apply.
    Query query = parse(idql,application,localized);
    return perform(application, query, null);
  }
  
  public static View perform(Application application, DocumentFinder query) {
    return perform(application,query,null);
  }
  
  public static View perform(Application application, DocumentFinder query, Document idql) {
	SearchConfig searchConfig = new SearchConfig();
	searchConfig.onSingleResult = OnSingleResult.Default;
	return perform(application, query, idql, searchConfig);
  }
  
  public static View perform(Application application, DocumentFinder query, Document idql, OnSingleResult onSingleResult) {
	SearchConfig searchConfig = new SearchConfig();
	searchConfig.onSingleResult = onSingleResult;
	return perform(application, query, idql, searchConfig);
  }
  
  /**
   * Returns either the result view at once or, when the query needs user input or figure
   * parameters must be asked for, a QueryParameterDialog whose callback executes the query later
   * and shows the view itself.
   */
  public static View perform(Application application, DocumentFinder query, Document idql, SearchConfig searchConfig) {
    
    boolean hasFigures = false;
    boolean showFigures = false;
    if (idql != null) {
      hasFigures = QueryUtils.reportHasFigures(idql);
      // The figure dialog is shown when the report has figures and either the figure parameters
      // are incomplete or the system property ShowFigureParameterDialog is true;
      // figureParametersFilled may also write computed Start and End values into idql.
      showFigures = hasFigures && 
        (!figureParametersFilled(idql) || Value.toBoolean(System.getProperty("ShowFigureParameterDialog", "0")));
      if (query instanceof Query) {
    	// For a Query, the search result later learns whether it is sorted and which fields to
    	// display.
    	searchConfig.sorted = ((Query) query).getSorting() != null;
    	searchConfig.displayFields = ((Query) query).getDisplayFields();
      }
      
      if (idql.hasValue("UseAccessControl")) {
        query.setAccessControl(idql.booleanValue("UseAccessControl"));
      }
      // A non-empty ClientAccess mask restricts the query to the clients it selects, relative to
      // the current application's client.
      if (idql.has("ClientAccess")) {
    	String accessMask = idql.stringValue("ClientAccess");
        if (J.notEmpty(accessMask))
          query.setClientAccess(new SimpleClientAccess(application.getClientId(), accessMask));
      }
      if (idql.hasValue("LimitResult")) {
        Value limit = idql.getValue("LimitResult");
        // Only a positive LimitResult becomes MaxResultSize; zero, a negative or a null value
        // leaves the query unlimited.
        if (J.notNull(limit) && limit.intValue() > 0) {
          query.setSpecialProperty("MaxResultSize", limit);
        }
      }
    }
  
    Map<String,String> defaultInputs=application.createQueryDefaultInputs();
    boolean hasParameters = query.hasUserInputs2(defaultInputs);
    // Direct path: no dialog is needed, so the query runs at once with the defaults adjusted from
    // the IDQL document's Start and End.
    if (!hasParameters && !showFigures) {
      
      updateDefaultInputs(defaultInputs, idql);
      query.replaceDefaultParameters(defaultInputs);
      
      CollectionDocument result = application.perform(query);
      
      // Modify the (possibly) huge result on demand.
      QueryResultModifier modifier = query.getQueryResultModifier();
      if (modifier != null)
        result = modifier.modify(result);
      
      // Keep only documents whose datastore passes the admin access check.
      CollectionDocument filtered = new CollectionDocument(application);
      for (Document document : result) {
    	if (BsmAccessLogic.checkAdminAccess(application, document.getDatastoreName()))
          filtered.addDocument(document);
      }
      result = filtered;
      
      // The subtitle lists figure parameters only when the IDQL document asks for it; otherwise it
      // is null.
      String reportSubTitle = getFigureParameters(idql); 
      
      // If the result contains documents of clients that are not authenticated yet, a login view
      // is returned instead, and its callback shows the result view later.
      View view = showClientAuthentication(application, result, query, idql, searchConfig);
      if (view != null)
        return view;
     
      return createResultView(idql, result, query.getDatastore(), query.getType(), searchConfig, reportSubTitle);
    } else {
      // define callback for query parameter dialog
      ExtendedActionListener actionListener = new ExtendedActionListener() {
        // Runs when the dialog fires: on UserParametersOk it reads the finder, IDQL document and
        // search settings from the dialog and executes the query; any other command closes the
        // dialog.
        @Override
    	public void actionPerformed(ActionEvent e) throws Exception {
    	  QueryParameterDialog dialog = (QueryParameterDialog)e.getSource();
          Application application = dialog.getApplication();
          if (e.getActionCommand().equals("UserParametersOk")) {
            DocumentFinder query = dialog.getQuery();
            // The subtitle is built from the values entered in the dialog, not from the stored
            // IDQL document alone.
            String reportSubTitle = QueryManager.getAllParameters(dialog);

            Document idql = dialog.getIdqlDocument();
            SearchConfig searchConfig = dialog.getSearchConfig();
            
            if (query instanceof Query) {
              Document document = dialog.getDocument();
              // The limit is read from the dialog's document, so a value entered there overrides
              // the one set from the IDQL document before the dialog was shown.
              if (document.hasValue("LimitResult")) {
                Value limit = document.getValue("LimitResult");
                if (J.notNull(limit) && limit.intValue() > 0) {
                  ((Query) query).setSpecialProperty("MaxResultSize", limit);
                }
              }
            }

            //Passe die Defaults an die in der QueryParameterDialg eingegebenen Werte an.
            updateDefaultInputs(defaultInputs, dialog.getDocument());
            // defaultInputs is the map created before the dialog was built and captured by this
            // listener, so the Start and End values entered in the dialog change it before the
            // query's defaults are replaced.
            query.replaceDefaultParameters(defaultInputs);

            CollectionDocument result = application.perform(query);
            
            // Modify the (possibly) huge result on demand.
            QueryResultModifier modifier = query.getQueryResultModifier();
            if (modifier != null)
              result = modifier.modify(result);
            
            // As on the direct path, unauthenticated clients lead to a login view; either view is
            // shown here because the callback has nothing to return.
            View view = showClientAuthentication(application, result, query, idql, searchConfig);
            if (view != null) {
              application.show(view);
            } else {
              application.show(createResultView(idql, result, query.getDatastore(), query.getType(), dialog.getSearchConfig(), reportSubTitle));
            }
          } else {
            application.close(dialog);
          }
        }
      };

      // hasParameters and showFigures tell the dialog which groups of fields to ask for; the
      // listener above receives its events under the command name UserParameters.
      QueryParameterDialog dialog =
        new QueryParameterDialog(application, query, hasParameters, showFigures, actionListener, "UserParameters", idql);
      
      dialog.setSearchConfig(searchConfig);

      return dialog;
    }
  }

	/**
	 * Returns one "Caption: value" line per figure field when ShowFigureParameters is set, joined
	 * with newlines, or null otherwise; fields without a value are left out except MaxAge, Start
	 * and End, which are always listed.
	 */
	private static String getFigureParameters(Document idql) {
		if (idql != null) {
			boolean showFigureParameters = idql.hasValue("ShowFigureParameters") && idql.booleanValue("ShowFigureParameters");
			if (showFigureParameters) {
				StringList figureParameters = new StringList("\n");
				for (QueryParameterDialog.FigureField parameter : QueryParameterDialog.FigureField.values()) {
					String name = parameter.name();
					if (name.equals("MaxAge")) {
						// Special case, see below
						String[] maxAge = getMaxAgeParameter(idql);
						// The MaxAge line comes from the report definition, for example "Max
						// figures age: 1.5 h" in an English locale.
						figureParameters.add(maxAge[0] + ": " + maxAge[1]);
					} else if (name.equals("Start") || name.equals("End")) {
						// Special case: The start and end values need to be
						// created according to the chart period parameter value.
						// I.e. "Past two weeks" shows start value as saved
						// time frame start value, which is incorrect.
						figureParameters.add(idql.getCaption(name) + ": " +
								(String)getStartAndEnd(idql).get(name));
					} else {
						if (idql.hasValue(name)) {
							figureParameters.add(idql.getCaption(name) + ": " +
									idql.getLocalizedValue(name));
						}
					}
				}
				return figureParameters.toString();
			}
		}
		return null;
	}
  
  	/**
  	 * Builds the subtitle from the dialog's entered values, sorting each "name: value" line into
  	 * query or figure parameters; it returns null when there is no IDQL document, no parameters,
  	 * or neither ShowParameters nor ShowFigureParameters is set.
  	 */
  	private static String getAllParameters(QueryParameterDialog dialog) {
  		Document idqlDocument = dialog.getIdqlDocument();
  		Map<String, Value> parameters = dialog.getQueryParameters();
  		if (idqlDocument != null && parameters.size() > 0) {
  			
  			StringList queryParameters = new StringList("\n");
  			StringList figureParameters = new StringList("\n");
  			
  			for (String parameter : parameters.keySet()) {
  				String name = parameter;
  				Value v = parameters.get(parameter);
  				String value = v != null ? v.stringValue() : "";
  				// An empty LimitResult entry gives no line, so an unlimited search shows no limit.
  				if (parameter.equals("LimitResult") && (v == null || v.isNull()))
  					continue;
    			if (parameter.equals("MaxAge")) {
    				// Special case, see below
    				String[] maxAge = getMaxAgeParameter(idqlDocument);
    				name = maxAge[0];
    				value = maxAge[1];
    			} else if (parameter.equals("Start") || parameter.equals("End")) {
    				// Special case: The start and end values need to be
    				// created according to the chart period parameter value.
    				// I.e. "Past two weeks" shows start value as saved
    				// time frame start value, which is incorrect.
    				name = idqlDocument.getCaption(parameter);
    				value = (String)getStartAndEnd(idqlDocument).get(parameter);
    			} else {
    				if (idqlDocument.hasValue(parameter)) {
    					name = idqlDocument.getCaption(parameter);
    					// The caption and the localized form of the entered value are used when
    					// the IDQL document knows the field; otherwise the raw parameter name and
    					// its string value remain.
    					value = idqlDocument.getLocalizedValue(parameter, v);
    				}
    			}
    			
    			// FigureField membership decides the group, so chart fields such as Start and End
    			// end up among the figure parameters.
    			if (QueryParameterDialog.FigureField.contains(parameter)) {
        			figureParameters.add(name + ": " + value);
    			} else {
        			queryParameters.add(name + ": " + value);
    			}
  			}
  			
  			boolean showParameters = idqlDocument.hasValue("ShowParameters") && idqlDocument.booleanValue("ShowParameters");
  			boolean showFigureParameters = idqlDocument.hasValue("ShowFigureParameters") && idqlDocument.booleanValue("ShowFigureParameters");
  			if (showParameters && showFigureParameters) {
  	  			
  				// When both groups are shown, the query parameters come first, separated from the
  				// figure parameters by a newline.
  				return queryParameters.toString() + "\n" + figureParameters.toString();
  			} else if (showParameters) {
  	  			
  				return queryParameters.toString();
  			} else if (showFigureParameters) {
  	  			
  				return figureParameters.toString();
  			}
  		}
  		return null;
  	}
  	
  	/**
  	 * Returns the caption at index 0 and the formatted value at index 1; the value stays empty
  	 * unless the named report exists and defines a maximum age, which is formatted in the user's
  	 * locale with " h" appended, for example 1.5 as "1,5 h" in a German locale.
  	 */
  	private static String[] getMaxAgeParameter(Document idql) 
  	{
  		Application application = idql.getApplication(); 
  		
  		String[] result = new String[2];
  		result[0] = application.getCaption("Document", "Max figures age");
        result[1] = "";
  		
  		String reportName = idql.stringValue("Report");
        if (reportName != null) {
          ReportDefinition definition = ReportMaker.getDefinition(application, reportName);
          if (definition != null) {
            Double maxAge = definition.getMaxAge();
            if (maxAge != null) {
              NumberFormat userNumberFormat = NumberFormat.getNumberInstance(application.getLocale());
              result[1] =  userNumberFormat.format(maxAge.doubleValue()) + " h"; 
            }
          }
        }
        
        return result;
  	}
  	
  	@SuppressWarnings("deprecation")
	private static Map<String, String> getStartAndEnd(Document idql) 
  	{
         DateTime start = null;
         // Start and End come from the stored values, but a ChartPeriod replaces both with the
         // bounds DateUtils computes for that period, so a relative period shows its current dates
         // rather than the saved ones.
         if (! idql.getValue("Start").isNull()) {
           start = idql.dateValue("Start");
         }
         DateTime end = null;
         if (! idql.getValue("End").isNull()) {
           end = idql.dateValue("End");
         }
         
         String period = idql.stringValue("ChartPeriod");
         if (period != null) {
           TimePeriod timePeriod = DateUtils.createPeriod(period, start, end);
           start = timePeriod.getStart();
           end = timePeriod.getEnd();
         }
        
         Map<String, String> result = new HashMap<String, String>();
         // The returned map holds the localized strings under the keys "Start" and "End" that
         // getFigureParameters and getAllParameters look up.
         result.put("Start", idql.getLocalizedValue("Start", new Value(start, (byte) 4)));
         result.put("End", idql.getLocalizedValue("End", new Value(end, (byte) 4)));
         
         return result;
  	}
  	
  	
  	/**
  	 * @param defaultInputs Defaults werden per reference uebergeben !!!
  	 * @param document Die Information der Oberflaeche
  	 */
  	public static void updateDefaultInputs(Map<String, String> defaultInputs, Document document) {
  	   //Passe die Defaults an die in der QueryParameterDialg eingegebenen Werte an.
       if (document != null){
          // Start and End from the interface are written into the caller's map as ChartStart and
          // ChartEnd date strings; empty fields leave the existing defaults in place, and a null
          // document changes nothing.
          if (document.hasValue("Start") && !document.getValue("Start").isNull()) {
            defaultInputs.put("ChartStart", document.dateValue("Start").getDateString());
          }
          
          if (document.hasValue("End") && ! document.getValue("End").isNull()) {
            defaultInputs.put("ChartEnd",   document.dateValue("End").getDateString());
          }
       }   
    
  	}
  
	private static boolean figureParametersFilled(Document idql) {
		
		// A null Period means the figure parameters are incomplete and the dialog must be shown.
		if (idql.getValue(QueryParameterDialog.FigureField.Period.name()).isNull()) {
			return false;
		}
		
		Value startValue = idql.getValue(QueryParameterDialog.FigureField.Start.name());
		Value endValue = idql.getValue(QueryParameterDialog.FigureField.End.name());
		// When Start or End is missing, the figure parameters count as filled only if a
		// ChartPeriod exists, in which case both bounds are computed from it and written into the
		// IDQL document, which changes the document as a side effect.
		if (J.isNull(startValue) || J.isNull(endValue)) {
			
			if (idql.getValue(QueryParameterDialog.FigureField.ChartPeriod.name()).isNull()) {
				return false;
			}
			String periodName = idql.stringValue(QueryParameterDialog.FigureField.ChartPeriod.name());
	        if (periodName != null) {
		        TimePeriod period = DateUtils.createPeriod(periodName, (startValue == null) ? null : startValue.dateValue(), (endValue == null) ? null : endValue.dateValue());
		        idql.setValue("Start", period.getStart());
		        idql.setValue("End", period.getEnd());
	        }
		}
	
		return true;
	}
	
	/**
	 * Prueft, ob alle Mandanten der Ergebnismenge authentifiziert sind, und ordnet
	 * den Dokumenten in diesem Fall getrennte Anwendungen je Mandant zu.
	 */
    public static boolean authenticateClients(Application application, DocumentFinder query, CollectionDocument result) {
        
        // Queries without client access settings only touch their own client and count as
        // authenticated; otherwise every foreign client in the result is registered as needed, and
        // if all are authenticated each document gets the application of its own client.
        boolean authenticated = true;
        if (query.getClientAccess() != null) {
          
          String clientId = application.getClientId();
          
          //Client Authentifizierungen
          MultiClientAuthentication multiClientAuthentication = MultiClientAuthentication.getInstance(application);
          // Unauthenticated clients left from an earlier search are removed first, so only the
          // clients of this result are asked for.
          multiClientAuthentication.removeUnauthenticatedClients();
          for (Document document: result) {
            String otherClient = document.getClientId();
            if (!J.equal(otherClient, clientId))
              multiClientAuthentication.need(application, otherClient);
          }
          
          if (multiClientAuthentication.allAuthenticated()) {
            DocumentUtils.assignSeparateApplicationsForClients(application, result, multiClientAuthentication);
          } else {
            authenticated = false;
          }
        }
        
        return authenticated;
      }
    
    private static View showClientAuthentication(Application application, CollectionDocument result, DocumentFinder query, Document idql, SearchConfig searchConfig) {
      // Returns a login view waiting for all needed client logins, with a callback that finishes
      // the search, or null when no login is required.
      if (!authenticateClients(application, query, result)) {
          //Erzeuge einen MulitClientLoginDialog, welcher auf die Eingabe aller relevanten MandantenLogins wartet
          MultiClientAuthentication multiClientAuthentication = MultiClientAuthentication.getInstance(application);
          MultiClientLoginView loginView = multiClientAuthentication.createLoginView(application);
          Callback callback = new MultiClientAuthenticationOk(application, result, multiClientAuthentication, idql, query, searchConfig);
          loginView.setCallback(callback);
          return loginView;
        } 
      return null;
    }
  
    /**
     * Nimmt die Ergebnismenge auf und volliziert nach Ablauf der Authetifizierungen.
     */
    static class MultiClientAuthenticationOk implements Callback {
      private CollectionDocument result;
      private Application application;
      private MultiClientAuthentication multiClientAuthentication;
      private Document idql;
      private SearchConfig searchConfig;
      private DocumentFinder query;
      
      /**
       * Keeps everything needed to finish the search once the login view reports that all clients
       * are authenticated.
       */
      public MultiClientAuthenticationOk(Application application, CollectionDocument result, MultiClientAuthentication multiClientAuthentication, Document idql, DocumentFinder query, SearchConfig searchConfig) {
        this.application = application;
        this.result = result;
        this.multiClientAuthentication = multiClientAuthentication;
        this.idql = idql;
        this.query = query;
        this.searchConfig = searchConfig;
      }
      
      @Override
      public void callback() {
        // Assigns each document its client's application, which authenticateClients skipped
        // because not all clients were authenticated, then closes the login view and shows the
        // result view without a subtitle.
        DocumentUtils.assignSeparateApplicationsForClients(application, result, multiClientAuthentication);
        application.getCurrentView().close();
        application.show(createResultView(idql, result, query.getDatastore(), query.getDocumentType(), searchConfig, null));
      }
    }


  /**
   * Prepares an IDQL query for a timed action: explicit inputs are applied, and if user input is
   * still required, the failure is logged on the action and null is returned instead of a query.
   */
  public static DocumentFinder getTimedActionQuery(Document document, Map<String, String> inputs, PlannedAction action) throws BsmException {
	  Application application = document.getApplication();
	  try {
		  DocumentFinder query = Query.createFromIDQL(document);
		  if (inputs != null && ! inputs.isEmpty()) {
			  query.setUserInputs(inputs, application);
		  }
		  
		  Map<String, String> defaultInputs = application.createQueryDefaultInputs();
		  if (query.hasUserInputs2(defaultInputs)) {
			  String message = "Unable to process Profisuche using timed action: user input required";
			  application.log(message);
			  action.log(TimedActionState.Failure, message, null);
		      return null;
		  }
		  
		  // Start and End of the document are folded into the defaults, which must be applied to
		  // the query before it runs.
		  updateDefaultInputs(defaultInputs, document);
		  //Query muss modifiziert werden, bevor sie ausgefuehrt wird.
		  query.replaceDefaultParameters(defaultInputs);
		  
		  return query;
	  }
	  catch (Exception ex) {
		  action.log(TimedActionState.Failure, "could not parse query " + document, ex);
		  throw new BsmException(ex);
	  }
  }
    
  /**
   * Creates the view of a query result document, dependent on the query document.
   */
  private static View createResultView(Document idql, CollectionDocument result, String datastore, String documentType, SearchConfig searchConfig, String reportSubTitle) 
  {
    // Chooses the view: with a Report and a Format, ReportMaker creates a report view; with a
    // Report but no Format, an empty result gets a plain document view and a non-empty one gets
    // the configured ReportMaker as the view; without a Report the standard search result is used.
    Application application = result.getApplication();
    try {
      View view = null;
      if (idql != null && idql.hasValue("Report") && ! idql.getValue("Report").isNull()) {
        if (idql.hasValue("Format") && ! idql.getValue("Format").isNull()) {
          
          DateTime start = null;
          if (! idql.getValue("Start").isNull()) {
            start = idql.dateValue("Start");
          }
          DateTime end = null;
          if (! idql.getValue("End").isNull()) {
            end = idql.dateValue("End");
          }
          // A ChartPeriod overrides the stored Start and End with the bounds DateUtils computes
          // for the period.
          String period = idql.stringValue("ChartPeriod");
          if (period != null) {
            TimePeriod timePeriod = DateUtils.createPeriod(period, start, end);
            start = timePeriod.getStart();
            end = timePeriod.getEnd();
          }
          
          TimeInterval timeInterval = null;
          // An unknown Period name is logged and leaves the interval null instead of failing the
          // view.
          String interval = idql.stringValue("Period");
          if (interval != null) {
            try {
              if ( ! StringUtils.isEmpty(interval)) {
                timeInterval = TimeInterval.forName(interval);
              }
            } catch(ClassNotFoundException ex) {
              BsmLogger.logger.error("Wrong time interval in report definition", ex);
            }
          }
            
          ReportMaker reportMaker = new ReportMaker(result);
          if (! idql.getValue("Name").isNull()) {
            reportMaker.setQueryName(idql.stringValue("Name"));
          }
          reportMaker.setShowQueryName(idql.booleanValue("ShowQueryName"));
          if (! idql.getValue("Description").isNull()) {
            reportMaker.setQueryDescription(idql.stringValue("Description"));
          }
          reportMaker.setShowQueryDescription(idql.stringValue("ShowDescription"));
          reportMaker.setQueryMaxResults(idql.intValue("MaxResults"));
          reportMaker.setQueryResultsPerPerson(idql.stringValue("ResultsPerPerson"));
          // Results are stored unless the IDQL document explicitly sets QueryStoreResults to
          // false.
          reportMaker.setQueryStoreResults(idql.hasValue("QueryStoreResults") ? idql.booleanValue("QueryStoreResults") : true);
          if (idql.hasValue("UseAccessControl"))
        	reportMaker.setAccessControl(idql.booleanValue("UseAccessControl"));
          
          // With a client access mask the report shows document ids without links.
          if (idql.hasValue("ClientAccess") && ! idql.getValue("ClientAccess").isNull()) {
  	        reportMaker.setShowIdAsLink(false);
  		  }

          view = reportMaker.createReportView(datastore, documentType, idql.stringValue("Report"), idql.stringValue("Format"), start, end, timeInterval, reportSubTitle);
        } else {
          // An empty result is not passed to a report and gets a plain document view instead.
          if (result.getDocumentCount() == 0) {
            view = application.createDocumentView(result);
          } else {
            ReportMaker reportMaker = new ReportMaker(result);
            
            DateTime start = null;
            if (! idql.getValue("Start").isNull()) {
              start = idql.dateValue("Start");
            }
            DateTime end = null;
            if (! idql.getValue("End").isNull()) {
              end = idql.dateValue("End");
            }
            String period = idql.stringValue("ChartPeriod");
            if (period != null) {
              TimePeriod timePeriod = DateUtils.createPeriod(period, start, end);
              start = timePeriod.getStart();
              end = timePeriod.getEnd();
            }
            
            
            TimeInterval timeInterval = null;
            String interval = idql.stringValue("Period");
            if (interval != null) {
              try {
                if ( ! StringUtils.isEmpty(interval)) {
                  timeInterval = TimeInterval.forName(interval);
                }
              } catch(ClassNotFoundException ex) {
                BsmLogger.logger.error("Wrong time interval in report definition", ex);
              }
            }
            
            reportMaker.setStart(start);
            reportMaker.setEnd(end);
            reportMaker.setInterval(timeInterval);
            reportMaker.selectReport(documentType, idql.stringValue("Report"));
            if (! idql.getValue("Name").isNull()) {
              reportMaker.setQueryName(idql.stringValue("Name"));
            }
            reportMaker.setShowQueryName(idql.booleanValue("ShowQueryName"));
            if (! idql.getValue("Description").isNull()) {
              reportMaker.setQueryDescription(idql.stringValue("Description"));
            }
            reportMaker.setShowQueryDescription(idql.stringValue("ShowDescription"));
            reportMaker.setQueryMaxResults(idql.intValue("MaxResults"));
            reportMaker.setQueryResultsPerPerson(idql.stringValue("ResultsPerPerson"));
            reportMaker.setQueryStoreResults(idql.hasValue("QueryStoreResults") ? idql.booleanValue("QueryStoreResults") : true);
            if (idql.hasValue("UseAccessControl"))
            	reportMaker.setAccessControl(idql.booleanValue("UseAccessControl"));
            
            if (idql.hasValue("ClientAccess") && ! idql.getValue("ClientAccess").isNull()) {
    	        reportMaker.setShowIdAsLink(false);
    		}
            
            // In this branch the ReportMaker itself is returned as the view, with the subtitle set
            // on it, while the Format branch asks it to create a separate report view.
            reportMaker.setReportSubTitle(reportSubTitle);
            view = reportMaker;
          }
        }
      } else {
        // Without a report, the search settings travel with the result into the standard search
        // result view.
        result.setSearchConfig(searchConfig);
        view = StandardSearchAction.standardSearchResult(application,result);
      }
      return view;
    } catch(ApplicationException ex) {
      application.show(ex);
      return application.getCurrentView();
    }    
  }
  
  /**
   * Creates a file set containing the results of the given IDQL query.
   */

  public static Fileset createResultFileset(Document idql, CollectionDocument result, String datastore, String documentType) throws Exception
  {
    // Generates the report into the first directory that getDownloadableDirectories returns for
    // charts, and stores the files as a saved query result when the definition says results are
    // kept.
    Application application = result.getApplication();
    ReportDefinition reportDefinition = createReportDefintion(idql, datastore, documentType, application);
	
	String format = null;
	if (idql.hasValue("Format")) {
	  format = idql.stringValue("Format"); 
	}
	OutputFormat outputFormat = null;
	// A format that OutputFormat.forName rejects falls back to HTML, and VIEW is turned into HTML
	// as well because files are written here.
	try {
	  outputFormat = OutputFormat.forName(format);
	} catch(Exception ex) {
	  outputFormat = OutputFormat.HTML;
	}
	
	if (outputFormat == OutputFormat.VIEW) {
	  outputFormat = OutputFormat.HTML;
	}
    Fileset files;

    String reportSubTitle = getFigureParameters(idql); 

    String[] fileNames = application.getDownloadableDirectories("./charts", "$charts", true);
    ReportExecutionContext context = new ApplicationBasedReportExecutionContext(application, reportDefinition);
    Report report = Report.createReport(application, reportDefinition, new DocumentList(result), outputFormat, null, reportSubTitle, context);
    files = report.generate(fileNames[0]);
    if (reportDefinition.getQueryStoreResults() && files != null) {
      QueryResult.save(reportDefinition.getQueryName(), reportDefinition.getQueryMaxResults(), reportDefinition.getQueryResultsPerPerson(), reportDefinition.getTemplate(), files, outputFormat, application);
    }
    return files;
  }
  
  
  	/**
  	 * Loads the named report definition or, if there is none or loading fails, builds a
  	 * StandardReport of the template for the datastore and type, then copies period, interval,
  	 * naming, result and access settings from the IDQL document onto it.
  	 */
  	public static ReportDefinition createReportDefintion(Document idql, String datastore, String documentType, 
  																Application application) {
  		
  	    String report = null;
  	    if (idql.hasValue("Report")) {
  	      report = idql.stringValue("Report");
  	    }
  	    
  	  	ReportManager reportManager = (ReportManager)application.getComponentOfType(ReportManager.class);
  	  	ReportDefinition reportDefinition = null;
  	    try {
  	      //Bei einem Fehler beim Laden wird in jedem Falle auf einen Standard-Report zurueckgegriffen.
  	    	if (report != null) {
  	    		reportDefinition = reportManager.load(report, false);
  	    	}
  	    } catch(Exception ex) {
  	      application.log("Cannot load report definition "+report+". Will continue with standard report");
  	    }

  	    // Without a Report value the name "NoReport" is used, which matches neither default
  	    // caption and therefore yields the minimal standard report.
  	    if (report == null)
  	      report = "NoReport";
  	    if (reportDefinition == null) {
  	      // When no datastore is given, the application's current datastore supplies the template.
  	      if (datastore == null)
  	        datastore = application.getCurrentDatastoreName();
  	      // Only a name equal to the localized caption of the full default report yields the full
  	      // report; every other name, including the minimal caption, yields the minimal one.
  	      if (J.equal(report, DefaultReport.FULL.getCaption(application,true))) {
  	        reportDefinition = new StandardReport(application,
  	          report, application.getTemplate(datastore,documentType), DefaultReport.FULL);
  	      } else if (J.equal(report, DefaultReport.MINIMAL.getCaption(application,true))) {
  	        reportDefinition = new StandardReport(application,
  	        report, application.getTemplate(datastore,documentType), DefaultReport.MINIMAL);
  	      } else {
  	        reportDefinition = new StandardReport(application,
  	        report, application.getTemplate(datastore,documentType), DefaultReport.MINIMAL);        
  	      }
  	    }
  	 
  	    DateTime start = null;
  	    if (!idql.getValue("Start").isNull())
  	      start=idql.dateValue("Start");
  	    DateTime end = null;
  	    if (!idql.getValue("End").isNull())
  	      end=idql.dateValue("End");
  	    // Only non-null dates are copied, so a loaded definition keeps its own period bounds when
  	    // the IDQL document has none.
  	    if (start != null)
  	      reportDefinition.setPeriodStart(start);
  	    if (end != null)
  	      reportDefinition.setPeriodEnd(end);
  	    // Report period.
  	    String interval = idql.stringValue("Period");
  	    if (interval != null) {
  	      try {
  	        if (! StringUtils.isEmpty(interval)) {
  	          TimeInterval timeInterval = TimeInterval.forName(interval);
  	          reportDefinition.setInterval(timeInterval);
  	        }
  	      } catch(ClassNotFoundException ex) {
  	        BsmLogger.logger.error("Wrong time interval in report definition", ex);
  	      }
  	    }
  	    
  	    if (!idql.getValue("Name").isNull()) {
  	      reportDefinition.setQueryName(idql.stringValue("Name"));
  	    }

  	    reportDefinition.setShowQueryName(idql.booleanValue("ShowQueryName"));
  	    
  	    if (! idql.getValue("Description").isNull()) {
  	      reportDefinition.setQueryDescription(idql.stringValue("Description"));
  	    }
  	    reportDefinition.setShowQueryDescription(idql.stringValue("ShowDescription"));
  	    reportDefinition.setQueryMaxResults(idql.intValue("MaxResults"));
  	    reportDefinition.setQueryResultsPerPerson(idql.stringValue("ResultsPerPerson"));
  	    reportDefinition.setQueryStoreResults(idql.hasValue("QueryStoreResults") ? idql.booleanValue("QueryStoreResults") : true);
  	    if (idql.hasValue("UseAccessControl"))
  	    	reportDefinition.setAccessControl(idql.booleanValue("UseAccessControl"));

        if (idql.hasValue("ClientAccess") && ! idql.getValue("ClientAccess").isNull()) {
	        reportDefinition.setShowIdAsLink(false);
		}
        
  	    return reportDefinition;
  		
  	}  
  
  public long getIdqlQueriesUpdateTimestamp() {
    return idqlQueriesUpdateTimestamp;
  }
  
  /**
   * Callers record the current time in milliseconds here so that getIdqlQueriesUpdateTimestamp can
   * report when IDQL queries were last updated.
   */
  public void updateIdqlQueriesUpdateTimestamp() {
    idqlQueriesUpdateTimestamp = System.currentTimeMillis();
  }
  
  /**
   * Triggers the lazy load first, because defaultQueriesFor is filled only by checkLoad; returns
   * null when the client has no default query for the datastore.
   */
  public StrictMap<String,Query> getDefaultQueriesFor(String clientId, String currentDatastore) {
    synchronized(this) {
      checkLoad(); 
    } 
    StrictMap<String,Query> result = defaultQueriesFor.get(new DatastoreKey(clientId, currentDatastore));
    if (result == null)
      return null;
    else
      return result;
  }

  /**
   * Drops the loaded queries and default queries and rereads the multi-client setting, so the next
   * locked call reads the stored queries again with the current mode.
   */
  @Override
  public void reload() {
    queries = null;
    defaultQueriesFor.clear();
    multiClient = ClientManagerConfig.getInstance().getMultiClientQueries();
  }


  @Override
  public int getOrder() {
    // The value returned positions this component among the OrderedReloadable components.
    return 4000;
  }

  /**
   * Reports whether a query result may be outdated: context-sensitive queries always count as
   * changed, others only when the changed set holds one of their document types for this client;
   * an unknown name gives false.
   */
  public boolean hasChanged(String clientId, String name) {
	
    synchronized(this) {
      checkLoad();
    }
	  
    QueryKey key = new QueryKey(clientId,name);
    QueryEntry entry = queries.get(key);
    if (entry != null) {
      if (entry.query.isContextSensitive()) {
        return true;
      }

      // The changed set is only read here and the method leaves it unchanged; uncacheChanged is
      // what removes keys.
      synchronized(changed) {
    	Iterator<DocumentTypeKey> iterator=changed.iterator();
        while (iterator.hasNext()) {
          DocumentTypeKey changedKey=iterator.next();
          if (entry.query.includesType(changedKey.getDocumentType()) && changedKey.getClientId().equals(clientId))
            return true;
        }
      }
    }
    return false;
  }

  @Override
  public void wasChanged(Document document) {
    // Created, changed and deleted documents are treated alike: each marks its client and type as
    // changed.
    documentsWereChanged(document.getClientId(),document.getType());
  }

  @Override
  public void wasCreated(Document document) {
    documentsWereChanged(document.getClientId(),document.getType());
  }

  @Override
  public void wasDeleted(Document document) {
    documentsWereChanged(document.getClientId(),document.getType());
  }
  
  /**
   * Returns a set containing all query names in a client.
   */
  public Set<String> getNames(String clientId, String documentType, boolean includeQueriesWithParameters, Map<String, String> defaultInputs) {
    // Collects the names of all loaded queries, optionally only those whose types include
    // documentType, and skips queries that still need user input unless
    // includeQueriesWithParameters is true.
    Set<String> names = new HashSet<String>();
    synchronized(this) {
      checkLoad();
      for (QueryEntry entry : queries.values()) {
        if (documentType != null && !entry.query.getTypes().contains(documentType))
          continue;
        if (!includeQueriesWithParameters && entry.query.hasUserInputs2(defaultInputs))
          continue;
        names.add(entry.query.getName());
      }
    }
    return names;
  }
  
  /**
   * A query field that names an existing file after Fullname resolution counts as a script rather
   * than as IDQL text.
   */
  public static boolean isScript(Document document) {
    String idqlCode = document.stringValue("Query");
    File scriptFile = new File(Fullname.fullname(idqlCode));
    return scriptFile.exists();
  }

  public static QueryManager getInstance(Application application) {
    // The manager is registered as an application component, so this returns the instance of the
    // given application.
    return application.getComponentOfType(QueryManager.class);
  }
  
  public static void createSelectableQueriesCollection(Application application) {
    // Rebuilds the SelectableProfiQueries collection from the IDQL query documents in the Settings
    // datastore, ordered by name, skipping queries that need user input or do not parse.
    ValueList collection = application.getCollectionManager().getCollection("SelectableProfiQueries"); 
    // Auswahl getriggerte Profiabfragen einlesen, aber nur, wenn keine Benutzerinputs enthalten sind
    Query query = new Query();
    query.setType("IDQLQuery");
    query.ascend("Name");
    CollectionDocument allQueries = application.getDatastore("Settings").query(query);
    collection.clear();
    Map<String,String> defaultInputs=application.createQueryDefaultInputs();
    for (int i=0; i < allQueries.getDocumentCount(); i++) {
      Document queryDocument = allQueries.getDocument(i);
      String queryName=queryDocument.stringValue("Name");
      try {
    	DocumentFinder idqlQuery = Query.createFromIDQL(queryDocument);
        if (idqlQuery.hasUserInputs2(defaultInputs))
     	  continue;
      } catch (ParseException ex) {
    	continue;  
      }
      collection.add(new Value(queryName));
    }
  }
  
  /**
   * Fuehrt eine IDQL-Abfrage serverseitig ohne Oberflaeche aus.
   */
  public static CollectionDocument performIdqlNoGui(Application application, String idql, Document context) throws ParseException {
      // Parses in non-localized mode and executes immediately without any dialog; a non-null
      // context and the application variables are applied to the query first.
      Query query = QueryManager.parse(idql, application, false);
      if (context != null)
        query.setContext(context);
      query.setApplicationVariables(application);
      return application.perform(query);
    }
  
}
