package com.cyteto.v20.archive;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.EmergencyFlags;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.ServerCollectionManager;
import com.cyteto.v20.application.components.RegisteredCollection;
import com.cyteto.v20.application.components.SimpleServerCollection;
import com.cyteto.v20.cache.DocumentPoolConfig;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.Transaction;
import com.cyteto.v20.datastore.XMLDatastore;
import com.cyteto.v20.datastore.impl.SnapshotDatastoreConfiguration;
import com.cyteto.v20.datastore.xml.ArchiveDatabase;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.history.AtticTemplates;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.util.DateTime;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One archive. An archive of type XML keeps every document deleted into it as an AtticDocument
 * (see AtticTemplates) in an XML datastore on its directory; with the emergency flag
 * useSubFolderArchive the files go to dated subfolders (see ArchiveDatabase). An archive of type
 * FLAG keeps nothing: its documents are only flagged.
 */
public class ArchiveManager {

   static final String LOG_FILE = "DeleteProtocol.log";

   /**
    * The documents being deleted at the moment, with the archive they are deleted into.
    */
   private static final Map< DocumentLink, String > deleting = new HashMap<>();

   private final ArchiveConfig config;
   private final String datastoreName;
   private NamedCollection managedDocumentTypes;


   ArchiveManager( ArchiveConfig config ) {
      this.config = config;
      this.datastoreName = AtticTemplates.DATASTORE_NAME + "_" + config.getName();
   }


   /**
    * Registers a document as being deleted into the given archive, until unregisterAsDeleting.
    */
   public static void registerAsDeleting( Document document, String archiveName ) {
      synchronized( deleting ) {
         deleting.put( new DocumentLink( document ), archiveName );
      }
   }


   public static void unregisterAsDeleting( Document document ) {
      synchronized( deleting ) {
         deleting.remove( new DocumentLink( document ) );
      }
   }


   /**
    * The archive a document is being deleted into, or null when it is not being deleted.
    */
   static String getDeletingArchive( Document document ) {
      synchronized( deleting ) {
         return deleting.get( new DocumentLink( document ) );
      }
   }


   public String getName() {
      return config.getName();
   }


   public ArchiveConfig getConfig() {
      return config;
   }


   boolean isFlag() {
      return config.getType() == ArchiveType.FLAG;
   }


   /**
    * True when this archive stores documents of the given type.
    */
   boolean keeps( String documentType ) {
      return !isFlag() && config.getDir() != null &&
             ( config.getDocumentTypes().isEmpty() || config.getDocumentTypes().contains( documentType ) );
   }


   /**
    * The name of the datastore that holds the archived documents.
    */
   String getDatastoreName() {
      return datastoreName;
   }


   /**
    * The datastore of the archived documents for the given session. It is created and added to
    * the datastores of the session on first use, together with the AtticDocument template.
    */
   Datastore getDatastore( Application application ) {
      Datastore datastore = application.getDatastores().get( datastoreName );
      if( datastore == null ) {
         if( Templates.getGlobalTemplate( datastoreName, AtticTemplates.DOCUMENT_TYPE ) == null ) {
            Templates.addFactory( new AtticTemplates( datastoreName ) );
         }
         SnapshotDatastoreConfiguration datastoreConfig = new SnapshotDatastoreConfiguration( datastoreName );
         datastoreConfig.setPath( config.getDir() );
         datastoreConfig.setUseCache( false );
         if( EmergencyFlags.useSubFolderArchive ) {
            // The archive's files are kept in dated subfolders (see ArchiveDatabase).
            final Application session = application;
            final String archiveDatastore = datastoreName;
            final String archiveDir = Fullname.fullname( config.getDir() );
            datastore = new XMLDatastore( application, datastoreConfig, DocumentPoolConfig.getInstance() ) {
               private static final long serialVersionUID = 1L;
               {
                  database = new ArchiveDatabase( session, archiveDatastore, archiveDir,
                        this, multiClientSystem, multiClientDatastore, session.getClientAccess() );
               }
            };
         }
         else {
            datastore = new XMLDatastore( application, datastoreConfig, DocumentPoolConfig.getInstance() );
         }
         // Archived documents get no history of their own.
         datastore.stopHistory();
         application.getDatastores().add( datastore );
      }
      return datastore;
   }


   /**
    * Makes sure the directory of the archive exists before documents are deleted into it.
    */
   void prepare( Application application ) throws DatastoreException {
      File dir = new File( Fullname.fullname( config.getDir() ) );
      if( !dir.isDirectory() && !dir.mkdirs() ) {
         throw new DatastoreException( Loc.error( "Cannot create directory $0", dir.getPath() ) );
      }
      getDatastore( application );
   }


