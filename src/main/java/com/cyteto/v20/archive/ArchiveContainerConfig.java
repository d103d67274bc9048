package com.cyteto.v20.archive;

import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.components.ConfigDatastore;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.document.Document;

import java.util.ArrayList;
import java.util.List;

/**
 * The configurations of all archives: one {@link ArchiveConfig} for each "ArchiveConfig" document
 * of the config directory. They are read on first use and again after a reload.
 */
public class ArchiveContainerConfig implements ServerComponent {

   private static final String DOCUMENT_TYPE = "ArchiveConfig";

   private List< ArchiveConfig > configs;


   /**
    * A document that cannot be read is logged and left out.
    */
   synchronized List< ArchiveConfig > getConfigs() {
      if( configs == null ) {
         List< ArchiveConfig > result = new ArrayList<>();
         for( String name : ConfigDatastore.findAll( DOCUMENT_TYPE ) ) {
            try {
               Document document = ConfigDatastore.readConfigDocument( DOCUMENT_TYPE, name );
               result.add( new ArchiveConfig( document ) );
            }
            catch( Exception ex ) {
               BsmLogger.log( ex );
            }
         }
         configs = result;
      }
      return configs;
   }


   @Override
   public synchronized void reload() {
      configs = null;
   }

}
