package com.cyteto.v20.datastore;

import com.cyteto.v20.BSM;
import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.LoadedDocument;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.EmergencyFlags;
import com.cyteto.v20.application.LocalTime;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.impl.SimpleLocalTime;
import com.cyteto.v20.archive.ArchiveManagerContainer;
import com.cyteto.v20.archive.DeleteProtocol;
import com.cyteto.v20.cache.DocumentPool;
import com.cyteto.v20.cache.DocumentPoolConfig;
import com.cyteto.v20.cache.data.DataCache;
import com.cyteto.v20.crypt.EncryptionException;
import com.cyteto.v20.crypt.impl.StandardEncryptionManager;
import com.cyteto.v20.datastore.event.DatastoreEventManager;
import com.cyteto.v20.datastore.impl.FindIteratorAdapter;
import com.cyteto.v20.datastore.views.DataViewService;
import com.cyteto.v20.datastore.views.DataViewServiceImpl;
import com.cyteto.v20.document.ChangeState;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.TemplateFactory;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.history.HistoryManager;
import com.cyteto.v20.locale.Captions;
import com.cyteto.v20.locale.Language;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.SimpleTranslator;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.log.Log;
import com.cyteto.v20.log.base.Log4JLog;
import com.cyteto.v20.multiclient.ClientAccess;
import com.cyteto.v20.multiclient.ClientManager;
import com.cyteto.v20.sql.util.FieldNameCheck;
import com.cyteto.v20.sql.util.LinkDefinitionCheck;
import com.cyteto.v20.sql.util.NonStandardLinkCache;
import com.cyteto.v20.trace.DatastoreTrace;
import com.cyteto.v20.trace.Tracing;
import com.cyteto.v20.trace.TransactionTrace;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.HtmlUtils;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.thread.ReportProfiler;
import com.cyteto.v20.util.thread.ThreadInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * <p>This is the base class of all datastores. It implements the basic load
 * process, so derivative classes only need to implement certain data
 * manipulation commands.
 */
public abstract class AbstractDatastore implements Datastore, Serializable {
	
	private static final long serialVersionUID = 1L;

	/**
	 * The shared link cache.
	 */
	protected static NonStandardLinkCache nonStandardLinkCache = new NonStandardLinkCache ();

	/**
	 * The datastore name.
	 */
	protected String name;

	/**
	 * The package name in which to find the document action classes that are
	 * called when accessing documents of this datastore.
	 */
	protected String documentActions;

	/**
	 * if true, document action classes are used; default yes.
	 */
	protected boolean actionsActivated = true;

	/**
	 * If true, the history of this datastore is logged.
	 */
	protected boolean historyOn = false;

	/**
	 * If true, deleted documents are stored in an archive.
	 */
	protected boolean archiveOn;
	
	/**
	 * If true, documents are cached in the document pool.
	 */
	protected boolean useCache = false;
	
	/**
	 * If set, the datastore uses an appropriate method to deal with
	 * calculated properties.
	 */
	protected DataViewService dataViewService;
			
	/**
	 * The datastore configuration.
	 */
	protected DatastoreConfiguration config;
			
	/**
	 * The default client for this datastore.
	 */
	protected ClientAccess defaultClient;
	
	/**
	 * Filled in by getDefaultClient from the client manager when a server is running.
	 */
	protected boolean multiClientSystem = false;
	
	/**
	 * Enables multi client for this datastore.
	 */
	protected boolean multiClientDatastore = false;
	
	/**
	 * Is informed about all changes on this datastore and communicates them
	 * to registered listerners.
	 */
	protected transient DatastoreEventManager datastoreEventManager;

	/**
	 * When false, the datastore event manager is not told about inserts, updates or deletes.
	 */
	private boolean listenersOn = true;
	
	protected DocumentPoolConfig documentPoolConfig;
	
	protected DatastoreTrace tracingId;
	
	private String trackInsertDocumentType;

	
	protected LocalTime localTime;
	
	protected DataCache dataCache;

	/**
	 * The container for document templates.
	 */
	private TemplateFactory templateFactory;

	/**
	 * The 'parent' objekt where all this comes from.
	 */
	protected Application application;

	/**
	 * Transient, so it is not serialized and is looked up again by getDocumentPool.
	 */
	private transient DocumentPool documentPool;
	
	private List<String> classpaths;
	
	protected Translator translator;


	/**
	 * Creates a new instance.
	 *
	 * @param application an application nucleus.
	 */
	public AbstractDatastore (Application application, DatastoreConfiguration config, DocumentPoolConfig documentPoolConfig,
				  DatastoreEventManager datastoreEventManager,
				  Translator translator, LocalTime localTime) {
		this (application, null, config, documentPoolConfig, datastoreEventManager, translator, localTime);
	}


	/**
	 * Create a new instance.
	 *
	 * @param application an application nucleus
	 */
	public AbstractDatastore (Application application, DataViewService dataViewService, DatastoreConfiguration config, DocumentPoolConfig documentPoolConfig,
				  DatastoreEventManager datastoreEventManager, Translator translator, LocalTime localTime) {
		
		// Name, application and the remaining collaborators are set first because setConfig and
		// getDefaultClient below read them.
		this.name = config.getName ();
		this.application = application;
		this.documentPoolConfig = documentPoolConfig;
		this.datastoreEventManager = datastoreEventManager;
		this.translator = translator;
		this.localTime = localTime;

		// -- TemplateFactory initialisieren 
		templateFactory = new TemplateFactory (name);
		
		// The configured template factory name takes precedence over the datastore name.
		templateFactory= new TemplateFactory (config.getTemplateFactoryName() != null ? config.getTemplateFactoryName() : name);
		
		this.trackInsertDocumentType = System.getProperty ("bsm.datastore.trackInsertDocumentType");

		// Accepted only when data views are globally active. setConfig below may still clear it
		// when compound documents are not supported, so this order matters.
		if (DataViewServiceImpl.isGloballyActive()) {
			this.dataViewService = dataViewService;
		}
		
		setConfig(config);

		multiClientDatastore = config.getMultiClientDatastore ();

		// Obtained only after setConfig has run, because it is built from this datastore.
		dataCache = DataCache.getInstance (this);

		getDefaultClient ();
	}
	

	public AbstractDatastore (Application application, DatastoreConfiguration config, DocumentPool documentPool,
			  DatastoreEventManager datastoreEventManager,
			  Translator translator, LocalTime localTime) {
		
		this (application, config, (DocumentPoolConfig)null, datastoreEventManager, translator, localTime);
		// Set after delegation, so this pool takes precedence over the lazy lookup in
		// getDocumentPool.
		this.documentPool = documentPool;
	}


