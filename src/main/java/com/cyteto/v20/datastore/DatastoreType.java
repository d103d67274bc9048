package com.cyteto.v20.datastore;

/**
 * The kinds of datastore a configuration can describe.
 */
public enum DatastoreType {

	SQL,
	XML,
	CSV,
	FIXEDLENGTH,
	GENERIC,
	LDAP,
	MEMORY;


	/**
	 * Finds the type for the name of a configuration. Case and characters other than letters are
	 * ignored, so "FixedLength" and "fixed-length" both give FIXEDLENGTH. A missing name gives SQL,
	 * the type of ordinary datastores.
	 *
	 * @throws ClassNotFoundException if no type has that name
	 */
	public static DatastoreType forName( String name ) throws ClassNotFoundException {
		if ( name == null || name.trim().length() == 0 ) {
			return SQL;
		}
		String plain = name.replaceAll( "[^A-Za-z]", "" );
		for ( DatastoreType type : values() ) {
			if ( type.name().equalsIgnoreCase( plain ) ) {
				return type;
			}
		}
		throw new ClassNotFoundException( "Unknown datastore type '" + name + "'" );
	}

}
