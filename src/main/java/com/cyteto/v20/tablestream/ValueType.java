/*
 * Kinds of cell value, each paired with a short code returned by shortName, such as "da" for DATE.
 */
package com.cyteto.v20.tablestream;

public enum ValueType {


	STRING( "s" ),
	INTEGER( "i" ),
	DOUBLE( "d" ),
	BOOLEAN( "b" ),
	DATE( "da" ),
	TIME( "ti" ),
	DATETIME( "dt" ),
	LIST( "l" );


	private String shortName;


	private ValueType( String shortName ) {
		this.shortName = shortName;
	}


	public String shortName() {
		return shortName;
	}


}