	/**
	 * Set the datastore configuration.
	 * @param config the configuration.
	 */
	@Override
	public void setConfig (DatastoreConfiguration config) {
		this.config = config;
		
		useCache = config.getUseCache ();

		// -- DataViewService
		if (!config.getSupportCompoundDocuments ()) {
			this.dataViewService = null;
		}

		// -- DocumentActions
		if (config.getDocumentActions () != null && config.getDocumentActions ().trim ().length () > 0) {
			this.setDocumentActions(config.getDocumentActions ());
		} else {
			// Default package derived from the name: "Sales" gives templates.sales, and "Default"
			// maps to templates.application instead.
			String s = "templates." + this.getName ().toLowerCase ();
			if (s.equals ("templates.default")) {
				s = "templates.application";
			}
			this.setDocumentActions (s);
		}
		
		// -- History support
		if (config.getSupportHistory ()) {
			// History is switched on only if the configuration supports it and the history manager
			// agrees for this datastore. Otherwise the current flag is kept.
			HistoryManager hm= HistoryManager.getInstance ();
			if (hm != null) {
				this.setHistoryOn (hm.isHistoryActive (this));
			}
		}
		
		setArchiveOn (config.getSupportArchive ());
		
	}


	/**
	 * Give the datastore a new name.
	 *
	 * @param name a valid name.
	 */
	@Override
	public void setName (String name) {
		this.name = name;
	}


	/**
	 * get the template factory, where the system templates,
	 * the application templates and the user templates are stored.
	 *
	 * @return a container for templates.
	 */
	@Override
	public TemplateFactory getTemplateContainer () {
		return templateFactory;
	}


	/**
	 * get the datastore name.
	 *
	 * @return a datastore name.
	 */
	@Override
	public String getName () {
		return name;
	}


	/**
	 * Performs a query with the provided criterias.Documents are retrieved with
     * all reference fields unloaded as {@link DocumentLink}s.
	 *
	 * @param query a query object with data and criteria for the search
	 * which documents to load.
	 */
	@Override
	public final CollectionDocument query (Query query) {
		return query (query, false);
	}
	


	/**
	 * Fixes query expressions that compare the field 'Job' with a string value
	 * by replacing the value with a document link.
	 * @param query
	 */
	private void checkExpressions (Query query) {
		// A mutable Value is used as a shared flag, so the fatal message is logged once per query
		// across all recursion levels.
		Value log= new Value (true);
		checkExpressions (query.expressions, query.toString(), log);
	}
	
	private void checkExpressions (List<QueryExpression> expressions, String query, Value log) {
		for (QueryExpression expression : expressions) {
			String fieldName = expression.getFieldName();
			Value value = expression.getValue(null);

			if (fieldName != null && fieldName.equals("Job")) {
				if (value != null && value.getType() == 0) {
					if (expression.operator == 0 || expression.operator == 1 || expression.operator == 10) {
						// -- the error is logged only once per query
						if (log.booleanValue()) {
							BSM.fatal(new RuntimeException(query), "fixing TimeBit query with job reference of type string");
							log.setValue(false);
						}
						// Prefers the link the string converts to; otherwise builds a Default/Job
						// link with the string as key. The expression is changed in place.
						DocumentLink defaultDocumentlinkOfStringValue= value.documentLinkValue(); 
						expression.setValue(defaultDocumentlinkOfStringValue != null ?  new Value (defaultDocumentlinkOfStringValue) :  new Value (new DocumentLink ("Default", "Job", value)));
					}
				}
			}
			// Sub-expressions are fixed the same way, sharing the same log flag.
			if (expression.subExpressions.size() > 0) {
				checkExpressions(expression.subExpressions, query, log);
			}
		}
	}
	
	
	/**
	 * Performs a query with the provided criterias. Documents are retrieved with
	 * all reference fields loaded as hard or soft references.
	 *
	 * @param query a query object with data and criteria for the search
	 * which documents to load.
	 * @param softReferences if true, loads referenced document as softreferences.
	 */
	@Override
	public final CollectionDocument query (Query query, boolean softReferences) {
		if (query.getType () != null  &&  query.getType ().equals("TimeBit")) {
			checkExpressions(query);
		}

		CollectionDocument result = null;
		boolean useLookupCache= false;
		CollectedQueryResult iterator = new CollectedQueryResult (application, query, softReferences, useLookupCache);
		iterator.getData().setDatastore(this);
		
		// The store sees the query as modified by the view service, but afterQuery receives the
		// caller's original query.
		Query modified = query;
		if (dataViewService != null) {
			// -- liefert modifizierte Query zurück
			modified = dataViewService.beforeQuery (query);
		}
		
		result = this.query (modified, iterator);
		
		if (dataViewService != null) {
			ThreadInfo.startQuery(query);		
			try {
				for (Document d : result) {
					if (dataViewService.hasCalculatedFields(d)) {
						// Calculating with Update also re-pools each document whose view fields
						// changed.
						calculateViewFields(d, PersistenceAction.Update);
					}
				}
			}finally {
				ThreadInfo.endQuery ();
			}
			result= dataViewService.afterQuery (query, result);
		}
		
		return result;
	}
	

	@Override
	public final CollectionDocument query (Query query, QueryIterator iterator) {

		// Report
		ReportProfiler.startQuery(query);

		traceStart ("QUERY " + query.getType (), query.toIdql ());
		ThreadInfo.startQuery(query);
		CollectionDocument result= null;
		// The finally block closes thread info, trace and report even when queryImpl throws.
		try {
			result = queryImpl (query, iterator);
		}finally {
			ThreadInfo.endQuery ();
			traceEnd ();

			// Report
			ReportProfiler.endQuery(query);
		}
		return result;

	}
	
	
	protected void traceStart (String text, String details) {
		// The trace handle is an instance field, so each datastore has at most one open trace, and
		// traceEnd clears it.
		tracingId = null;
		if (Tracing.active) {
			TransactionTrace tracingTransaction = application.currentTransaction ().transactionTrace;
			if (tracingTransaction != null) {
				tracingId = Tracing.startDatastore (tracingTransaction.currentComputation, text, details, System.currentTimeMillis ());
			}
		}
	}
	
	

	protected void traceEnd () {
		if (tracingId != null) {
			Tracing.endDatastore (tracingId, System.currentTimeMillis ());
			tracingId = null;
		}
	}
	

	protected abstract CollectionDocument queryImpl (Query query, QueryIterator iterator);

	/**
	 * Performs a load from the datastore.
	 *
	 * @param document a VALID Document instance to be loaded
	 * @throws DataNotFoundException if
	 *						 there was no data record to load or if document is NULL.
	 */
	@Override
	public void load (Document document) throws DataNotFoundException {
		load (document, false);
	}


	/**
	 * Performs a reload from the datastore.
	 *
	 * @param document a VALID Document instance to be loaded
	 * @throws DataNotFoundException if
	 *						 there was no data record to load or if document is NULL.
	 */
	@Override
	public void reload (Document document) throws DataNotFoundException {
		load (document, true);
	}


