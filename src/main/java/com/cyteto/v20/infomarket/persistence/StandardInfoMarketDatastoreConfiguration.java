/*
 * Preset configuration of the InfoMarket SQL datastore: the constructor fixes its name, its JDBC
 * connection name and the prefixes for tables, columns and system objects, in single-client and
 * multi-client form.
 */
package com.cyteto.v20.infomarket.persistence;

import com.cyteto.v20.datastore.DatastoreType;
import com.cyteto.v20.datastore.impl.SnapshotDatastoreConfiguration;

/**
 * Fixed settings for the SQL datastore named "InfoMarket", holding the documents of
 * {@link InfoMarketTemplates}.
 */
public class StandardInfoMarketDatastoreConfiguration extends SnapshotDatastoreConfiguration {

	private static final long serialVersionUID = 1L;

	public StandardInfoMarketDatastoreConfiguration() {
		setType( DatastoreType.SQL );
		// Must equal the name the templates are registered under.
		setName( InfoMarketTemplates.DATASTORE_NAME );
		setJDBC( "Default" );
		setTablePrefix( "im" );
		setColumnPrefix( "im" );
		setSystemPrefix( "im" );
		setMultiClientTablePrefix( "imc" );
		setMultiClientSystemPrefix( "imxref" );
		setFullFeatured( true );
		setUseCache( false );
		setSupportCheckStructure( true );
		setInitClient( false );
	}

}
