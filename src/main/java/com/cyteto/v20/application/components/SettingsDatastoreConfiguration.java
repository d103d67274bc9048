/*
 * Preset configuration for the Settings XML datastore: documents are stored under data/settings,
 * templates come from config/templates/settings, cache, history and archive are on, and compound
 * documents are off.
 */
package com.cyteto.v20.application.components;

import com.cyteto.v20.datastore.DatastoreType;
import com.cyteto.v20.datastore.impl.SnapshotDatastoreConfiguration;

public class SettingsDatastoreConfiguration 
 extends SnapshotDatastoreConfiguration {

  private static final long serialVersionUID = 1L;
  
  public static final String DATASTORE_NAME = "Settings";
  
  public SettingsDatastoreConfiguration() {
    
    setType( DatastoreType.XML );
    setName( DATASTORE_NAME );
    setPath( "data/settings" );
    setUseCache( true );
    setSupportCompoundDocuments( false );
    setSupportCheckStructure( true );
    setInitClient( true );
    setTemplateDirectory( "config/templates/settings" );
    setInitOrder( -1000 );
    setSupportHistory( true );
    setSupportArchive( true );
    
  }
  
}
