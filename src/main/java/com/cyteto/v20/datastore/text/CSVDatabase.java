/*
 * Stores documents as CSV files in one directory, one file per document type, and reads or writes
 * each file whole through CSVDocument using the formatting options kept in the fields. A query
 * lists its types with getTypes, reads each type's file filtered by the query, and hands every
 * document to the iterator. Key lookups read the whole file and compare keys with
 * CSVDocument.sameKey. Insert, update and delete each read the full file, change the list in
 * memory and write all of it back, so a missing file acts as an empty type until the first insert
 * creates it.
 */
package com.cyteto.v20.datastore.text;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.CSVDatastore;
import com.cyteto.v20.datastore.CollectedQueryResult;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DuplicateKeyException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryIterator;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * A directory of CSV files, one file "&lt;type&gt;.csv" per document type, read and written
 * through CSVDocument. Documents are identified by their key fields. Every change rewrites the
 * file of its type.
 */
public class CSVDatabase implements Serializable {

  private static final long serialVersionUID = 1L;

  private static Logger logger = Logger.getLogger( "bsm" );

  /**
   * Transient, so after deserialization it is null; getTemplate then returns null and files are
   * read and written without a template.
   */
  private transient Application application;
  private CSVDatastore datastore;
  private String databaseDirectory;
  private String stringIndicator;
  private String itemSeparator;
  private boolean headerLine;
  private boolean encoded;
  private boolean stringForced;
  private boolean encodedHeaderLine;
  /**
   * Filled once by the constructor and passed unchanged to CSVDocument on every read and write.
   */
  private Hashtable<String, String> replacements = new Hashtable<String, String>();
  private boolean createMostLikely;


  /**
   * Each entry of the replacement list has the form "text=replacement".
   */
  public CSVDatabase(
    Application application,
    CSVDatastore datastore,
    String databaseDirectory,
    String stringIndicator,
    String itemSeparator,
    boolean headerLine,
    boolean encoded,
    boolean stringForced,
    boolean encodedHeaderLine,
    ValueList replacementList,
    boolean createMostLikely ) {
    this.application = application;
    this.datastore = datastore;
    this.databaseDirectory = databaseDirectory;
    this.stringIndicator = stringIndicator;
    this.itemSeparator = itemSeparator;
    this.headerLine = headerLine;
    this.encoded = encoded;
    this.stringForced = stringForced;
    this.encodedHeaderLine = encodedHeaderLine;
    this.createMostLikely = createMostLikely;
    // Only the first '=' splits an entry, so "a=b=c" maps "a" to "b=c". Null entries, entries
    // without '=' and entries starting with '=' are skipped. A later entry for the same text
    // overwrites an earlier one.
    if ( replacementList != null ) {
      for ( int i = 0; i < replacementList.size(); i++ ) {
        String entry = replacementList.get( i ).stringValue();
        int equals = entry == null ? -1 : entry.indexOf( '=' );
        if ( equals > 0 ) {
          replacements.put( entry.substring( 0, equals ), entry.substring( equals + 1 ) );
        }
      }
    }
  }


  public String getDatabaseDirectory() {
    return databaseDirectory;
  }


  private File getFile( String documentType ) {
    // For example, type "Order" in directory "data" gives the file data/Order.csv.
    return new File( databaseDirectory, documentType + ".csv" );
  }


  private DocumentTemplate getTemplate( String documentType ) {
    return application == null ? null : Templates.getTemplate( application, datastore.getName(), documentType );
  }


  /**
   * The documents of a type that the query matches; a type without file has none.
   */
  private CollectionDocument read( String documentType, Query query ) throws IOException {
    File file = getFile( documentType );
    // A missing file means no documents of that type yet, so queries and lookups see an empty
    // collection instead of an error.
    if ( ! file.isFile() ) {
      return new CollectionDocument( application );
    }
    return new CSVDocument( application, datastore, file, query, getTemplate( documentType ), itemSeparator,
      stringIndicator, headerLine, documentType, encoded, stringForced, encodedHeaderLine, replacements,
      createMostLikely ).getCollectionDocument();
  }


  private void write( String documentType, CollectionDocument documents ) throws IOException, DuplicateKeyException {
    // Creates the directory before the first file is written to it; the result of mkdirs is not
    // checked.
    new File( databaseDirectory ).mkdirs();
    CSVDocument.createCSV( application, getFile( documentType ).getPath(), getTemplate( documentType ), documents,
      itemSeparator, stringIndicator, headerLine, stringForced, encoded, encodedHeaderLine, replacements );
  }