	// ******************************************************************
    
     /**
    * Performs a load or reload from the dtastore.
    *
    * @param document a VALID Document instance to be loaded
    * @param reload true for a reload.
    * @throws DataNotFoundException if
    *						 there was no data record to load or if document is NULL.
     */
     public void load (Document document, boolean reload) throws DataNotFoundException {

         ThreadInfo.startDbOperation ("LOAD " + document);
         try {
             // Calculated values are cleared first so stale ones from a previous load cannot
             // survive a load that fails or a store that leaves them untouched.
             clearViewFields(document);
             String clientId = document.getClientId();
             DocumentTemplate template = document.getTemplate();
             // Forced to "0" when the datastore is not multi-client or the template opts out. A
             // null template in a multi-client datastore keeps the document's own client id.
             // update uses the same rule, so both address the same pool entries.
             if ((!multiClientDatastore) || (template != null && ! document.getTemplate().getMultiClient())) {
                 clientId = "0";
             }
             if (clientId == null) clientId = getDefaultClient ().getClientId();

             DocumentLink documentLink = new DocumentLink(document);

             if (useCache) {
                 // -- get from cache
                 DocumentLink result = getDocumentPool().get(clientId, this, documentLink, document);

                 // A pool entry whose document is null marks a record already known to be missing,
                 // as written by the DataNotFoundException branch below, so the store is not asked
                 // again.
                 if (result != null) {
                     Document resultDocument = result.checkDocument();
                     if (resultDocument == null) throw new DataNotFoundException (documentLink);

                     // On a cache hit, view fields are recalculated only when this emergency flag
                     // is set; otherwise the cached values are kept as they are.
                     if (EmergencyFlags.reactivateDataViewServiceAfterReadFromCache && dataViewService != null && dataViewService.handles(document)) {
                         dataViewService.calculateViewFields(document);
                     }
                     return;
                 }
             }

             try {
                 // -- no cache, load from datastore
                 if (dataViewService != null && dataViewService.handles (document)) {
                     dataViewService.load (document);
                 }else {
                     loadImpl (document);
                 }

                 // A null pooling action keeps calculateViewFields from pooling the document
                 // itself, because it is pooled once just below.
                 calculateViewFields(document, null);

                 if (useCache) {
                     getDocumentPool().put(clientId, documentLink, this, PersistenceAction.Update);
                 }

             }catch (DataNotFoundException e) {
                 // The link is emptied and pooled with Delete, which records the record as missing
                 // for later lookups.
                 documentLink.setDocument(null);
                 if (useCache) {
                     getDocumentPool().put(clientId, documentLink, this, PersistenceAction.Delete);
                 }

                 throw e;

             }
         }finally {
             ThreadInfo.endDbOperation ();
         }
     }
    
    public abstract void loadImpl (Document document) throws DataNotFoundException;

    
    @Override
	public final LoadedDocument load (String clientId, DocumentLink documentLink) throws DataNotFoundException, AccessException {
        ThreadInfo.startDbOperation ("LOAD " + documentLink);
        LoadedDocument result= null;
        DocumentLink lookupLink= null;
		try {
			// Only the datastore-wide flag decides here, because no template is available from a
			// link. load(Document) also checks the template.
			if (!getMultiClientDatastore()) clientId = "0";
			if (clientId == null) clientId = getDefaultClient ().getClientId();

			if (useCache) {
				DocumentLink result2= getDocumentPool ().get (clientId, this, documentLink, null);
				if (result2 != null) {
					if (result2.checkDocument() == null) throw new DataNotFoundException (documentLink);

					Document linkDocument= result2.checkDocument();
					if (EmergencyFlags.reactivateDataViewServiceAfterReadFromCache && dataViewService != null && dataViewService.handles(documentLink)) {
						dataViewService.calculateViewFields(linkDocument);
					}
					return new LoadedDocument (linkDocument, documentLink.getAccessControl ());
				}
			}
			// -- Satzladen
			if (dataViewService != null && dataViewService.handles(documentLink)) {
				result= dataViewService.load(documentLink);
			}else {
				result= loadImpl (clientId, documentLink);

			}
			// -- Rückgabe der geladenen Daten
			if (! result.fromCache ()) {
				// Documents served from a cache keep their change state and calculated fields;
				// only freshly read ones are recalculated and marked Saved.
				calculateViewFields (result.getDocument(), PersistenceAction.Update);
				result.getDocument ().setChangeState (ChangeState.Saved);
			}
			if (useCache) {
				getDocumentPool ().put(clientId, new DocumentLink (result.getDocument()), this, PersistenceAction.Update);
			}
		}catch (AccessException e) {
			// AccessException is rethrown before the DataNotFoundException branch, so a record
			// that exists but cannot be read is never cached as missing.
			throw e;
		}catch (DataNotFoundException e) {
			documentLink.setDocument (null);
			if (useCache) {
				getDocumentPool().put(clientId, documentLink, this, PersistenceAction.Delete);
			}
			throw e;
		} finally {
			ThreadInfo.endDbOperation ();
		}
		
		return result;
	}
	
	
	public abstract LoadedDocument loadImpl (String clientId, DocumentLink documentLink) throws DataNotFoundException, AccessException;
	

