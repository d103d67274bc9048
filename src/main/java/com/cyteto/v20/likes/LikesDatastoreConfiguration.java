/*
 * Fixes the settings of the SQL datastore that holds the "Like" documents. The constructor sets
 * the type, name, connection, prefixes and feature flags, so a new instance needs no further
 * calls.
 */
package com.cyteto.v20.likes;

import com.cyteto.v20.datastore.DatastoreType;
import com.cyteto.v20.datastore.impl.SnapshotDatastoreConfiguration;

public class LikesDatastoreConfiguration
	extends SnapshotDatastoreConfiguration
{

	private static final long serialVersionUID = 1L;

	/**
	 * Fixed settings for the SQL datastore "Likes". This is the same name as
	 * LikesTemplates.DATASTORE_NAME.
	 */
	public LikesDatastoreConfiguration()
	{
		setType( DatastoreType.SQL );
		// The name comes from LikesTemplates, so this configuration and the templates it creates
		// cannot name different datastores.
		setName( LikesTemplates.DATASTORE_NAME );
		setJDBC( "Default" );
		setTablePrefix( "likes" );
		setColumnPrefix( "likes" );
		setSystemPrefix( "likes" );
		setMultiClientTablePrefix( "lk" );
		setMultiClientSystemPrefix( "lkxref" );
		setFullFeatured( false );
		setUseCache( false );
		setSupportCheckStructure( true );
		setInitClient( false );
	}

}
