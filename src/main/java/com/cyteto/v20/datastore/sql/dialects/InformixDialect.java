/*
 * Maps type codes to column types and clamps text lengths into fixed bounds. It joins strings with
 * ||, asks for ORDER BY columns in the select list and wraps column changes as MODIFY ( column
 * type ).
 */
package com.cyteto.v20.datastore.sql.dialects;

import com.cyteto.v20.datastore.SqlDialect;

public class InformixDialect extends AbstractDialect {

	private static final long serialVersionUID = 1L;

	public InformixDialect() {
	}



	@Override
	public SqlDialect getType() {
		return SqlDialect.INFORMIX;
	}


	public String getColumnType(byte type, int size, boolean preferUnicode) {
		if ( type == 0 ) {

			// Type 0 below 20 becomes fixed-width CHAR. From 20 up the length is capped at 254, so
			// 300 yields VARCHAR ( 254 ).
			if ( size < 20 ) {
				return "CHAR ( " + size + " )";
			}
			if ( size > 254 ) {
				size = 254;
			}
			return "VARCHAR ( " + size + " )";

		} else if ( type == 8 ) {
			// Type 8 is clamped to 120..254, so 50 becomes 120 and 500 becomes 254.
			if ( size < 120) {
				size = 120;

			} else if ( size > 254 ) {
				size = 254;
			}
			return "VARCHAR ( " + size + " )";

		} else if ( type == 2 ) {
			return "DECIMAL( 18, 6 )";
		} else if ( type == 1 ) {
			return "INT";
		} else if ( type == 4 ) {
			return "DATE";
		} else if ( type == 5 ) {
			return "DATETIME YEAR TO SECOND";
		} else if ( type == 6 ) {
			return "DATETIME YEAR TO SECOND";
		} else if ( type == 3 ) {
			return "CHAR( 1 )";
		} else {
			throw new RuntimeException( "Unknown field type '" + type + "'" );
		}
	}


	public boolean needOrderByColumnsInSelectClause() {
		return true;
	}


	public String concat(String value1, String value2) {
		return value1 + " || " + value2;
	}


	public String getModifyStatement( String table, String column, byte type, int size, boolean unicode  ) {
		return "ALTER TABLE " + table + " MODIFY (" + column + " " + getColumnType(type, size, unicode ) + ")";
	}

}