	@Override
	public final boolean insert (Document document) throws DuplicateKeyException, DatastoreException {
	    boolean okay = false;
	    // -- check key field values: no percent-encoding allowed
	    boolean okayKey = true;
	    // Key values are checked before any tracing or operation bracket starts. On failure,
	    // insert returns false with the reasons stored in the document's validity, and nothing is
	    // written.
	    DocumentValidity errors = document.getValidity (true);
	    for (Integer keyNo: document.getKeyIndexes()) {
	        Value keyValue = document.getValue(keyNo.intValue());
	        if (Value.notNull(keyValue) && (keyValue.getType() == 0)) {
	            String value = keyValue.stringValue ();
	            if (HtmlUtils.containsPercentEncoding(value)) {
	                String keyName = document.getName(keyNo);
	                LocalizeableObject message = Loc.error ("Key fields must not contain percent-encoding");
	                errors.invalidateField(keyName, (byte) 2, message);
	                okayKey = false;
	            }
	        }
	    }
	    if (! okayKey) {
	        return false;
	    }

        ThreadInfo.startDbOperation ("INSERT " + document);
        
        tracingId = null;
		if (Tracing.active) {
			TransactionTrace tracingTransaction = application.currentTransaction ().transactionTrace;
			if (tracingTransaction != null) {
				String tracingName = "INSERT " + document.getType ();
				tracingId = Tracing.startDatastore (tracingTransaction.currentComputation, tracingName, new DocumentLink (document).toString (), System.currentTimeMillis ());
			}
		}
		
		// When the system property bsm.datastore.trackInsertDocumentType names this document type,
		// every insert of it is logged as fatal with a stack trace.
		if (trackInsertDocumentType != null && trackInsertDocumentType.equals (document.getType())) {
			String s="insert new " + document.getDisplayName ();
			BSM.fatal (new RuntimeException (), s);
		}
        
		try {
			ChangeState changeState = document.getChangeState(); 
			if (changeState != ChangeState.Saved) {
				// One timestamp is taken so that LastModified, Timestamp and Created all carry the
				// same instant.
				DateTime now = localTime.now();
				
				// The document property holds the name of the field to stamp, not the value; a
				// missing or null property means the document has no such field.
				Value lastUpdate = document.getProperty ("LastModified");
				if (J.notNull (lastUpdate)) {
					String fieldName = lastUpdate.stringValue ();
				    document.setValue (fieldName, now);
				    // The change state is put back after each stamp, so filling these fields
				    // leaves the state the caller had before the insert.
				    document.setChangeState(changeState); 
				}
				
				Value timestamp = document.getProperty ("Timestamp");
				if (J.notNull (timestamp)) {
					String fieldName = timestamp.stringValue ();
				    document.setValue (fieldName, now.getTimeMillis());
				    document.setChangeState(changeState); 
				}
				
				Value created = document.getProperty ("Created");
				if (J.notNull (created)) {
					String fieldName = created.stringValue ();
				    document.setValue (fieldName, now);
				    document.setChangeState(changeState); 
				}
	
				Value lastUpdateBy = document.getProperty ("LastModifiedBy");
				if (J.notNull (lastUpdateBy)) {
					String fieldName = lastUpdateBy.stringValue ();
				    document.setValue (fieldName, getApplicationUser (application));
				    document.setChangeState(changeState); 
				}
	
				Value createdBy = document.getProperty ("CreatedBy");
				if (J.notNull (createdBy)) {
					String fieldName = createdBy.stringValue ();
				    document.setValue (fieldName, getApplicationUser (application));
				    document.setChangeState(changeState); 
				}
			}
			
			// Encryption runs after stamping and just before the write, so only the stored form is
			// encrypted. Values already carrying the prefix are left alone.
			encryptFieldValues (document);
			
            if (dataViewService != null && dataViewService.handles(document)) {
                dataViewService.insert(document);
                okay = true;
            }else {
                okay = insertImpl (document);
            }
            
            if (useCache) {
                // A clone is pooled so that later edits to the caller's document do not change the
                // cached copy.
                Document clonedDocument = new Document(application);
                clonedDocument.cloneFrom(document, true, false, true);
                if (dataViewService != null && dataViewService.hasCalculatedFields(clonedDocument)) {
                    calculateViewFields(clonedDocument, null);
                }
                getDocumentPool().put(document.getClientId(), new DocumentLink(clonedDocument), this, PersistenceAction.Insert);
            }
            
			// History is written before setUnchanged. Listeners and then the GUI are told only
			// after the write succeeded.
			afterInsert (document);
			document.setUnchanged();
			if (listenersOn) datastoreEventManager.wasCreated(document);

			if (application != null) {
				if (application.hasGui ()) {
					if (application.gui5()) {
						((Gui5Application) application).getCommitBuffer ().wasCreated (document);
					} else {
						if (application.getViewManager () != null) {
							application.getViewManager ().wasCreated (document);
						}
					}
				}
			}
			
		}finally {
			if (tracingId != null) {
				Tracing.endDatastore (tracingId, System.currentTimeMillis ());
				tracingId = null;
			}
	        ThreadInfo.endDbOperation ();
		}
        
		return okay;
	}

    
	/**
	 * Update a stored datastore record.
	 *
	 * @param document the document to be updated.
	 * @return true if successful.
	 * @throws ConstraintViolationException
	 * @throws DataNotFoundException
	 */
	@Override
	public final boolean update (Document document, UpdateHints updateHints) throws DataNotFoundException, DatastoreException {
	    boolean ok = false;

	    ThreadInfo.startDbOperation ("UPDATE " + document);
	    
	    tracingId = null;
		if (Tracing.active) {
			TransactionTrace tracingTransaction = application.currentTransaction ().transactionTrace;
			if (tracingTransaction != null) {
				String tracingName = "UPDATE " + document.getType ();
				tracingId = Tracing.startDatastore (tracingTransaction.currentComputation, tracingName, new DocumentLink (document).toString (), System.currentTimeMillis ());
			}
		}
	    
	    try  {
	        // View fields are recalculated before the history snapshot, so the history sees the
	        // same calculated values that will be stored.
	        this.calculateViewFields(document, null);
	        long historyLaufNummer = this.historyBeforeUpdate (document);

	        ChangeState changeState = document.getChangeState();
	
	        // Worked case: if the state is not Saved but no value reports a change, hasChanged
	        // stays true. If the only changed values are flagged ExcludeFromLastModified, it ends
	        // false. The first changed value without that flag sets it true and stops the scan,
	        // whatever came before it.
	        boolean hasChanged = changeState != ChangeState.Saved;
	        if (hasChanged) {
	            for (int i = 0; i < document.size(); i++) {
	                Value value = document.getValue(i);
	                if (value.hasChanged ()) {
	                    Value excludeLastModified = document.getProperty(i, "ExcludeFromLastModified");
	                    if (excludeLastModified == null|| !excludeLastModified.booleanValue()) {
	                        hasChanged = true;
	                        break;
	                    }else {
	                        hasChanged = false;
	                    }
	                }
	            }
	        }
	
	        if (hasChanged) {
	            Value lastUpdate = document.getProperty("LastModified");
	            if (J.notNull(lastUpdate)) {
	                String fieldName = lastUpdate.stringValue();
	                document.setValue(fieldName, localTime.now());
	                document.setChangeState(changeState); 
	            }
	            Value timestamp = document.getProperty("Timestamp");
	            if (J.notNull(timestamp)) {
	                String fieldName = timestamp.stringValue();
	                document.setValue(fieldName, localTime.now().getTimeMillis());
	                document.setChangeState(changeState); 
	            }
	
	            Value lastUpdateBy = document.getProperty("LastModifiedBy");
	            if (J.notNull(lastUpdateBy)) {
	                String fieldName = lastUpdateBy.stringValue();
	                document.setValue(fieldName, getApplicationUser(application));
	                document.setChangeState(changeState); 
	            }
	        }
	
	
	        // The changed field set is taken before encryptFieldValues rewrites values, and it
	        // stays null unless the hints are CHANGED_ONLY.
	        Set<String> changedFields= null; 
	        if (updateHints == UpdateHints.CHANGED_ONLY) {
	        	changedFields= document.getChangedFields ();
	        }
	
	        
	        try {
	        	encryptFieldValues (document);
	            if (dataViewService != null && dataViewService.handles(document)) {
	                dataViewService.update(document, changedFields);
	                ok = true;
	            }else {
	                ok = updateImpl (document, changedFields);
	            }

	        	Document foundDocument= null;
	        	boolean foundCache= false;
	        	// The pool is read after the store write but before the merge below, so a cache
	        	// hit still holds the previous version. That version is passed to the history as
	        	// the old state; without a hit the history gets null.
	        	if (useCache) {
	                String clientId = document.getClientId();
	                DocumentTemplate template = document.getTemplate();
	                if ((!multiClientDatastore) || (template != null && !template.getMultiClient())) {
	                    clientId = "0";
	                }
	                if (clientId == null) clientId = getDefaultClient ().getClientId();

	                DocumentLink documentLink = new DocumentLink(document);
	                DocumentLink result = getDocumentPool().get(clientId, this, documentLink, null);
	                if (result != null && result.checkDocument () != null) {
	                	foundDocument= result.checkDocument ();
	                	foundCache= true;
	                }else {
	                	foundDocument= new Document (application);
	                	foundDocument.cloneFrom(document, true, false, true);
	                }
	            }
	            this.historyConfirmUpdate (historyLaufNummer, foundCache ? foundDocument : null, document);

	            if (useCache) {

	        		// The cached copy is merged with the caller's document rather than replaced.
	        		// This keeps cached fields that this update did not touch, and those fields
	        		// are written back into the caller's document further down.
	        		if (foundCache) {
	        			
	        			if (document.getUseAccessRights()) {
	        				// && binds tighter than ||, so CHANGED_ONLY pushes the rights to the
	        				// cached copy only when document.rightsHaveChanged() is true. In every
	        				// other case the caller's document takes its rights from the cache.
	        				if (updateHints == UpdateHints.ALL || updateHints == UpdateHints.RIGHTS_ONLY
	        					|| updateHints == UpdateHints.CHANGED_ONLY && document.rightsHaveChanged()) {
	        					foundDocument.setAccessRights (document.getAccessRights());
	        				} else {
	        					document.setAccessRights (foundDocument.getAccessRights());
	        				}
	        			}
	        			
	        			for (int i=0; i<document.size (); i++) {
	        				if (! document.isKey(i)) {
	        					String fieldName = document.getName (i);
	        					Value value = document.getValue  (i);
	        					// A non-key field is copied into the cached document when every
	        					// field is updated, when it is among the changed fields under
	        					// CHANGED_ONLY, or when the cached document lacks it.
	        					if ((updateHints == UpdateHints.ALL) || ((updateHints == UpdateHints.CHANGED_ONLY && value.hasChanged())) || (! foundDocument.has (fieldName))) {
	        						// Notification on the cached document is switched off while
	        						// values are copied in, and the finally block restores the
	        						// previous setting even if a copy fails.
	        						boolean notifyState= foundDocument.isNotifyOn ();
	        						foundDocument.setNotifyOn(false);
	        						try {
	        							if (! foundDocument.hasValue(fieldName)) {
	        								foundDocument.addValue(fieldName, value);
	        							}else {
	        								foundDocument.setValue(fieldName, value);
	        							}
	        						}
	    	        				finally {
	    	        					foundDocument.setNotifyOn(notifyState);
	    	        				}
	        					} else if (document.isPersistent (i)) {
	        						// A persistent field that was not written is refreshed from
	        						// the cached copy, so the caller's document ends up matching
	        						// the pooled version.
	        						document.setValue (i, foundDocument.getValue (document.getName (i)));
	        					}
	        				}
	        			}
	        		}

	                DocumentLink pooledLink= new DocumentLink (foundDocument);
	                // The merged document is pooled under its own client id, not the client id
	                // computed above for the lookup.
	                getDocumentPool().put(foundDocument.getClientId(), pooledLink, this, PersistenceAction.Update);
	            }
	            document.setUnchanged();
	            document.setChangeState(ChangeState.Saved);  
	
	            if (listenersOn) {
	                datastoreEventManager.wasChanged(document);
	            }
	            
	            if (application != null) {
	                if (application.hasGui()) {
	                	if (application.gui5 ()) {
	                		((Gui5Application)application).getCommitBuffer ().wasChanged (document);	                		
	                	}else {
	                		if (application.getViewManager () != null) {
	                			application.getViewManager ().wasChanged (document);
	                		}
	                	}
	                }
	            }
	            
	        }catch (DatastoreException e) {
	            // Only a DatastoreException rolls back the history entry opened by
	            // historyBeforeUpdate; other exceptions propagate without that call.
	            this.historyRollbackUpdate (historyLaufNummer); 
	            throw e;
	        }

	    }finally {
			if (tracingId != null) {
				Tracing.endDatastore (tracingId, System.currentTimeMillis ());
				tracingId = null;
			}
	    	ThreadInfo.endDbOperation ();
	    }
	    return ok;
	}
	
