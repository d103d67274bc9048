/*
 * Datastore backed by flat CSV files. Each constructor first builds the shared AbstractDatastore
 * parts (data view service, event manager, translator, local time) and then a CSVDatabase bound to
 * this store, which does the file work. The Impl hooks pass queries, loads, inserts, updates and
 * deletes to that database; after a load they attach this store, mark the document saved and clear
 * its change flags. The static readFile and writeFile helpers read or write a single CSV file
 * without any datastore instance. The per-client hooks report every client as initialized and do
 * nothing.
 */
package com.cyteto.v20.datastore;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.LoadedDocument;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.cache.DocumentPoolConfig;
import com.cyteto.v20.datastore.event.DatastoreEventManager;
import com.cyteto.v20.datastore.text.CSVDatabase;
import com.cyteto.v20.datastore.text.CSVDocument;
import com.cyteto.v20.datastore.views.CompoundSpecFactory;
import com.cyteto.v20.datastore.views.DataViewServiceImpl;
import com.cyteto.v20.document.ChangeState;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.multiclient.Client;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Set;

/**
 * Defines a datastore for the access to a csv database.
 * This datastore uses - as opposed to SQLDatastore - csv files
 * to read and write the data from and to.
 * It's main advantage is that you do not need an SQL server installed. It is totally flat
 * file based.
 * 
 *
 */

