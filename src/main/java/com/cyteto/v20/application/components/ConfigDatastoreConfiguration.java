/*
 * Preset configuration for the Config XML datastore, named with ConfigDatastore.DATASTORE_NAME and
 * rooted at the same config directory that ConfigDatastore's static readers use; cache, structure
 * checks, history and archive are on, and multi-client is off.
 */
package com.cyteto.v20.application.components;

import com.cyteto.v20.datastore.DatastoreType;
import com.cyteto.v20.datastore.impl.SnapshotDatastoreConfiguration;

/**
 * 
 * Template for the configurations
 * 
 */
public class ConfigDatastoreConfiguration extends SnapshotDatastoreConfiguration {
  
  private static final long serialVersionUID = 1L;

  
  
  public ConfigDatastoreConfiguration () {
    
    setName ( ConfigDatastore.DATASTORE_NAME );
    setPath( "config" );
    setTemplateDirectory( "config/templates/config" );
    setUseCache ( true );
    setType ( DatastoreType.XML );
    setSupportCheckStructure( true );
    setMultiClientDatastore( false );
    setDocumentActions( "com.cyteto.v20.action.templates.config" );
    setSupportHistory( true );
    setSupportArchive( true );
    
  }
  
  
  
}