	// Encrypts changed values of fields with the property "Encrypted" before they are stored
	private void encryptFieldValues (Document document) {
		// Only fields carrying the Encrypted property whose value changed and is non-empty are
		// touched; the property value names the provider.
		for (int i=0; i< document.size  (); i++) {
			Value property= document.getProperty  (i, "Encrypted");
			if (property != null) {
				Value value= document.getValue  (i);
				if (value.hasChanged ()) {
					String encryption= property.stringValue ();
					String s= value.stringValue ();
					if (s != null && s.length () > 0) {
						// The "<encryption>:" prefix marks a value that is already encrypted. For
						// example, with property value "p1", the value "abc" is stored as "p1:"
						// plus the provider output, and a later update of "p1:..." is not
						// encrypted twice.
						if (! s.startsWith (encryption + ":")) {
							try {
								// An EncryptionException becomes an unchecked
								// IllegalStateException, which aborts insert or update before the
								// store is written.
								String encrypted= StandardEncryptionManager.getInstance ().getProvider (encryption).encrypt (s);
								value.setValue (encryption + ":" + encrypted);
							} catch (EncryptionException e) {
								throw new IllegalStateException ("Cannot encrypt value of field " + document.getName (i) + " with " + encryption, e);
							}
						}
					}
				}
			}
		}
	}
	
	
    /**
     * Deletes the given document record from the datastore.
     *
     * @param document the document to be deleted.
     * @param archiveName if archive name is available, the record ist stored in
     * 					  that archive.
     * @throws DataNotFoundException if there is no record to delete.
     */
	@Override
	public final void delete (Document document, String archiveName) throws DataNotFoundException, DatastoreException {

	    ThreadInfo.startDbOperation ("DELETE " + document);
	    
	    tracingId = null;
		if (Tracing.active) {
			TransactionTrace tracingTransaction = application.currentTransaction ().transactionTrace;
			if (tracingTransaction != null) {
				String tracingName = "DELETE " + document.getType ();
				tracingId = Tracing.startDatastore (tracingTransaction.currentComputation, tracingName, new DocumentLink (document).toString (), System.currentTimeMillis ());
			}
		}
	    
	    try {
	        if (application != null) {
	            // The transaction is told about the deletion before the store deletes the record.
	            application.currentTransaction ().setDeleting (document);
	        }
	
	        DocumentLink link = null;
	
	        if (dataViewService != null && dataViewService.handles(document)) {
	            dataViewService.delete(document);
	        } else {
	            deleteImpl (document, archiveName);
	        }

            // With data views active, deleting a Job also drops its Process, found by ProcessId,
            // from the pool, since that Process's cached view may depend on the Job.
            if (DataViewServiceImpl.isGloballyActive()  &&  document.getType().equals("Job")) {	        
                DocumentLink dlProcess= new DocumentLink ("Default", "Process", document.get ("ProcessId")); 
            	this.getDocumentPool ().uncache (document.getClientId (), dlProcess);
            }
	        document.setChangeState(ChangeState.New);
	        
	        // The link without a document is pooled with Delete, so later lookups treat the record
	        // as missing.
	        DocumentLink dl = new DocumentLink (document);
	        dl.setDocument (null);
	      
	        String clientId= document.getClientId ();
	        if(useCache) {
	            DocumentPool dp= this.getDocumentPool ();
	            dp.put (clientId, dl, this, PersistenceAction.Delete);
	        }
	        
	        // Archiving and history run after the pool update and before listeners are told.
	        afterDelete (document, archiveName);

	        document.setChangeState(ChangeState.New);  
	        document.setUnchanged ();
	        if (listenersOn) datastoreEventManager.wasDeleted(document);
	        if (application != null) {
	            if (application.hasGui ()) {
	            	if (application.gui5 ()) {
	            		((Gui5Application)application).getCommitBuffer ().wasDeleted (document);	                		
	            	}else {
	            		if (application.getViewManager () != null) {
	            			application.getViewManager ().wasDeleted (document);
	            		}
	            	}
	            }
	        }
	    }finally {
			if (tracingId != null) {
				Tracing.endDatastore (tracingId, System.currentTimeMillis ());
				tracingId = null;
			}
	        ThreadInfo.endDbOperation ();
	    }

	}

	