  /**
   * The query's types, or without types every type that has a file.
   */
  private List<String> getTypes( Query query ) {
    List<String> types = new ArrayList<String>();
    if ( query.getDocumentTypes() != null && ! query.getDocumentTypes().isEmpty() ) {
      types.addAll( query.getDocumentTypes() );
    }
    else {
      // listFiles returns null when the directory does not exist or cannot be listed, which leaves
      // the type list empty. Only plain files directly in the directory count.
      File[] files = new File( databaseDirectory ).listFiles();
      if ( files != null ) {
        for ( File file : files ) {
          if ( file.isFile() && file.getName().endsWith( ".csv" ) ) {
            // Cuts the four characters of ".csv", so "Order.csv" gives the type "Order".
            types.add( file.getName().substring( 0, file.getName().length() - 4 ) );
          }
        }
      }
    }
    return types;
  }


  public CollectionDocument query( Query query, QueryIterator iterator, CSVDatastore datastore ) {
    for ( String type : getTypes( query ) ) {
      // An unreadable file is logged and skipped, so the remaining types are still queried.
      try {
        for ( Document document : read( type, query ) ) {
          iterator.iterate( document, query.getAccessControl() );
        }
      }
      catch ( IOException ex ) {
        logger.error( "Cannot read " + getFile( type ).getAbsolutePath(), ex );
      }
    }
    // Only a CollectedQueryResult keeps the documents. Its sort runs after all types are read, so
    // the order spans types. Any other iterator gets null back.
    if ( iterator instanceof CollectedQueryResult ) {
      if ( query.getSorting() != null ) {
        ( (CollectedQueryResult) iterator ).sort( query.getSorting().getComparator( application ) );
      }
      return ( (CollectedQueryResult) iterator ).getData();
    }
    return null;
  }


  private Document find( DocumentLink link ) throws DataNotFoundException {
    try {
      // Reads the whole file without a query filter and returns the first document whose key
      // matches the link.
      for ( Document document : read( link.getDocumentType(), null ) ) {
        if ( CSVDocument.sameKey( link, new DocumentLink( document ) ) ) {
          return document;
        }
      }
    }
    catch ( IOException ex ) {
      // A read error is logged and then reported to the caller as DataNotFoundException, the same
      // as a missing key.
      logger.error( "Cannot read " + getFile( link.getDocumentType() ).getAbsolutePath(), ex );
    }
    throw new DataNotFoundException( link );
  }


  public void load( Document document ) throws DataNotFoundException {
    Document stored = find( new DocumentLink( document ) );
    document.cloneFrom( stored, true, false, false );
  }


  public Document load( DocumentLink documentLink ) throws DataNotFoundException {
    return find( documentLink );
  }


  /**
   * Unless the datastore's duplicate check is off, a document with the same key throws
   * DuplicateKeyException.
   */
  public void insert( Document document ) throws IOException, DuplicateKeyException {
    CollectionDocument documents = read( document.getType(), null );
    // With no datastore the duplicate check also runs; only a datastore that turns it off skips
    // it.
    if ( datastore == null || datastore.getCheckDuplicates() ) {
      DocumentLink link = new DocumentLink( document );
      for ( Document stored : documents ) {
        if ( CSVDocument.sameKey( link, new DocumentLink( stored ) ) ) {
          throw new DuplicateKeyException( document );
        }
      }
    }
    // The new document goes after the stored ones, so it is written as the last row of the file.
    documents.addDocument( document );
    write( document.getType(), documents );
  }


  public void update( Document document ) throws IOException, DataNotFoundException, DuplicateKeyException {
    replace( document, true );
  }


  public void delete( Document document ) throws IOException, DataNotFoundException, DuplicateKeyException {
    replace( document, false );
  }


  /**
   * Rewrites the file with the stored document of the same key replaced by, or without, the given one.
   */
  private void replace( Document document, boolean keep ) throws IOException, DataNotFoundException, DuplicateKeyException {
    CollectionDocument documents = read( document.getType(), null );
    CollectionDocument result = new CollectionDocument( application );
    DocumentLink link = new DocumentLink( document );
    boolean found = false;
    for ( Document stored : documents ) {
      // Only the first stored document with the key is replaced or dropped. Any later document
      // with the same key is kept as it is.
      if ( ! found && CSVDocument.sameKey( link, new DocumentLink( stored ) ) ) {
        found = true;
        if ( keep ) {
          result.addDocument( document );
        }
      }
      else {
        result.addDocument( stored );
      }
    }
    // When no key matches, the exception is thrown before write, so the file stays untouched.
    if ( ! found ) {
      throw new DataNotFoundException( document );
    }
    write( document.getType(), result );
  }


}