public class CSVDatastore
  extends AbstractDatastore {


  private static final long serialVersionUID = 1L;
  
  /**
   * Does the reading and writing of the CSV files; each constructor creates it once with this
   * store as its owner, and every data hook below goes through it.
   */
  protected CSVDatabase database;
  
  /**
   * Duplicate-check flag, on by default; insertWithoutCheck turns it off for the length of one
   * insert and then puts back the previous value.
   */
  private boolean checkDuplicates = true;
  
  /**
   * Legacy constructor, kept for backwards compability
   * @param name
   * @param application
   * @param directory
   * @param stringIndicator
   * @param itemSeperator
   * @param headerline
   * @param encoded
   * @param stringForced
   * @param encodedHeaderLine
   */
  @Deprecated
  public CSVDatastore(
    String name,
    Application application,
    String directory,
    String stringIndicator,
    String itemSeperator,
    boolean headerline,
    boolean encoded,
    boolean stringForced,
    boolean encodedHeaderLine,
    ValueList replacementList,
    DatastoreConfiguration config,
    DocumentPoolConfig documentPoolConfig) {
    // Delegates with createMostLikely set to true, so this legacy form behaves exactly like the
    // longer one called with true.
    this(
      name,
      application,
      directory,
      stringIndicator,
      itemSeperator,
      headerline,
      encoded,
      stringForced,
      encodedHeaderLine,
      replacementList,
      true,
      config,
      documentPoolConfig );
  }
  
  
  /**
   * Legacy constructor, kept for backwards compability
   * @param name
   * @param application
   * @param directory
   * @param stringIndicator
   * @param itemSeperator
   * @param headerline
   * @param encoded
   * @param stringForced
   * @param encodedHeaderLine
   * @param createMostLikely
   */
  @Deprecated
  public CSVDatastore(
    String name,
    Application application,
    String directory,
    String stringIndicator,
    String itemSeperator,
    boolean headerline,
    boolean encoded,
    boolean stringForced,
    boolean encodedHeaderLine,
    ValueList replacementList,
    boolean createMostLikely,
    DatastoreConfiguration config,
    DocumentPoolConfig documentPoolConfig) {
    // Each new store gets its own DataViewServiceImpl and CompoundSpecFactory, but all of them
    // share the DatastoreEventManager singleton.
    super(
      application,
      new DataViewServiceImpl(
        application,
        new CompoundSpecFactory( application )),
      config,
      documentPoolConfig,
      DatastoreEventManager.getInstance(),
      createTranslator( application ),
      createLocalTime( application ));
    // The directory is passed through Fullname.fullname before the database sees it; the other
    // settings go over unchanged, in the same order as the configuration-based constructor uses.
    this.database = new CSVDatabase(
      application,
      this,
      Fullname.fullname( directory ),
      stringIndicator,
      itemSeperator,
      headerline,
      encoded,
      stringForced,
      encodedHeaderLine,
      replacementList,
      createMostLikely );
  }


  public CSVDatastore(
    Application application,
    DatastoreConfiguration config,
    DocumentPoolConfig documentPoolConfig) {
    super(
      application,
      new DataViewServiceImpl(
        application,
        new CompoundSpecFactory( application )),
      config,
      documentPoolConfig,
      DatastoreEventManager.getInstance(),
      createTranslator( application ),
      createLocalTime( application ));
    // Same database setup as the legacy constructor, but every CSV setting, including the path,
    // comes from config; this is the constructor newInstance uses to rebuild a store from
    // getConfig().
    this.database = new CSVDatabase(
      application,
      this,
      Fullname.fullname( config.getPath() ),
      config.getStringDelimiter(),
      config.getItemSeparator(),
      config.getHeaderLine(),
      config.getEncoded(),
      config.getStringForced(),
      config.getEncodedHeaderLine(),
      config.getReplacements(),
      config.getCreateMostLikely() );
  }


  @Override
  public CollectionDocument queryImpl(Query query, QueryIterator orderBy) {
    // Filtering and ordering are left entirely to the database; this store only passes itself
    // along with the query.
    return database.query( query, orderBy, this );
  }
  
  
  /**
   * Fills doc in place from the files, then binds it to this store and marks it Saved.
   * setUnchanged runs last, after the lazy template load, so the document starts with no change
   * flags whatever the earlier steps set.
   */
  @Override
  public void loadImpl(Document doc) throws DataNotFoundException {
    database.load( doc );
    doc.setDatastore( this );
    doc.setChangeState( ChangeState.Saved );
    // Load lazy loaded properties
    doc.getTemplate();
    doc.setUnchanged();
  }
  
  
  @Override
  public LoadedDocument loadImpl(String lockingClient, DocumentLink docShortcut)
    throws DataNotFoundException,
    AccessException {
    // Unlike the other load, here the database builds a new document from the link. It is prepared
    // the same way, stored back on the link, and returned wrapped with the link's access control.
    Document doc = database.load( docShortcut );
    doc.setDatastore( this );
    doc.setChangeState( ChangeState.Saved );
    // Load lazy loaded properties
    doc.getTemplate();
    docShortcut.setDocument( doc );
    doc.setUnchanged();
    return new LoadedDocument( doc, docShortcut.getAccessControl());
  }
  
  
  @Override
  public boolean insertImpl(Document doc)
    throws DuplicateKeyException,
    DatastoreException {
    // An IOException becomes a false return value here, whereas update and delete wrap the same
    // error in a DatastoreException.
    try {
      database.insert( doc );
      return true;
    } catch (IOException ex) {
      return false;
    }
  }
  
  
  /**
   * Inserts a document without checking for duplicates.
   * Should only be used carefully!
   * @param doc
   */
  public synchronized void insertWithoutCheck(Document doc)
    throws DuplicateKeyException,
    DatastoreException {
    // Saves the current flag, turns checking off for one insert through the public insert path,
    // and then restores the saved value. The method is synchronized, so concurrent
    // insertWithoutCheck calls on one store run one after another.
    boolean oldMode = this.getCheckDuplicates();
    setCheckDuplicates( false );
    insert( doc );
    setCheckDuplicates( oldMode );
  }
  
  
  @Override
  public boolean updateImpl(Document doc, Set<String> updateHints)
    throws DatastoreException {
    // Only the document reaches the database, so updateHints have no effect on a CSV store; IO
    // failures surface as DatastoreException.
    try {
      database.update( doc );
      return true;
    } catch (IOException ex) {
      throw new DatastoreException( ex );
    }
  }
  
  
  @Override
  public void deleteImpl(Document doc, String userid)
    throws DatastoreException,
    DataNotFoundException {
    // userid is not passed to the database; IO failures surface as DatastoreException.
    try {
      database.delete( doc );
    } catch (IOException ex) {
      throw new DatastoreException( ex );
    }
  }


  /**
   * Parses one CSV file into a CollectionDocument without any datastore, using a fresh empty Query
   * and an empty Hashtable; the fixed arguments match the File overload, so both overloads read a
   * file the same way.
   */
  public static CollectionDocument readFile(
    String path,
    String splitter,
    String string,
    Application app,
    boolean headerline,
    boolean createMostLikely,
    boolean stringForced)
    throws FileNotFoundException,
    IOException {
    Query q = new Query();
    CSVDocument doc = new CSVDocument(
      app,
      null,
      path,
      q,
      null,
      splitter,
      string,
      headerline,
      "undefined",
      false,
      stringForced,
      false,
      new Hashtable(),
      createMostLikely );
    return doc.getCollectionDocument();
  }


  /**
   * Same as the path overload, except that the file is given as a File object.
   */
  public static CollectionDocument readFile(
    File file,
    String splitter,
    String string,
    Application app,
    boolean headerline,
    boolean createMostLikely,
    boolean stringForced)
    throws FileNotFoundException,
    IOException {
    Query q = new Query();
    CSVDocument doc = new CSVDocument(
      app,
      null,
      file,
      q,
      null,
      splitter,
      string,
      headerline,
      "undefined",
      false,
      stringForced,
      false,
      new Hashtable(),
      createMostLikely );
    return doc.getCollectionDocument();
  }


  /**
   * Writes collectionDocument to path through CSVDocument.createCSV; the caller chooses the
   * separators and whether a header line is written, and the remaining options are fixed.
   */
  public static void writeFile(
    Application app,
    String path,
    DocumentTemplate template,
    CollectionDocument collectionDocument,
    String itemSplit,
    String stringSplit,
    boolean firstLineIsHeader)
    throws FileNotFoundException,
    IOException,
    DuplicateKeyException {
    CSVDocument.createCSV(
      app,
      path,
      template,
      collectionDocument,
      itemSplit,
      stringSplit,
      firstLineIsHeader,
      true,
      false,
      true,
      null );
  }


  public String getDatabaseDirectory() {
    return database.getDatabaseDirectory();
  }


  public void setCheckDuplicates(boolean checkDuplicates) {
    this.checkDuplicates = checkDuplicates;
  }


  public boolean getCheckDuplicates() {
    return this.checkDuplicates;
  }


  /**
   * Empty: a CSV store performs no structure check, whatever value force has.
   */
  @Override
  public void checkStructureImpl(boolean force) {

  }


  /**
   * Reports every client as initialized, whatever the flag says.
   */
  @Override
  public boolean isInitializedForClient(Client client, boolean d) {
    return true;
  }


  @Override
  public void initialize(Client client, Client template, MemoryLog memory) {
    // Nothing to do for csv datastores

  }


  @Override
  public void deleteClientData(Client client) {
    // Nothing to do for csv datastores

  }


  /**
   * Rebuilds the store from the same application, configuration and pool settings through the
   * config-based constructor. A store made by a legacy constructor is therefore rebuilt from its
   * config, not from the explicit CSV arguments it was originally given.
   */
  @Override
  public Datastore newInstance() {
    return new CSVDatastore(
      application,
      getConfig(),
      getDocumentPoolConfig() );
  }

}