	/**
	 * Deletes the given document record from the datastore.
	 *
	 * @param document the document to be deleted.
	 * @throws DataNotFoundException if there is no record to delete.
	 */
	@Override
	@Deprecated
	public final void remove (Document document) throws DatastoreException, DataNotFoundException {
		delete (document, null);
	}

 
    /**
     * Deletes the given document record from the datastore.
     *
     * @param document the document to be deleted.
     * @throws DataNotFoundException if there is no record to delete.
     */
	public final void remove (Document document, String archiveName) throws DatastoreException, DataNotFoundException {
		delete (document, archiveName);
	}



	/**
	 * Insert a document into the datastore. If the document is already there,
	 * a {@link DuplicateKeyException} is thrown.
	 *
	 * @param document a VALID Document instance to be created
	 * @return
	 * @throws DuplicateKeyException if
	 *							 there was already an equivalent data record.
	 */
	public abstract boolean insertImpl (Document document) throws DuplicateKeyException, DatastoreException;



	/**
	 * Update a stored datastore record.
	 *
	 * @param document the document to be updated.
	 * @return
	 * @throws ConstraintViolationException
	 * @throws DataNotFoundException
	 */
	public abstract boolean updateImpl (Document document, Set<String> changedFields) throws DataNotFoundException,
			   ConstraintViolationException,
			   DatastoreException;


	/**
	 * Deletes the given document record from the datastore.
	 *
	 * @param document the document to be deleted.
	 * @throws DataNotFoundException if there is no record to delete.
	 */
	public abstract void deleteImpl (Document document, String archive) throws DataNotFoundException, DatastoreException;


	/**
	 * Clones all data from one datastore to another. The contents of the reference datastore
	 * is deleted.
	 *
	 * @param copyDatastore a datastore object.
	 */
	@Override
	public void createFullcopy (Datastore copyDatastore) throws DatastoreException {
		// -- alles löschen
		Query queryAll = new Query();
		// Every document in the target datastore is deleted with archive name "Shredder" before
		// the copies from this datastore are inserted.
		CollectionDocument all = copyDatastore.query (queryAll);
		for (int i=0;i<all.getDocumentCount ();i++) {
			Document copyEntry = all.getDocument(i);
			copyDatastore.delete (copyEntry, "Shredder");
		}

		// -- neuschreiben
		all = query (queryAll);
		// Each document is copied into a new instance bound to the target datastore, so this
		// datastore's documents are not rebound.
		for (int i=0;i<all.getDocumentCount ();i++) {
			Document doc = new Document (all.getDocument(i));
			doc.setDatastore(copyDatastore);
			copyDatastore.insert (doc);
		}
	}


	/**
	 * Set the package name for the datastore action classes.
	 *
	 * @param documentActionPackageName
	 */
	@Override
	public void setDocumentActions (String documentActionPackageName) {
		// Setting the package list also re-enables actions and drops the parsed classpaths, so
		// getClasspaths parses the new value.
		documentActions = documentActionPackageName;
		actionsActivated = true;
		classpaths= null;
	}


	/**
	 * Get the package name for the datastore action classes.
	 *
	 * @return the path of the datastore action classes.
	 */
	@Override
	public String getDocumentActions () {
		// While actions are deactivated this returns null instead of the package name.
		return actionsActivated ? documentActions : null;
	}


	/**
	 * Dis/Enables the actions.
	 *
	 * @param status
	 */
	@Override
	@Deprecated
	public void activateActions (boolean status) {
		this.actionsActivated = status;
	}


	/**
	 * Disables the document actions on this datastore.
	 *
	 * @return the data object holding the state before.
	 */
	@Override
	public StopEvents stopEvents () {
		// The previous state is returned so restartEvents can restore it. Nested stops stay off
		// until the outermost restart.
		StopEvents stopEvents= new StopEvents (this, actionsActivated);
		actionsActivated= false;
		return stopEvents;
	}

	/**
	 * Enables document actions on this datastore after they have been deactivated.
	 *
	 * @param stopEvents the data object that was returned by stopEvents.
	 * @return true if the events were activated at the end, false if not.
	 */
	@Override
	public boolean restartEvents (StopEvents stopEvents) {
		// Worked case: outer stop remembers true, inner stop remembers false. The inner restart
		// leaves actions off, and the outer restart turns them on.
		if (stopEvents.wereActivatedBefore ()) { 
			this.actionsActivated= true;
		}
		return this.actionsActivated;
	}

	
	/**
	 * Returns if document actions are activated.
	 *
	 * @return true if document actions are activated.
	 */
	@Override
	public boolean actionsActivated () {
		return this.actionsActivated;
	}


