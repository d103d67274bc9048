/*
 * The constructor sets every option of the SQL datastore that holds the figure cache, so a new
 * instance is complete with no further calls.
 */
package com.cyteto.v20.figures.cache;

import com.cyteto.v20.datastore.DatastoreType;
import com.cyteto.v20.datastore.impl.SnapshotDatastoreConfiguration;

/**
 * Fixed settings for the SQL datastore named "Figures", which keeps the persistent figure cache.
 */
public class FiguresDatastoreConfiguration extends SnapshotDatastoreConfiguration {

	private static final long serialVersionUID = 1L;

	/**
	 * FiguresCacheRealm opens its documents through this same name.
	 */
	public final static String DATASTORE_NAME = "Figures";


	public FiguresDatastoreConfiguration() {

		setType( DatastoreType.SQL );
		setName( DATASTORE_NAME );
		setJDBC( "Default" );
		setTablePrefix( "fig" );
		setColumnPrefix( "fig" );
		setSystemPrefix( "fig" );
		setMultiClientTablePrefix( "fi" );
		setMultiClientSystemPrefix( "fixref" );
		setFullFeatured( true );
		setUseCache( false );
		setSupportCheckStructure( true );
		setInitClient( false );
	}

}
