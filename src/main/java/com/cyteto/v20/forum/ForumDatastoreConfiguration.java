/*
 * Configures the SQL datastore that holds forum documents, under ForumTemplates.DATASTORE_NAME on
 * the "Default" JDBC connection. It sets the table, column and system prefixes for single-client
 * and multi-client use, and turns on caching and structure checking.
 */
package com.cyteto.v20.forum;

import com.cyteto.v20.datastore.DatastoreType;
import com.cyteto.v20.datastore.impl.SnapshotDatastoreConfiguration;

/**
 * Datastore configuration for forum data.
 *
 */
public class ForumDatastoreConfiguration extends SnapshotDatastoreConfiguration {


	private final static long serialVersionUID = 1;


	public ForumDatastoreConfiguration() {

		setType( DatastoreType.SQL );
		setName( ForumTemplates.DATASTORE_NAME );
		setJDBC( "Default" );

		setTablePrefix( "form" );
		setColumnPrefix( "form" );
		setSystemPrefix( "form" );

		setMultiClientTablePrefix( "frm" );
		setMultiClientSystemPrefix( "frmxref" );

		setFullFeatured( true );
		setUseCache( true );
		setSupportCheckStructure( true );
		setInitClient( false );

	}


}