	@Override
	public String toString () {
		return "Datastore " + name;
	}


	// ***********************************************************************
	// 				History related
	// ***********************************************************************


	/**
	 * Is called when a document has been inserted, so the history can be
	 * updated.
	 *
	 * @param document
	 * @throws DatastoreException
	 */
	private void afterInsert (Document document) throws DatastoreException  {
		if (!historyOn)  return;

		HistoryManager hm= HistoryManager.getInstance ();
		if (hm == null) return;
		
		hm.afterInsert (document);
		
	}


	/**
	 * Informs the history before a document is updated.
	 *
	 * @param lastVersion
	 * @return a handle for confirming or rolling back the update, -1 if there is no history.
	 * @throws DatastoreException
	 */
	private long historyBeforeUpdate (Document lastVersion) throws DatastoreException  {
		if (!historyOn)  return -1;

		HistoryManager hm= HistoryManager.getInstance ();
		if (hm == null) return -1;

		return hm.beforeUpdate (lastVersion);
	}


	/**
	 * After the document has been updated, this method informs the
	 * history about the change.
	 *
	 * @param oldVersion the document before the update.
	 * @param newVersion the data after the update.
	 * @throws DatastoreException
	 */
	private void historyConfirmUpdate (long laufNummer, Document oldVersion, Document newVersion) throws DatastoreException {
		if (!historyOn)  return;

		HistoryManager hm= HistoryManager.getInstance ();
		if (hm == null) return;

		hm.confirmUpdate (laufNummer, oldVersion, newVersion);
	}


	/**
	 * If the document couldn't be stored, the history is told to roll back
	 * the update.
	 *
	 * @throws DatastoreException
	 */
	private void historyRollbackUpdate (long laufNummer) throws DatastoreException {
		if (!historyOn)  return;

		HistoryManager hm= HistoryManager.getInstance ();
		if (hm == null) return;

		hm.rollbackUpdate (laufNummer);
	}


	private void afterDelete (Document doomedDocument, String archiveName) throws DatastoreException {

		if (archiveOn) {

			// -- complete document is stored in the archive

			// -- archive manager
			ArchiveManagerContainer amc = application.getComponentOfType(ArchiveManagerContainer.class);
			if (amc != null) {
				amc.store (archiveName, doomedDocument);
			}

			// -- delete protocol
			DeleteProtocol.logDelete (doomedDocument, archiveName);
		}

		if (historyOn)  {
			HistoryManager hm= HistoryManager.getInstance ();
			if (hm != null) {
				hm.afterDelete (doomedDocument, archiveName);
			}
		}

	}



	/**
	 * Dis/enables the history for this datastore.
	 *
	 * @param status if true, the history records every change made to the datastore.
	 */
	@Override
	@Deprecated
	public void setHistoryOn (boolean status) {
		this.historyOn = status;
	}
	
	
	@Override
	public StopHistory stopHistory () {
		// Same nesting rule as stopEvents: restartHistory reactivates only if history was on when
		// this stop was taken.
		StopHistory stopHistory= new StopHistory (this, historyOn);
		historyOn = false;
		return stopHistory;
	}
	
	
	@Override
	public boolean restartHistory (StopHistory stopHistory) {
		if (stopHistory.wasActivatedBefore ()) { 
			historyOn= true;
		}
		return historyOn;
	}

	/**
	 * Returns the state of the history.
	 *
	 * @return true if history is recording changes..
	 */
	@Override
	public boolean getHistoryOn () {
		return historyOn;
	}


	// ***********************************************************************
	//          Archiv
	// ***********************************************************************
	@Override
	public boolean getArchiveOn () {
		return archiveOn;
	}

	// -----------------------------------------------------------------------

	@Override
	public void setArchiveOn (boolean status) {
		this.archiveOn = status;
	}


	// ***********************************
	//			Result Cache
	// ***********************************
	@Override
	public void setUseCache (boolean useCache) {
		this.useCache = useCache;
	}

	@Override
	public boolean getUseCache () {
		return useCache;
	}

	public void calculateViewFields (Document document, PersistenceAction poolingAction) {
        if (dataViewService != null) {
            boolean calcPerformed= dataViewService.calculateViewFields(document);
            
            // The document is pooled only when a calculation actually ran, an action was given,
            // and its load status is not 0.
            if (calcPerformed && poolingAction != null && document.getLoadStatus() != 0) {
                DocumentPool dp = getDocumentPool(); 
                dp.put(document.getClientId(), new DocumentLink(document), this, poolingAction);
            }
        }
	}

	
	@Override
	public void clearViewFields (Document document) {
        if (dataViewService != null) {
            dataViewService.clearViewFields (document);
        }
	}

	
	@Override
	public DataViewService getDataViewService () {
		return this.dataViewService;
	}

	
	public void setDataViewService (DataViewService dataViewService) {
		if (DataViewServiceImpl.isGloballyActive()) {
			this.dataViewService = dataViewService;
		}
	}


	@Override
	public Application getApplication () {
		return application;
	}


	public void setApplication (Application application) {
		this.application= application;
	}


	/**
	 * @param datastore
	 * @return true if both names are same.
	 */
	@Override
	public boolean equals (Datastore datastore) {
		// Compares names only. This overload takes a Datastore and does not override
		// Object.equals, so hash-based collections do not use it.
		return name.equals(datastore.getName ());
	}
	
	
	@Override
	public DatastoreConfiguration getConfig () {
		return config;
	}
	
	
	
	@Override
	public void checkStructure (boolean rebuild, boolean addNewFields) {
		Set<String> s= Server.getCheckedDatastores ();
		// Synchronized on the server-wide set so that each datastore name is checked only once
		// unless rebuild is true. The name is recorded before the template checks run.
		synchronized (s) {
			if (this.config.getSupportCheckStructure ()) {
				if (rebuild || ! s.contains (getName())) {
					this.checkStructureImpl (addNewFields);
					s.add (getName());
					
					Log log= new Log4JLog (localTime, translator);
					
					// A failed link definition check is only logged, while a failed field name
					// check stops the whole process below.
					if (! LinkDefinitionCheck.check (getName(), log)) {
						BsmLogger.logger.fatal ("############################ Templates for Datastore " + getName() + " need fixing. See messages above.");
					}
					if (! FieldNameCheck.check (getName(), log)) {
						BsmLogger.logger.fatal ("############################ Templates for Datastore " + getName() + " need fixing. See messages above.");
						BsmLogger.logger.fatal ("Stopping server.");
						// Exits the JVM with status 0 while holding the lock on the checked set.
						System.exit (0);
					}
				}
			}
		}
	}

	

