/*
 * Configures the generic, multi-client datastore named "ReportDefinitions", with history and
 * caching on and compound documents and structure checks off, and has it build
 * ReportDefinitionDatastore through the "pico:"-prefixed class name.
 */
package com.cyteto.v20.report.definitionDatastore;

import com.cyteto.v20.datastore.DatastoreType;
import com.cyteto.v20.datastore.impl.SnapshotDatastoreConfiguration;

public class ReportDefinitionDatastoreConfiguration
                           extends SnapshotDatastoreConfiguration {
  private static final long serialVersionUID = 1L;
  
  public ReportDefinitionDatastoreConfiguration() {
    setType( DatastoreType.GENERIC );
    setName( "ReportDefinitions" );
    setTemplateDirectory( "config/templates/reportdefinitions" );
    setSupportCompoundDocuments( false );
    setSupportCheckStructure( false );
    setMultiClientDatastore( true );
    setSupportHistory( true );
    setUseCache( true );
    
    setClassname( "pico:" + ReportDefinitionDatastore.class.getName() );
  }
}
