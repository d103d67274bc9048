package com.cyteto.v20.workflow.osworkflow.persistence;

import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.datastore.DatastoreType;
import com.cyteto.v20.datastore.impl.SnapshotDatastoreConfiguration;

/**
 * Fixed SQL datastore settings for the property sets of workflow instances (document type SimpleValue).
 * All prefixes are hard-coded, so changing one makes the store use different tables and columns.
 */
public class PropertySetDatastoreConfiguration extends SnapshotDatastoreConfiguration implements ServerComponent {

	private static final long serialVersionUID = 1L;
	
	
	
	public PropertySetDatastoreConfiguration() {
		
		setType( DatastoreType.SQL );
		setName( "PropertySet" );
		
		setJDBC( "Default" );
		setTablePrefix( "pst" );
		setColumnPrefix( "pst" );
		setSystemPrefix( "pst" );
		setMultiClientTablePrefix( "ps" );
		setMultiClientSystemPrefix( "psxref" );
		
		setFullFeatured( true );
		setUseCache( true );
		setSupportCheckStructure( true );
		setInitClient( false );
		
		
	}
	
	
}
