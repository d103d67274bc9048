package com.cyteto.v20.datastore.sql;

import com.cyteto.v20.document.Document;

/**
 * Which document types write only the differences of their collections on update. The system
 * property bsm.sql.fastCollectionUpdate lists the types, separated by commas, or is "*" for all
 * types; without it, collections are always rewritten.
 */
public class FastCollectionUpdateConfig {

	public static final String PROPERTY = "bsm.sql.fastCollectionUpdate";

	public static boolean enableFastCollectionsFor( Document document ) {
		String types = System.getProperty( PROPERTY, "" );
		for ( String type : types.split( "," ) ) {
			type = type.trim();
			if ( type.equals( "*" ) || type.equals( document.getType() ) ) {
				return true;
			}
		}
		return false;
	}

}