	@Override
	public void checkStructure (boolean addNewFields) {
		this.checkStructure (false, addNewFields);
	}
	
	

	protected abstract void checkStructureImpl (boolean addNewFields); 
	
	
	/**
	 * Gets the default client of this system.
	 * Signle client system represent a ClientAccess, but don't build up a multi-client system. 
	 * @return
	 */
	@Override
	public ClientAccess getDefaultClient () {
		// A cached default client is dropped when the application now reports a different client
		// access, so the default follows the application.
		if (application != null && defaultClient != null && ! defaultClient.equalClientAccess(application.getClientAccess())) {
			defaultClient= null;
		}
		
		if (defaultClient == null) {
			if (application != null) {
				defaultClient = application.getClientAccess();
				
				// The multi-client system flag is refreshed only when a server exists and only
				// when the default client is re-read.
				if (Server.getServer () != null) {
					multiClientSystem   = ClientManager.getInstance().getMultiClientEnabled();
				}
			} 
		}

		return defaultClient;

	}
	

	/**
	 * 
	 * @return true if system is a multi-client system.
	 */
	@Override
	public boolean getMultiClientSystem () {
		// Ensures multiClientSystem has been set by getDefaultClient before it is read.
		if (defaultClient == null) getDefaultClient ();
		return multiClientSystem;
	}
	
	public void setMultiClientSystem (boolean multiClientSystem) {
		this.multiClientSystem = multiClientSystem;
	}
	

	/**
	 * 
	 * @return true if datastore is a multi-client datastore.
	 */
	@Override
	public boolean getMultiClientDatastore () {
		return multiClientDatastore;
	}
	
	
	public DocumentPool getDocumentPool () {
		if (documentPool == null) {
			// Fetched lazily, which also covers the transient field after deserialization. Without
			// an application the server-wide pool is used.
			if (application == null) {
				documentPool = Server.getServer ().getDocumentPool ();
			} else {
				documentPool= application.getDocumentPool();
			}
		}

		return documentPool;
	}
	

	
	/**
	 * @return the package names of the document actions classes.
	 */
	@Override
	public List<String> getClasspaths () {
		if (classpaths == null) {
			classpaths= new ArrayList<> ();
			if (documentActions != null) {
				// Splits on spaces and commas, so "a.b, c.d" gives [a.b, c.d]. The list is cached
				// until setDocumentActions is called.
				StringTokenizer st=new StringTokenizer (documentActions, " ,");
				while (st.hasMoreTokens ()) {
					String s= st.nextToken ();
					if (! StringUtils.isEmpty (s)) {
						classpaths.add (s);
					}
				}
			}
		}
		
		return classpaths;
	}
	
	
	protected boolean getListenersOn () {
		return listenersOn;
	}
	
	
	protected void setListenersOn (boolean listenersOn) {
		this.listenersOn= listenersOn;
	}
	
	
	@Override
	public boolean hasResult (Query query) {
        // Reports true as soon as the count is above zero.
        CountResultsIterator cri = new CountResultsIterator(1);
        query (query, cri);
        return cri.getCount () > 0;
	}


	@Override
	public int countResults (Query query) {
        CountResultsIterator cri = new CountResultsIterator();
        query (query, cri);
        return cri.getCount ();
	}
	
	
	@Override
	public void find (SingleQuery query, FindFields findFields, FindIterator findIterator) {
		query (query, new FindIteratorAdapter (findIterator));
	}
	
	
	protected Translator getTranslator () {
		return translator;
	}
	
	
	public DocumentPoolConfig getDocumentPoolConfig () {
		return this.documentPoolConfig;
	}


	@Override
	public boolean exists (String clientId, DocumentLink documentLink) {
        // -- Ist es im Cache?
        if (useCache) {
            DocumentPool dp = getDocumentPool();
            DocumentLink result = dp.get(clientId, this, documentLink, null);

            if (result != null) {
                // A pooled entry without a document means the record is known to be missing.
                if (result.checkDocument () == null) {
                    return false;
                }
                return true;
            }
        }

        // --  Ob es im Datastore ist
        boolean result= this.existsImpl (clientId, documentLink);
        
        // Only a negative result is cached here; a positive one is cached by the load inside
        // existsImpl when caching is on.
        if (useCache && !result) {
            DocumentLink linkWithoutDocument= new DocumentLink (documentLink);
            linkWithoutDocument.setDocument(null);
            DocumentPool dp= getDocumentPool ();
            dp.put (clientId, linkWithoutDocument, this, PersistenceAction.Delete);
        }
        
        return result;

	}
	
	
	protected boolean existsImpl (String clientId, DocumentLink documentLink) {
	    boolean result = true;
	    
	    // Existence is tested by a full load, which also fills the pool when caching is on.
	    try {
	        this.load (clientId, documentLink);
	    } catch (DataNotFoundException e) {
	        result = false;
	    } catch (AccessException e) {
	        // Document exists, but can't be read by user 
	        result = true;
	    }
	    
	    return result;
	}
	
	
	protected static Translator createTranslator (Application application) {
		if (application == null) {
			return new SimpleTranslator (Language.DEFAULT_LANGUAGE, Captions.getInstance(), Locale.getDefault());
		} else {
			return new SimpleTranslator (application.getLanguage(), application.getCaptions(), application.getLocale());
		}
	}

	
	protected static DocumentLink getApplicationUser (Application application) {
		return application == null  ?  null : application.getApplicationUser ();
	}
	

	protected static  LocalTime createLocalTime (Application application) {
		return application == null ? new SimpleLocalTime () : application.getLocalTime ();
	}
	
	
	public void autoFill (DocumentTemplate template, String configName) throws DatastoreException {
		Datastore externDatastore= null;
		if (configName!=null) externDatastore= this.application.getDatastore (configName);

		if (externDatastore != null) {
			// Actions are switched off for the copy and set back to their previous state
			// afterwards.
			boolean activeState= actionsActivated ();
			activateActions (false);
			Query query= new Query ();
			query.setAccessControl(false);
			query.setDocumentType(template.getType());
			query.setSpecialProperty("SQL_LoadAll", new Value (true));
			CollectionDocument cdExport= externDatastore.query (query);
			for (int i=0; i<cdExport.getDocumentCount (); i++) {
				Document document= cdExport.getDocument (i);
				// A failing document is logged and skipped, and the copy continues with the next
				// one.
				try {
					application.log ("copy = " + (i+1)+"/" + cdExport.getDocumentCount () + " : " + document); 
					application.copyToDatastore (document, this);
					application.log ("OK");
				} catch (ApplicationException e) {
					application.log (e);
				}
			}
			activateActions (activeState);
		}
	}


	@Override
	public boolean supportPrimaryKey () {
		return false;
	}


	@Override
	public boolean getUnicode () {
		return this.config.getUnicode ();
	}

	
}
