package com.cyteto.v20.datastore;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.LoadedDocument;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.views.DataViewService;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.template.TemplateFactory;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.multiclient.Client;
import com.cyteto.v20.multiclient.ClientAccess;

import java.util.List;

public interface Datastore {


  /**
   * Key name for the structure check setting.
   */
  public final static String CHECK_STRUCTURE = "com.cyteto.sql.checkTables";


  public void setName(String name);


  @Deprecated
  public TemplateFactory getTemplateContainer();
  
  
  public String getName();


  public CollectionDocument query(Query query);


  /**
   * Performs a query.
   * @param query
   * @param overrideLimit
   *          : If true, a limit on the number of results that would
   *          otherwise apply is ignored
   * @return
   */
  public CollectionDocument query(Query query, boolean overrideLimit);


  public CollectionDocument query(Query query, QueryIterator orderBy);


  /**
   * Loads data on a document.
   * 
   * @param doc
   *          Document to be loaded. This document must have enough
   *          information to determine the data to be loaded.
   */
  public void load(Document doc)
    throws DataNotFoundException;
  
  
  /**
   * Reloads data on a document.
   * 
   * @param doc
   *          Document to be loaded. This document must have enough
   *          information to determine the data to be loaded.
   */
  public void reload(Document doc)
    throws DataNotFoundException;


  /**
   * lockingClient identifies the client for the lock. The result pairs the document with its
   * access control.
   */
  public LoadedDocument load(String lockingClient, DocumentLink shortcut)
    throws DataNotFoundException,
    AccessException;


  /**
   * Inserts a new document.
   * 
   * @param doc
   *          Document to be inserted. The document must generate its free
   *          fields on its own.
   */
  public boolean insert(Document doc)
    throws DuplicateKeyException,
    DatastoreException;


  /**
   * Updates a document
   * 
   * @param doc
   *          Document to be updated. This document must have enough
   *          information to determine the data to be updated.
   *          Additionally, its "changed" flag must indicate the updated
   *          free fields
   * @param updateHints
   *          Hints for the update
   */
  public boolean update(Document doc, UpdateHints updateHints)
    throws DataNotFoundException,
    DatastoreException;


  /**
   * Deletes a document
   * 
   * @param doc
   *          Document to be deleted. This document must have enough
   *          information to determine the data to be deleted.
   */
  public void delete(Document doc, String userid)
    throws DataNotFoundException,
    DatastoreException;


  /**
   * Removes a document
   * 
   * @param doc
   *          Document to be removed.
   */
  public void remove(Document doc)
    throws DataNotFoundException,
    DatastoreException;


  /**
   * Copies every document into destination.
   */
  public void createFullcopy(Datastore destination)
    throws DatastoreException;
  
  
  /** 
   * Activate or deactivate actions. As long as actions are deactivated, no
   * history 
   * items will be written.
   * @param activate Activate or deactivate actions
   * @deprecated Use stopEvents instead
   */
  @Deprecated
  public void activateActions(boolean activate);
  
  
  /**
   * Pass the token from stopEvents back to restartEvents to turn events on again.
   */
  public StopEvents stopEvents();
  public boolean restartEvents(StopEvents token);
  public boolean actionsActivated();
  public Application getApplication();  
  
  /**
   * Set document save history on or off.
   * If archiveOn is set to false, no archive entries are added. Normally,
   * document history entries are written as long as actions are activated but
   * this behaviour can be turned off per datastore.
   * @param archiveOn
   * @deprecated Use stopHistory
   */
   @Deprecated
  public void setHistoryOn(boolean archiveOn);
   
   /** Stop history writing
   * @return
   */
  public StopHistory stopHistory();
  /**
   * Takes the StopHistory returned by stopHistory, in the same pairing as the event token.
   */
  public boolean restartHistory(StopHistory manager);

  public boolean getHistoryOn();

  public boolean getArchiveOn();

  public void setArchiveOn(boolean historyOn);

  public void setUseCache(boolean doUse);

  public boolean getUseCache();

  public void clearViewFields(Document doc);

  public DataViewService getDataViewService();

  /**
   * An overload, not an override of Object.equals(Object). Hash-based collections and other
   * callers of equals(Object) never use it.
   */
  public boolean equals(Datastore object);

  public void setDocumentActions(String s);

  public String getDocumentActions();

  public DatastoreConfiguration getConfig();

  public void checkStructure(boolean complain);

  public void checkStructure(boolean complain, boolean fullCheck);

  boolean getMultiClientSystem();

  boolean getMultiClientDatastore();

  ClientAccess getDefaultClient();

  boolean isInitializedForClient(Client client, boolean force);

  /**
   * nkl is the client used as a template; protocol collects log output.
   */
  void initialize(Client client, Client nkl, MemoryLog protocol);

  void deleteClientData(Client client) throws DatastoreException;

  List<String> getClasspaths();

  boolean hasResult(Query query);

  int countResults(Query query);

  /**
   * Implementations build a fresh datastore of the same kind from their configuration, without
   * sharing the receiver's state.
   */
  Datastore newInstance();

  /**
   * Find the documents that match the query and add them to the find set
   * @param query
   * @param result
   * @param iterator
   * @throws QueryTooComplexException 
   */
  void find(SingleQuery query, FindFields result, FindIterator iterator) throws QueryTooComplexException;

  /** Checks if a document exists in this datastore */
  boolean exists(String version, DocumentLink shortcut);

  boolean supportPrimaryKey();

  boolean getUnicode();

  void setConfig(DatastoreConfiguration config);


}
