package com.cyteto.v20.archive;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;

import java.util.ArrayList;
import java.util.List;

/**
 * The settings of one archive, read from an "ArchiveConfig" document of the config datastore
 * (see BackendListener_ArchiveConfig, which keeps the name "Shredder" free).
 * <p>
 * Fields: Name, Type (an {@link ArchiveType}, XML when empty), Dir (the directory of the archived
 * documents), DeleteOverride (deleting into this archive is checked in the archive access
 * contexts), DeleteForce (deleting into this archive does not check rights), Default (the archive
 * is the default one of the datastores listed in Datastores, of all datastores when that list is
 * empty) and DocumentTypes (the document types kept by the archive, all when empty).
 */
public class ArchiveConfig {

   private final String name;
   private final ArchiveType type;
   private final String dir;
   private final boolean deleteOverride;
   private final boolean deleteForce;
   private final boolean isDefault;
   private final List< String > datastores;
   private final List< String > documentTypes;


   public ArchiveConfig( Document document ) {
      name = document.stringValue( "Name" );
      String typeName = document.has( "Type" ) ? document.stringValue( "Type" ) : null;
      type = typeName == null || typeName.isEmpty() ? ArchiveType.XML : ArchiveType.valueOf( typeName );
      dir = document.has( "Dir" ) ? document.stringValue( "Dir" ) : null;
      deleteOverride = document.has( "DeleteOverride" ) && document.booleanValue( "DeleteOverride" );
      deleteForce = document.has( "DeleteForce" ) && document.booleanValue( "DeleteForce" );
      isDefault = document.has( "Default" ) && document.booleanValue( "Default" );
      datastores = toStrings( document, "Datastores" );
      documentTypes = toStrings( document, "DocumentTypes" );
   }


   private static List< String > toStrings( Document document, String field ) {
      List< String > result = new ArrayList<>();
      ValueList values = document.has( field ) ? document.collectionValue( field ) : null;
      if( values != null ) {
         for( Value value : values ) {
            String text = value.stringValue();
            if( text != null && !text.isEmpty() ) {
               result.add( text );
            }
         }
      }
      return result;
   }


   String getName() {
      return name;
   }


   ArchiveType getType() {
      return type;
   }


   /**
    * The directory of the archived documents, as configured (resolve it with fullname).
    */
   public String getDir() {
      return dir;
   }


   /**
    * If true, deleting into this archive is checked in the ARCHIVE and DEPENDENT_ARCHIVE access
    * contexts instead of the delete contexts.
    */
   public boolean getDeleteOverride() {
      return deleteOverride;
   }


   /**
    * If true, deleting into this archive does not check the access rights.
    */
   public boolean getDeleteForce() {
      return deleteForce;
   }


   /**
    * True when this archive is the default archive of the given datastore.
    */
   boolean isDefaultFor( String datastoreName ) {
      return isDefault && ( datastores.isEmpty() || datastores.contains( datastoreName ) );
   }


   List< String > getDatastores() {
      return datastores;
   }


   List< String > getDocumentTypes() {
      return documentTypes;
   }

}
