package com.cyteto.v20.datastore.xml;

import com.cyteto.v20.access.LoadedDocument;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.datastore.CollectedQueryResult;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.DuplicateKeyException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryIterator;
import com.cyteto.v20.datastore.XMLDatastore;
import com.cyteto.v20.document.ChangeState;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.multiclient.Client;
import com.cyteto.v20.multiclient.ClientAccess;
import com.cyteto.v20.multiclient.util.ClientUtils;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Stores each document in an XML file of its own, named by createFilename, and reads the files
 * with a SAX parser. In multi-client mode every client has a subdirectory named by its id.
 * A query reads every file of the matching types and evaluates the query in memory.
 */
public class SaxXMLDatabase
   implements Serializable {

   private static final long serialVersionUID = 1L;

   private static Logger logger = Logger.getLogger( "bsm" );

   protected transient Application application;

   protected String datastoreName;

   protected File databaseDirectory;

   protected XMLDatastore datastore;

   protected boolean multiClientSystem;

   protected boolean multiClientDatastore;

   protected ClientAccess defaultClient;


   public SaxXMLDatabase(
      Application application,
      String datastoreName,
      String databaseDirectory,
      XMLDatastore datastore,
      boolean multiClientSystem,
      boolean multiClientDatastore,
      ClientAccess defaultClient
   ) {
      this.application = application;
      this.datastoreName = datastoreName;
      this.databaseDirectory = new File( databaseDirectory );
      this.datastore = datastore;
      this.multiClientSystem = multiClientSystem;
      this.multiClientDatastore = multiClientDatastore;
      this.defaultClient = defaultClient;
   }


   /**
    * Clients have directories of their own only if both the system and the datastore are
    * multi-client.
    */
   protected boolean isMultiClientMode() {
      return multiClientSystem && multiClientDatastore;
   }


   private String defaultClientId() {
      return defaultClient != null && defaultClient.getClientId() != null ? defaultClient.getClientId() : "0";
   }


   /**
    * The directory of a client's files; the database directory itself unless in multi-client mode.
    * With create, missing directories are made.
    */
   public File getDataDir( String clientId, boolean create ) {
      File dir = isMultiClientMode()
         ? new File( databaseDirectory, clientId != null ? clientId : defaultClientId() )
         : databaseDirectory;
      if( create && ! dir.exists() ) {
         dir.mkdirs();
      }
      return dir;
   }


   /**
    * The directories a query has to read: those of the clients the client access allows.
    */
   protected List< File > getDirs( File baseDir,
                                   Query query,
                                   boolean multiClientMode,
                                   ClientAccess clientAccess ) {
      return ClientUtils.findDirsForClient( baseDir, multiClientMode, clientAccess );
   }


   protected File getFile( DocumentLink documentLink, String clientId, boolean create ) {
      File dataDir = getDataDir( clientId, create );
      return new File( dataDir, createFilename( documentLink ) + ".xml" );
   }


   /**
    * The client a file belongs to: the first directory below the database directory in
    * multi-client mode, else the default client.
    */
   private String clientIdOf( File dir ) {
      if( ! isMultiClientMode() ) {
         return defaultClientId();
      }
      File current = dir.getAbsoluteFile();
      File base = databaseDirectory.getAbsoluteFile();
      while( current.getParentFile() != null && ! base.equals( current.getParentFile() ) ) {
         current = current.getParentFile();
      }
      return current.getParentFile() != null ? current.getName() : defaultClientId();
   }


   public CollectionDocument query( Query query, QueryIterator iterator, XMLDatastore datastore ) {

      ClientAccess clientAccess = query.getClientAccess() != null ? query.getClientAccess() : defaultClient;

      for( File dir : getDirs( databaseDirectory, query, isMultiClientMode(), clientAccess ) ) {
         String clientId = clientIdOf( dir );
         for( File file : listFiles( dir, query ) ) {
            Document document;
            try {
               document = read( file, clientId, null );
            }
            catch( Exception ex ) {
               logger.error( "Cannot read " + file.getAbsolutePath(), ex );
               continue;
            }
            document.setDatastore( datastore );
            if( query.evaluateDocument( document ) ) {
               document.setChangeState( ChangeState.Saved );
               document.setUnchanged();
               iterator.iterate( document, query.getAccessControl() );
            }
         }
      }

      if( iterator instanceof CollectedQueryResult ) {
         if( query.getSorting() != null ) {
            ( (CollectedQueryResult) iterator ).sort( query.getSorting().getComparator( application ) );
         }
         return ( (CollectedQueryResult) iterator ).getData();
      }
      return null;

   }


   /**
    * Reads a file; the document gets the template of its type when one is known.
    */
   private Document read( File file, String clientId, DocumentTemplate template ) throws Exception {
      Document document = XmlReader.read( file, clientId );
      document.setApplication( application );
      if( template == null && application != null ) {
         template = Templates.getTemplate( application, datastoreName, document.getType() );
      }
      if( template != null ) {
         document.setTemplate( template );
      }
      return document;
   }


   /**
    * Loads the stored values into the given document, found by its key.
    */
   public void load( Document document ) throws DataNotFoundException {
      File file = getFile( new DocumentLink( document ), document.getClientId(), false );
      if( ! file.isFile() ) {
         throw new DataNotFoundException( document );
      }
      try {
         Document stored = XmlReader.read( file, document.getClientId() );
         document.cloneFrom( stored, true, false, false );
      }
      catch( Exception ex ) {
         logger.error( "Cannot read " + file.getAbsolutePath(), ex );
         throw new DataNotFoundException( document );
      }
   }


   public LoadedDocument load( String clientId, DocumentLink documentLink, DocumentTemplate template )
      throws DataNotFoundException {
      File file = getFile( documentLink, clientId, false );
      if( ! file.isFile() ) {
         throw new DataNotFoundException( documentLink );
      }
      try {
         return new LoadedDocument( read( file, clientId, template ) );
      }
      catch( Exception ex ) {
         logger.error( "Cannot read " + file.getAbsolutePath(), ex );
         throw new DataNotFoundException( documentLink );
      }
   }


   public boolean exists( String clientId, DocumentLink documentLink ) {
      return getFile( documentLink, clientId, false ).isFile();
   }


   public void insert( Document document ) throws DuplicateKeyException, DatastoreException {
      File file = getFile( new DocumentLink( document ), document.getClientId(), true );
      if( file.exists() ) {
         throw new DuplicateKeyException( document );
      }
      write( document, file );
   }


   public void update( Document document ) throws DataNotFoundException, DatastoreException {
      File file = getFile( new DocumentLink( document ), document.getClientId(), false );
      if( ! file.isFile() ) {
         throw new DataNotFoundException( document );
      }
      write( document, file );
   }


   public void delete( Document document ) throws DataNotFoundException, DatastoreException {
      File file = getFile( new DocumentLink( document ), document.getClientId(), false );
      if( ! file.isFile() ) {
         throw new DataNotFoundException( document );
      }
      if( ! file.delete() ) {
         throw new DatastoreException( new IOException( "Cannot delete " + file.getAbsolutePath() ) );
      }
   }


   private void write( Document document, File file ) throws DatastoreException {
      try {
         new XmlWriter( document ).write( file, true );
      }
      catch( IOException ex ) {
         throw new DatastoreException( ex );
      }
   }


   /**
    * Without multi-client mode every client shares the one directory and is ready; otherwise a
    * client is initialized once its directory holds a file.
    */
   public boolean isInitializedForClient( Client client, boolean forLogin ) {
      if( ! isMultiClientMode() ) {
         return true;
      }
      return ! listFiles( getDataDir( client.getId(), false ), new Query() ).isEmpty();
   }


   /**
    * Copies the files of the template client that the new client does not have yet. A file that
    * cannot be copied is logged and skipped.
    */
   public void initialize( Client client, Client template, MemoryLog log ) {
      if( ! isMultiClientMode() || template == null ) {
         return;
      }
      File targetDir = getDataDir( client.getId(), true );
      for( File file : listFiles( getDataDir( template.getId(), false ), new Query() ) ) {
         File target = new File( targetDir, file.getName() );
         if( target.exists() ) {
            continue;
         }
         try {
            Files.copy( file.toPath(), target.toPath() );
         }
         catch( IOException ex ) {
            log.log( LogLevel.ERROR, new LocalizedString( "MultiClient", "Error while copying '$0'", file.getName() ), ex );
         }
      }
   }


   /**
    * Deletes the files of the client; without multi-client mode the shared files stay.
    */
   public void deleteClientData( Client client ) {
      if( ! isMultiClientMode() ) {
         return;
      }
      for( File file : listFiles( getDataDir( client.getId(), false ), new Query() ) ) {
         if( ! file.delete() ) {
            logger.error( "Cannot delete " + file.getAbsolutePath() );
         }
      }
   }


   /**
    * The file name of a document, without ".xml": its type and each key, joined by '_'. Characters
    * that are not safe in file names, '%' and '_' in keys included, are written as %XX (UTF-8).
    * For example type "JDBC" with key "Default" gives "JDBC_Default".
    */
   public static String createFilename( DocumentLink documentLink ) {
      StringBuilder name = new StringBuilder( documentLink.getDocumentType() );
      for( int i = 0; i < documentLink.getKeyCount(); i++ ) {
         name.append( '_' );
         String key = documentLink.getKey( i );
         if( key != null ) {
            name.append( encode( key ) );
         }
      }
      return name.toString();
   }


   public static String createFilename( Document document ) {
      return createFilename( new DocumentLink( document ) );
   }


   private static String encode( String key ) {
      StringBuilder result = new StringBuilder();
      for( byte b : key.getBytes( StandardCharsets.UTF_8 ) ) {
         char c = (char) ( b & 0xff );
         if( c < 128 && ( Character.isLetterOrDigit( c ) || c == '-' || c == '.' || c == ' ' || c == '@' ) ) {
            result.append( c );
         }
         else {
            result.append( '%' ).append( String.format( "%02X", b & 0xff ) );
         }
      }
      return result.toString();
   }


   /**
    * The ".xml" files of a directory that belong to the query's document types (all of them for a
    * query without types), sorted by name. A missing directory gives an empty list.
    */
   public static List< File > listFiles( File dir, Query query ) {
      List< File > result = new ArrayList<>();
      File[] files = dir.listFiles();
      if( files == null ) {
         return result;
      }
      Arrays.sort( files );
      List< String > types = query.getDocumentTypes();
      for( File file : files ) {
         String name = file.getName();
         if( ! file.isFile() || ! name.endsWith( ".xml" ) ) {
            continue;
         }
         if( types == null || types.isEmpty() ) {
            result.add( file );
            continue;
         }
         for( String type : types ) {
            if( name.startsWith( type + "_" ) ) {
               result.add( file );
               break;
            }
         }
      }
      return result;
   }


}
