/*
 * Maps type codes to column types, with CHAR below 20 and otherwise unbounded VARCHAR. It joins
 * strings with + and builds column changes as ALTER TABLE ... MODIFY with the mapped type.
 */
package com.cyteto.v20.datastore.sql.dialects;

import com.cyteto.v20.datastore.SqlDialect;

public class SybaseDialect extends AbstractDialect {

	private static final long serialVersionUID = 1L;

	
	@Override
	public SqlDialect getType() {
		return SqlDialect.SYBASE;
	}


	public String getColumnType(byte type, int size, boolean preferUnicode ) {
		if ( type == 0 ) {
			// Type 0 has no upper cap, so 10000 yields VARCHAR ( 10000 ).
			if ( size < 20 ) {
				return "CHAR ( " + size + " )";
			} else return "VARCHAR ( " + size + " )";
		} else if ( type == 8 ) {
			// Type 8 only gets a floor of 120, so 60 becomes 120.
			if ( size < 120 ) {
				size = 120;
			}
			return "VARCHAR ( " + size + " )";
		} else if ( type == 2 ) {
			return "DECIMAL( 18, 6 )";
		} else if ( type == 1 ) {
			return "INT";
		} else if ( type == 4 ) {
			return "DATETIME";
		} else if ( type == 5 ) {
			return "DATETIME";
		} else if ( type == 6 ) {
			return "TIME";
		} else if ( type == 3 ) {
			return "CHAR( 1 )";
		} else {
			throw new RuntimeException( "Unknown field type '" + type + "'" );
		}
	}


	public String concat(String value1, String value2) {
		return value1 + " + " + value2;
	}

	
	/**
	 * An unknown type code throws from getColumnType before any statement is returned.
	 */
	public String getModifyStatement(String table, String column, byte type, int size, boolean unicode) {
		return "ALTER TABLE " + table + " MODIFY " + column + " " + getColumnType(type, size, unicode);
	}

}