   /**
    * Stores a copy of a deleted document as an AtticDocument. The deletion time, millisecond and
    * sub-transaction come from the current transaction, so all documents deleted together form
    * one batch; Attic_Order counts the documents of the batch in the order they were deleted.
    */
   void store( Document document ) throws DatastoreException {
      Application application = document.getApplication();
      Datastore datastore = getDatastore( application );

      long timestamp = System.currentTimeMillis();
      int subTransaction = 0;
      int order = 0;
      Transaction transaction = application.currentTransaction();
      if( transaction != null ) {
         timestamp = transaction.getTimestamp();
         subTransaction = transaction.getSubTransaction();
         Integer last = transaction.get( ArchiveManager.class, subTransaction );
         order = last == null ? 0 : last + 1;
         transaction.put( ArchiveManager.class, subTransaction, order );
      }
      DateTime deleted = new DateTime( new java.util.Date( timestamp - timestamp % 1000 ) );

      DocumentTemplate template = Templates.getTemplate( application, datastoreName, AtticTemplates.DOCUMENT_TYPE );
      Document attic = new Document( template, application, datastore, false, true, document.getClientId() );
      attic.setValue( "Attic_Document", new DocumentLink( document ) );
      attic.setValue( "Attic_Deleted", deleted );
      attic.setValue( "Attic_Millis", (int) ( timestamp % 1000 ) );
      attic.setValue( "Attic_SubTransaction", subTransaction );
      attic.setValue( "Attic_Order", order );
      attic.setValue( "Attic_DocumentType", document.getType() );
      attic.setValue( "Attic_Datastore", document.getDatastoreName() );
      User user = application.getUser();
      if( user != null ) {
         attic.setValue( "Attic_User", String.valueOf( user.getId() ) );
         attic.setValue( "Attic_Username", user.getName() );
      }
      for( int i = 0; i < document.size(); i++ ) {
         String name = document.getName( i );
         if( !attic.has( name ) ) {
            attic.addValue( name, new Value( document.getValue( i ) ), false );
         }
      }
      datastore.insert( attic );
   }


   /**
    * Searches the AtticDocuments deleted between from and to, optionally of one document type and
    * matching a free text, sorted by deletion time.
    */
   public CollectionDocument search( String freetext, String documentType, DateTime from, DateTime to,
                                     boolean ascending, Application application ) {
      Query query = Query.create( false, AtticTemplates.DOCUMENT_TYPE );
      query.add( "Attic_Deleted", ">=", new Value( from ) );
      query.add( "Attic_Deleted", "<=", new Value( to ) );
      if( documentType != null && !documentType.isEmpty() ) {
         query.add( "Attic_DocumentType", "=", new Value( documentType ) );
      }
      if( freetext != null && !freetext.isEmpty() ) {
         query.setFreetext( freetext );
      }

      List< Document > found = new ArrayList<>();
      for( Document document : getDatastore( application ).query( query ) ) {
         found.add( document );
      }
      Comparator< Document > byDeletion = Comparator
            .comparing( ( Document d ) -> d.has( "Attic_Deleted" ) && d.dateTimeValue( "Attic_Deleted" ) != null ?
                  d.dateTimeValue( "Attic_Deleted" ).getTime().getTime() + d.intValue( "Attic_Millis" ) : 0L )
            .thenComparingInt( d -> d.has( "Attic_SubTransaction" ) ? d.intValue( "Attic_SubTransaction" ) : 0 )
            .thenComparingInt( d -> d.has( "Attic_Order" ) ? d.intValue( "Attic_Order" ) : 0 );
      Collections.sort( found, ascending ? byDeletion : byDeletion.reversed() );

      CollectionDocument result = new CollectionDocument( application, getName() );
      for( Document document : found ) {
         result.addDocument( document );
      }
      return result;
   }


   /**
    * The protocol of the deletions into this archive, or null when none was written yet.
    */
   public File getArchiveLogFile() {
      File file = getLogFile();
      return file != null && file.exists() ? file : null;
   }


   /**
    * Where DeleteProtocol writes the deletions into this archive; null without a directory.
    */
   File getLogFile() {
      return config.getDir() == null ? null : new File( Fullname.fullname( config.getDir() ), LOG_FILE );
   }


   /**
    * The document types kept by this archive, as a server collection: the configured ones, or
    * those of the persistent templates of its datastores (of all datastores when none are given).
    */
   public synchronized NamedCollection getManagedDocumentTypes() {
      if( managedDocumentTypes == null ) {
         managedDocumentTypes = new NamedCollection( "ArchiveDocumentTypes_" + getName() );
         List< String > types = new ArrayList<>( config.getDocumentTypes() );
         if( types.isEmpty() ) {
            List< String > datastores = config.getDatastores().isEmpty() ?
                  new ArrayList<>( Templates.getDatastoreNames() ) : config.getDatastores();
            for( String datastore : datastores ) {
               if( datastore.startsWith( AtticTemplates.DATASTORE_NAME ) ) {
                  continue;
               }
               for( DocumentTemplate template : Templates.getGlobalTemplates( datastore ) ) {
                  if( template.isPersistent() && !types.contains( template.getType() ) ) {
                     types.add( template.getType() );
                  }
               }
            }
            Collections.sort( types );
         }
         for( String type : types ) {
            managedDocumentTypes.add( new Value( type ) );
         }
      }
      return managedDocumentTypes;
   }


   /**
    * A server collection registered under its name (archive names, document types).
    */
   public static class NamedCollection extends SimpleServerCollection implements RegisteredCollection {

      private static final long serialVersionUID = 1L;

      private final String collectionName;


      NamedCollection( String collectionName ) {
         super( ServerCollectionManager.getInstance(), collectionName );
         this.collectionName = collectionName;
      }


      @Override
      public String getCollectionName() {
         return collectionName;
      }

   }

}
