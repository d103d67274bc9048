/*
 * Records changes to documents into a separate history datastore and reads them back. On an
 * update, beforeUpdate builds pending entries for changed fields and for changed access rights and
 * parks them in a queue under a numeric handle. confirmUpdate then saves only the entries whose
 * field still differs between the old and new versions, and rollbackUpdate drops them. Inserts are
 * saved at once, and deletes remove the document's entries or hand them to HistoryCleanup.
 * findLast steps backwards through events ordered by timestamp, millis and type, and a recovery
 * routine fills empty creation fields from the earliest entry. The configured include/exclude
 * rules gate the insert, update and delete hooks.
 */
package com.cyteto.v20.history;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.User;
import com.cyteto.v20.access.model.IndividualAccessRights;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.components.ConfigDatastore;
import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Find;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.datastore.QueryIterator;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.datastore.SingleQuery;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.encoding.EncodingManager;
import com.cyteto.v20.log.LogMessage;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DocumentIncludeExclude;
import com.cyteto.v20.util.ThreadUtils;
import com.cyteto.v20.util.thread.ThreadInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class HistoryManager implements History, HistoryManagerGuiFacade {


  /**
   * Pending entry lists keyed by the decimal string of a handle from ids, touched only inside
   * synchronized(queue) blocks. A list stays here until confirmUpdate or rollbackUpdate removes
   * it, so a handle that is never confirmed or rolled back keeps its list.
   */
  private Map<String,List<HistoryEntry>> queue = new HashMap<String,List<HistoryEntry>>();

  private DocumentIncludeExclude acceptRules;


  private EncodingManager encodingManager;

  /**
   * Source of update handles; incrementAndGet starts at 1, so issued handles stay apart from the
   * -1 that means nothing was queued.
   */
  private AtomicLong ids = new AtomicLong();

  private HistoryConfig config;

  /**
   * Any failure reading the Module/History configuration is rethrown unchecked, so getInstance
   * fails rather than returning a manager without rules. HistoryFor and HistoryNotFor become the
   * include and exclude lists.
   */
  public HistoryManager() {

    encodingManager = EncodingManager.getInstance();

    config = HistoryConfig.getInstance();


    Document configDocument;
    try {

      // Read the configuration of the history module
      configDocument = ConfigDatastore.readConfigDocument(
          "Module", "History"
      );

    }
    catch( Exception ex ) {
      throw new RuntimeException( ex );
    }
    acceptRules
        = new DocumentIncludeExclude(
        configDocument.collectionValue("HistoryFor"),
        configDocument.collectionValue("HistoryNotFor")
    );

    // The History and Attic datastores are excluded both from the document pool and from the
    // accept rules, so saving or deleting history entries does not itself produce history.
    Server server = Server.getServer();
    server.getDocumentPool().exclude( "History", "*" );
    acceptRules.exclude( "History", "*" );

    server.getDocumentPool().exclude( "Attic", "*" );
    acceptRules.exclude( "Attic", "*" );

  }

  /**
   * Returns -1 when the document is not accepted or nothing worth recording changed; otherwise
   * returns a handle that the caller must later pass to confirmUpdate or rollbackUpdate.
   */
  public long beforeUpdate( Document document ) throws DataNotFoundException {


    if ( ! acceptRules.accept( document ) ) {

      return -1;
    }



    Application documentApplication = document.getApplication();

    // The link is reused to reload the currently stored version, which becomes the "before" side
    // of every entry.
    DocumentLink link = new DocumentLink(document);

    // Creating link to the document that will load the original version
    link.setDocument(null); // Make sure: Do not load again the document
    link.setAccessControl(false); // Do not check authorization, it was loaded before

    Document lastDocument = null;

    try {

      // An AccessException is read as "no stored version", so entries are then built with a null
      // previous document.
      lastDocument = documentApplication.getDocument(document.getClientId(), link, false);
    }
    catch (AccessException e) {
      // no previous version available
    }



    List<HistoryEntry> later = null;

    if (lastDocument != null) {

      IndividualAccessRights oldRights = lastDocument.getAccessRights();
      IndividualAccessRights newRights = document.getAccessRights();


      // A rights entry is queued only when both rights objects exist and differ; it is built
      // without a field index, unlike the per-field entries below.
      if (oldRights != null && newRights != null && !oldRights.equals(newRights)) {

        if ( later == null ) {

          later = new ArrayList<HistoryEntry>();
        }

        HistoryEntry entry = new HistoryEntry(documentApplication, (byte) 2, document, lastDocument, encodingManager);
        later.add(entry);
      }
    }

    // store all changed fields into the history
    for( int i = 0; i < document.size(); i ++ ) {

      Value value = document.getValue( i );

      // Key fields and unchanged values are skipped. A missing History or Visible property counts
      // as allowed; only an explicit false excludes the field. Example: with three values where 0
      // is the key, 1 changed but has Visible=false, and 2 changed, only value 2 gets an entry.
      if (
          ! document.isKey( i )  // Do not store the key field in the history
              && value.hasChanged() ) {

        Value saveInHistory
            = document.getProperty( i, "History" );

        if ( saveInHistory != null && ! saveInHistory.booleanValue() ) {

          continue;
        }

        Value visible
            = document.getProperty( i, "Visible" );

        if ( visible != null && ! visible.booleanValue() ) {

          continue;
        }

        if ( later == null ) {

          later = new ArrayList<HistoryEntry>();
        }

        HistoryEntry entry = new HistoryEntry(documentApplication, (byte) 2, document, lastDocument, i, encodingManager );
        later.add( entry );
      }
    }

    if ( later != null ) {

      // The list is created lazily, so reaching here means at least one entry was built; the
      // handle is stored under its string form.
      long handle = ids.incrementAndGet();

      synchronized (queue) {

        queue.put( "" + handle, later );
      }

      return handle;
    }

    return -1;
  }

  /**
   * A handle of -1, or one already removed, yields no list, and the loop condition then skips all
   * work. When either version is null, every queued entry is saved unchecked.
   */
  public void confirmUpdate( long handle, Document oldVersion, Document newVersion ) throws DatastoreException {

    if (handle == -1) {

      return;
    }

    List<HistoryEntry> butNow = null;

    synchronized( queue ) {

      butNow = queue.remove( "" + handle );
    }

    for( int i = 0; butNow != null && i < butNow.size(); i ++ ) {

      HistoryEntry entry = butNow.get( i );

      if ( oldVersion != null && newVersion != null ) {
        // Make sure that this field has really changed

        String field = entry.getField();

        // Rights entries are recognised by this field name and compared by rights equality,
        // treating two null rights as unchanged.
        if (field.equals("bsmSysAccess")) {

          IndividualAccessRights oldAccess = oldVersion.getAccessRights();
          IndividualAccessRights newAccess = newVersion.getAccessRights();

          if ((oldAccess == null && newAccess == null) || (oldAccess != null && newAccess != null && oldAccess.equals(newAccess))) {
            // Nothing has been changed

            continue;
          }

        }
        else {

          // A field missing from a version counts as null, so J.equal compares, for example, a
          // field removed in both versions as unchanged.
          Value oldValue = oldVersion.has(field) ?  oldVersion.get(field) : null;
          Value newValue = newVersion.has(field) ?  newVersion.get(field) : null;

          if ( J.equal(oldValue, newValue) ) {
            // Nothing has been really changed

          continue; // Do Not store this modification to the history
        }
        }        
      }
      

      // A failed save is logged and not rethrown, so the remaining entries of the same update are
      // still saved.
      try {

        entry.getDocument().save( true );
      } catch (ApplicationException ex) {
        BsmLogger.logger.fatal( "Errror while confirming an update in the history log", ex );
      }
    }
  }

  /**
   * Discards the pending entries of an update that did not happen; an unknown handle is a no-op.
   */
  public void rollbackUpdate(long handle) {

    if (handle == -1) {

      return;
    }

    synchronized( queue ) {

      queue.remove( "" + handle );
    }
  }

  /**
   * Records a single entry with type 1, which typeName reports as CREATED, with no previous
   * document and field index 0, and saves it immediately.
   */
  public void afterInsert( Document document ) throws DatastoreException {

    if ( ! acceptRules.accept( document ) ) {

      return;
    }

    Application documentApplication = document.getApplication();

    HistoryEntry entry = new HistoryEntry( documentApplication, (byte) 1, document, null, 0, encodingManager );


    try {

      entry.getDocument().save( true );
    } catch (ApplicationException ex) {
      BsmLogger.logger.fatal( "Errror while confirming an insert in the history log", ex );
    }
  }

  /**
   * The archive name is used only on the direct path; when HistoryCleanup is active it receives
   * just the client id and the link.
   */
  public void afterDelete( Document document, String archiveName ) throws DatastoreException {

    // Note that although the acceptRules.accept method also consider exclusions,
    // the history module itself will be excluded and hence the recursive delete
    // is avoided

    if ( acceptRules.accept( document ) ) {

      DocumentLink documentLink = new DocumentLink( document );


      if ( HistoryCleanup.getActive() ) {

        HistoryCleanup.getInstance().deleteHistory(
            document.getClientId(),
            documentLink
        );
      }
      else {

        deleteHistory( document.getApplication(), document.getClientId(), documentLink, archiveName );
      }

    }
  }


  /**
   * Each entry is deleted separately; a failure is logged and the loop moves on, so a partial
   * deletion is possible.
   */
  protected void deleteHistory( Application application, String clientId, DocumentLink documentLink, String archiveName ) {

    CollectionDocument entries
        = findAll( application, clientId, documentLink );


    // Delete every entry
    for( int i = 0; i < entries.getDocumentCount(); i ++ ) {

      try {
        entries.getDocument( i ).delete( archiveName );
      } catch (Exception ex) {
        BsmLogger.logger.fatal( "Error while deleting history", ex );
      }
    }
  }


  @Override
  public HistoryEvent findLast( Application sessionApplication, DocumentLink documentLink ) {

    return findLast( sessionApplication, documentLink, null );
  }


  @Override
  public HistoryEvent findLast( Application sessionApplication, DocumentLink documentLink, HistoryEvent currentEvent ) {

    Query query = new Query();

    query.setClientId(sessionApplication.getClientId());
    query.setType( "Entry" );
    query.setAccessControl(false);

    query.setSpecialProperty( "MaxResultSize", new Value( 1 ) );
    query.setSpecialProperty( "SQL_LoadAll", new Value( true ) );

    query.add( Query.exp( "Document", "=", new Value( documentLink ) ) );

    if( currentEvent != null ) {

      QueryExpression sameTime
          = Query.and(
          Query.exp( "Timestamp", "=", new Value( new DateTime( currentEvent.getTimestamp() ) ) ),
          Query.exp( "Millis", "=", new Value( currentEvent.getMillis() ) )
      );

      QueryExpression lowerType
          = Query.exp( "Type", "<", new Value( (int) currentEvent.getType() ) );

      QueryExpression sameSecondOlder
          = Query.and(
              Query.exp( "Timestamp", "=", new Value( new DateTime( currentEvent.getTimestamp() ) ) ),
              Query.exp( "Millis", "<", new Value( currentEvent.getMillis() ) )
          );

      QueryExpression olderSecond
          = Query.exp( "Timestamp", "<", new Value( new DateTime( currentEvent.getTimestamp() ) ) );

      QueryExpression older
          = Query.or( sameSecondOlder, olderSecond );

      query.add(
          Query.or( Query.and( sameTime, lowerType ), older)
      );
    }


    query.descend( "Timestamp" );
    query.descend( "Millis");
    query.descend( "Type" );


    CollectionDocument entries = null;


    Datastore datastore = sessionApplication.getDatastore( HistoryTemplates.DATASTORE_NAME );
    entries = datastore.query( query );

    if ( entries.getDocumentCount() == 0 ) {

      return null;
    }
    else {

      Document entryFound = entries.getDocument( 0 );

      query = new Query();
      query.setClientId(sessionApplication.getClientId());
      query.setType( "Entry" );
      query.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
      query.setAccessControl(false);
      query.add( Query.exp( "Document", "=", new Value( documentLink ) ) );
      query.add( Query.exp( "Timestamp", "=", entryFound.getValue( "Timestamp" ) ) );
      query.add( Query.exp( "Millis", "=", entryFound.getValue( "Millis" ) ) );
      query.add( Query.exp( "Type", "=", entryFound.getValue( "Type" ) ) );

      // Returns null if no entry matches on either query; otherwise the whole group is wrapped in
      // a HistoryEvent.
      entries = null;
      entries = datastore.query( query );

      if ( entries.getDocumentCount() == 0 ) {

       return null;
      }
      else {

        return new HistoryEvent( entries, encodingManager );
      }
    }
  }


  /**
   * Fetches all entries of the link for the client, with no size limit or ordering, bypassing
   * access control.
   */
  private CollectionDocument findAll( Application application, String clientId, DocumentLink documentLink ) {

    Query query = new Query();

    query.setType( "Entry" );
    query.setAccessControl(false);
    query.add( Query.exp( "Document", "=", new Value( documentLink ) ) );
    query.setClientId(clientId);

    CollectionDocument result = null;

    Datastore datastore = application.getDatastore( HistoryTemplates.DATASTORE_NAME );

    result = datastore.query( query );

    return result;
  }


  /**
   * Maps the entry type codes used in this class to labels; any other code gives null.
   */
  public static String typeName( byte type ) {

    if ( type == 1 ) {

      return "CREATED";
    }
    else if ( type == 2 ) {

      return "CHANGED";
    }
    else if ( type == 3 ) {

      return "DELETED";
    }
    return null;
  }

  /**
   * Also false for documents from datastores excluded entirely, such as History and Attic.
   */
  public boolean accept( Document document ) {


    // Note that this will also return false, if the given document
    // is from a datastore that is complete excluded, like the history.

    return acceptRules.accept( document );
  }

  public boolean isHistoryActive( Datastore datastore ) {

    return acceptRules.acceptDatastore( datastore );
  }

  protected DocumentIncludeExclude getAcceptRules() {

    return acceptRules;
  }


  /**
   * The manager acts as its own GUI facade, so callers share the same queue and rules.
   */
  public HistoryManagerGuiFacade getGuiFacade() {
    return this;
  }
  
  /**
   * Returns a log instead of throwing for null arguments. The template properties Created and
   * CreatedBy name the target fields, and each named field adds a condition to the query. If
   * neither is set, the query stays empty and only an info message is logged. Both branches check
   * for stop requests and count progress per document, and the finally block always stops the
   * progress tracking.
   */
  public MemoryLog recoverCreationFromHistory(Application sessionApplication, DocumentTemplate template, boolean iterate) {
	  MemoryLog log = new MemoryLog();
	  if (sessionApplication == null || template == null) {
		  LogMessage message = new LogMessage(LogLevel.ERROR, Loc.untranslated("HistoryManager.recoverCreationFromHistory null arguments: session:" + sessionApplication + " template: " + template));
		  log.log(message);
		  return log;
	  }
	  Value createdField = template.getProperty("Created");
	  Value createdByField = template.getProperty("CreatedBy");
	  String created = createdField != null ? createdField.stringValue() : null;
	  String createdBy = createdByField != null ? createdByField.stringValue() : null;
	  Query q = Query.create(false, template.getType());
	  if (created != null && !created.isEmpty()) {
	    q.add(Query.exp(created, "=", new Value((byte) 5)));
	    SQLDatastore.earlyLoad(q, created);
	  }
	  if (createdBy != null && !createdBy.isEmpty()) {
	    q.add(Query.exp(createdBy, "=", new Value((byte) 8)));
	    SQLDatastore.earlyLoad(q, createdBy);
	  }
	  if (q.size() > 0) {
		  // The documents are loaded here even when iterate is true, because their count is used
		  // to start the progress tracking.
		  CollectionDocument documents = sessionApplication.perform(q);
		  ThreadInfo.start( documents.getDocumentCount() );
		  String message = "start to recover creation date and user from history for " + documents.getDocumentCount() + " " + template.getType();
		  sessionApplication.log(message);
		  log.log(new LogMessage(LogLevel.INFO, Loc.untranslated(message)));
		  try {
			  if (!iterate) {
				  Iterator iterator = documents.iterator();
				  while (iterator.hasNext()) {
					  Document document = (Document) iterator.next();
					  if (ThreadUtils.hasStopRequest()) {
						  break;
					  }
					  try {
						  setCreatedTimeAndUser(sessionApplication, document);
					  } catch (Exception ex) {
						  sessionApplication.log(ex);
						  log.log(new LogMessage(LogLevel.ERROR, Loc.untranslated("could not recover " + document.createDocumentLink())));
					  } finally {
						  ThreadInfo.count();
					  }
				  }
			  } else {
				  // In iterate mode the query runs again on a fresh datastore instance and feeds
				  // documents one by one to DocumentIterator instead of walking the loaded
				  // collection.
				  DocumentIterator docIterator = new DocumentIterator( sessionApplication, log );
					Datastore datastore
							= sessionApplication.getDefaultDatastore().newInstance();
				  datastore.query(q, docIterator);
			  }
		  } finally {
			  ThreadInfo.stop();
			  sessionApplication.log("finish");
			  log.log(new LogMessage(LogLevel.INFO, Loc.untranslated("finish")));
		  }
	  } else {
		  LogMessage message = new LogMessage(LogLevel.INFO, Loc.untranslated("Template: " + template.getType() + " is not properly configured to recover creation time and/or user."));
		  log.log(message);
	  }
	  return log;
  }
  
  /**
   * Fills only fields that exist and are currently null, using the document's earliest history
   * entry. The creation field gets that entry's Timestamp. The creator field gets an Employee link
   * in the default datastore, keyed by the name of the user whose id is stored in User; if that
   * user is not found, the field stays empty. The document is saved quietly only if something was
   * set, and the link plus assignments are logged.
   */
  private void setCreatedTimeAndUser(Application sessionApplication, Document document) throws DatastoreException, ApplicationException {
	  if (sessionApplication == null || document == null) {
		  return;
	  }
	  Value createdField = document.getProperty("Created");
	  Value createdByField = document.getProperty("CreatedBy");
	  String created = createdField != null ? createdField.stringValue() : null;
	  String createdBy = createdByField != null ? createdByField.stringValue() : null;
	  Document hist = findFirstHistoryEntry(sessionApplication, document);
	  if (hist != null) {
		  boolean needSave = false;
		  StringBuilder sb = new StringBuilder();
        sb.append( document.createDocumentLink() );
		  if (created != null && document.hasValue(created) && document.getValue(created).isNull()) {
			  DateTime timestamp = hist.dateTimeValue("Timestamp");
			  document.setValue(created, timestamp);
			  needSave = true;
              sb.append( " " ).append( created ).append( "=" ).append( timestamp );
		  }
		  if (createdBy != null && document.hasValue(createdBy) && document.getValue(createdBy).isNull()) {
			  Integer id = hist.intValue("User");
			  User user = AccessManager.getInstance().getUserById(sessionApplication.getClientId(), id);
			  if (user != null) {
				  DocumentLink employee = new DocumentLink(sessionApplication.getDefaultDatastore().getName(), "Employee", Value.create(user.getName()));
				  document.setValue(createdBy, new Value(employee));
				  needSave = true;
                    sb.append( " " ).append( createdBy ).append( "=" ).append( employee );
			  }
		  }
		  if(needSave) {
			  document.saveQuietly(false);
              sessionApplication.log( sb.toString() );
		  }
	  }
  }
  
  /**
   * Returns the first entry by ascending Timestamp (Millis is not part of the sort), loaded with
   * access control off, or null if the document has no entries.
   */
  private Document findFirstHistoryEntry(Application sessionApplication, Document document) throws DataNotFoundException {
	  if (document == null) {
		  return null;
	  }
	  SingleQuery query = new SingleQuery( "Entry" );
	  query.setAccessControl(false);
	  query.add( Query.exp( "Document", "=", new Value( document.createDocumentLink() ) ) );
	  query.setClientId(document.getClientId());
	  query.ascend("Timestamp");
	  Datastore datastore = sessionApplication.getDatastore( HistoryTemplates.DATASTORE_NAME );
	  DocumentLink found = null;
	  found = Find.findFirst(datastore, query);
	  Document histEntry = null;
	  if (found != null) {
		  found.setAccessControl(false);
		  histEntry = sessionApplication.load(found);
	  }
	  return histEntry; 
  }
  
  /**
   * Per-document callback for the streamed query. Returning false on a stop request ends the
   * iteration, while a failing document is logged in both logs and skipped so the run continues.
   */
  private class DocumentIterator implements QueryIterator {
	  
	  private Application sessionApplication;
	  
	  private MemoryLog log;
	  
	  public DocumentIterator(Application sessionApplication, MemoryLog log) {
		  this.sessionApplication = sessionApplication;
		  this.log = log;
	  }

	@Override
	public boolean iterate(Document document, boolean hasAccess) {
		if (ThreadUtils.hasStopRequest()) {
			return false;
		}
		try {
			setCreatedTimeAndUser(sessionApplication, document);
		} catch (Exception ex) {
			sessionApplication.log(ex);
			log.log(new LogMessage(LogLevel.ERROR, Loc.untranslated("could not recover " + document.createDocumentLink())));
		} finally {
			ThreadInfo.count();
		}
		return true;
	}
	  
  }

  private static HistoryManager instance;

  /**
   * Lazily creates the shared instance on first call; the constructor reads the configuration at
   * that point.
   */
  public static HistoryManager getInstance() {

    if ( instance == null ) {

      instance = new HistoryManager();
    }

    return instance;
  }

  protected HistoryConfig getConfig() {

	return config;
  }

}
