/*
 * Maps type codes to VARCHAR, BIGINT and similar names, joins strings with + and builds ALTER
 * COLUMN statements. It also drops the table name from UPDATE.
 */
package com.cyteto.v20.datastore.sql.dialects;

import com.cyteto.v20.datastore.SqlDialect;

public class HsqldbDialect extends AbstractDialect {

	private static final long serialVersionUID = 1L;

	
	public SqlDialect getType() {
		return SqlDialect.HSQLDB;
	}


	public String getColumnType(byte type, int size, boolean preferUnicode) {
		if ( type == 0 ) {
			return "VARCHAR ( " + size + " )";
		} else if ( type == 8 ) {
			// Type 8 has a floor of 120 characters, so 30 becomes VARCHAR ( 120 ).
			if ( size < 120) {
				size = 120;
			}
			return "VARCHAR ( " + size + " )";
		} else if ( type == 2 ) {
			return "DOUBLE";
		} else if ( type == 1 ) {
			return "BIGINT";
		} else if ( type == 4 ) {
			return "DATE";
		} else if ( type == 5 ) {
			return "TIMESTAMP";	
		} else if ( type == 6 ) {
			return "TIME";
		} else if ( type == 3 ) {
			return "BIT";
		} else {
			throw new RuntimeException( "Unknown field type '" + type + "'" );
		}
	}


	public String concat(String value1, String value2) {
		return value1 + " + " + value2;
	}

	
	public boolean useTableNameInUpdate() {
		return false;
	}


	/**
	 * Reuses getColumnType, so an unknown type code throws here before any statement is built.
	 */
	public String getModifyStatement(String table, String column, byte type, int size, boolean unicode) {
		return "ALTER TABLE " + table + " ALTER COLUMN " + column + " " + getColumnType(type, size, unicode);
	}
}
