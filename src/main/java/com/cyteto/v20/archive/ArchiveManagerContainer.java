package com.cyteto.v20.archive;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.Reloadable;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.flag.DeleteFlagType;
import com.cyteto.v20.document.flag.FlagType;
import com.cyteto.v20.document.flag.Flags;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * All archives of the server, built from the {@link ArchiveContainerConfig}. Documents are
 * deleted into an archive by its name: "Shredder" keeps nothing, {@link #DEFAULT} stands for the
 * default archive of the document's datastore, and the names of the flags only flag the
 * documents (see DeleteSelectionDialog).
 */
public class ArchiveManagerContainer implements ServerComponent, Reloadable {

   /**
    * The name that stands for the default archive of a document's datastore.
    */
   public static final String DEFAULT = "Default";

   private static final String SHREDDER = "Shredder";

   private static final String NAMES_COLLECTION = "ArchiveManagers";

   private static final String NAMES_PLUS_SHREDDER_COLLECTION = "ArchiveManagersPlusShredder";

   private final ArchiveContainerConfig config;

   private List< ArchiveManager > managers;

   private ArchiveManager.NamedCollection names;

   private ArchiveManager.NamedCollection namesPlusShredder;


   public ArchiveManagerContainer( ArchiveContainerConfig config ) {
      this.config = config;
   }


   public static ArchiveManagerContainer getInstance( Application application ) {
      return application.getComponentOfType( ArchiveManagerContainer.class );
   }


   @Override
   public synchronized void reload() {
      config.reload();
      managers = null;
      names = null;
      namesPlusShredder = null;
   }


   /**
    * All archives, in the order of their configurations.
    */
   public synchronized Collection< ArchiveManager > getAll() {
      if( managers == null ) {
         List< ArchiveManager > result = new ArrayList<>();
         for( ArchiveConfig archiveConfig : config.getConfigs() ) {
            if( archiveConfig.getName() != null ) {
               result.add( new ArchiveManager( archiveConfig ) );
            }
         }
         managers = result;
      }
      return Collections.unmodifiableList( managers );
   }


   /**
    * The archive of the given name; {@link #DEFAULT}, unless an archive has that name, gives the
    * default archive of the default datastore. Null for an unknown name and for "Shredder".
    */
   public ArchiveManager get( String archiveName ) {
      if( archiveName == null ) {
         return null;
      }
      for( ArchiveManager manager : getAll() ) {
         if( archiveName.equals( manager.getName() ) ) {
            return manager;
         }
      }
      if( DEFAULT.equals( archiveName ) ) {
         return getDefault( DEFAULT );
      }
      return null;
   }


   /**
    * The default archive of a datastore, or null when it has none.
    */
   public ArchiveManager getDefault( String datastoreName ) {
      for( ArchiveManager manager : getAll() ) {
         if( manager.getConfig().isDefaultFor( datastoreName ) ) {
            return manager;
         }
      }
      return null;
   }


   /**
    * The archive a document goes to when it is deleted with the given name.
    */
   private ArchiveManager resolve( String archiveName, Document document ) {
      if( DEFAULT.equals( archiveName ) ) {
         String registered = ArchiveManager.getDeletingArchive( document );
         if( registered != null && !DEFAULT.equals( registered ) ) {
            archiveName = registered;
         }
      }
      for( ArchiveManager manager : getAll() ) {
         if( manager.getName().equals( archiveName ) ) {
            return manager;
         }
      }
      if( DEFAULT.equals( archiveName ) ) {
         return getDefault( document.getDatastoreName() );
      }
      return null;
   }


   /**
    * True for the names that only flag documents: flag archives and the flag action captions.
    */
   public boolean isFlag( String archiveName ) {
      ArchiveManager manager = get( archiveName );
      if( manager != null ) {
         return manager.isFlag();
      }
      return FlagType.findByActionCaption( archiveName ) != null ||
             DeleteFlagType.getByArchive( archiveName ) != null;
   }


   /**
    * The names of all archives, as the server collection "ArchiveManagers".
    */
   public synchronized ArchiveManager.NamedCollection getNames() {
      if( names == null ) {
         names = new ArchiveManager.NamedCollection( NAMES_COLLECTION );
         addNames( names );
      }
      return names;
   }


   /**
    * The names of all archives, the flag names of the active flag mode and "Shredder", as the
    * server collection "ArchiveManagersPlusShredder".
    */
   public synchronized ArchiveManager.NamedCollection getNamesPlusShredder() {
      if( namesPlusShredder == null ) {
         namesPlusShredder = new ArchiveManager.NamedCollection( NAMES_PLUS_SHREDDER_COLLECTION );
         addNames( namesPlusShredder );
         if( Flags.useDeleteFlag() ) {
            for( DeleteFlagType flag : DeleteFlagType.values() ) {
               addName( namesPlusShredder, flag.getArchive() );
            }
         }
         if( Flags.useBsmFlag() ) {
            for( FlagType flag : FlagType.values() ) {
               addName( namesPlusShredder, flag.getActionCaption() );
            }
         }
         addName( namesPlusShredder, SHREDDER );
      }
      return namesPlusShredder;
   }


   private void addNames( ValueList collection ) {
      for( ArchiveManager manager : getAll() ) {
         addName( collection, manager.getName() );
      }
   }


   private static void addName( ValueList collection, String name ) {
      Value value = new Value( name );
      if( !collection.contains( value ) ) {
         collection.add( value );
      }
   }


   /**
    * Stores a deleted document in the archive it was deleted into, when that archive keeps
    * documents of its type.
    */
   public void store( String archiveName, Document document ) throws DatastoreException {
      ArchiveManager manager = resolve( archiveName, document );
      if( manager != null && manager.keeps( document.getType() ) ) {
         manager.store( document );
      }
   }


   /**
    * Called before a document and its forward-delete documents are deleted into an archive: the
    * archive's directory and datastore are made ready, so that a failure stops the deletion before
    * anything is deleted.
    */
   public void prepareForDelete( String archiveName, Application application, Document document,
                                 ValueList documents ) throws DatastoreException {
      ArchiveManager manager = resolve( archiveName, document );
      if( manager == null ) {
         return;
      }
      for( Value value : documents ) {
         DocumentLink link = value.documentLinkValue();
         if( link != null && manager.keeps( link.getDocumentType() ) ) {
            manager.prepare( application );
            return;
         }
      }
   }


   /**
    * Loads an archived document by its link, from the archive whose datastore the link names.
    */
   public Document getArchiveDocument( String clientId, DocumentLink link, Application application )
         throws DataNotFoundException, AccessException {
      for( ArchiveManager manager : getAll() ) {
         if( manager.getDatastoreName().equals( link.getDatastore() ) ) {
            Datastore datastore = manager.getDatastore( application );
            return datastore.load( clientId, link ).getDocument();
         }
      }
      throw new DataNotFoundException( link );
   }

}
