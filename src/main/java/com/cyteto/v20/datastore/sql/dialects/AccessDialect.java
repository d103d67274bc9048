/*
 * Maps type codes to column type names, joins strings with + and builds ALTER COLUMN statements
 * from the mapped type.
 */
package com.cyteto.v20.datastore.sql.dialects;

import com.cyteto.v20.datastore.SqlDialect;

public class AccessDialect extends AbstractDialect  {

	private static final long serialVersionUID = 1L;

	public AccessDialect() {
	}


	@Override
	public SqlDialect getType() {
		return SqlDialect.ACCESS;
	}


	public String getColumnType(byte type, int size, boolean preferUnicode) {
		if ( type == 0 ) {
			return "TEXT ( " + size + " )";
		} else if ( type == 8 ) {
			// Type 8 gets a minimum length of 120, so a request for 50 yields TEXT ( 120 ), and
			// larger sizes pass through.
			if ( size < 120) {
				size = 120;
			}
			return "TEXT ( " + size + " )";
		} else if ( type == 2 ) {
			return "DOUBLE";
		} else if ( type == 1 ) {
			return "INT";
		} else if ( type == 4 ) {
			return "DATE";
		} else if ( type == 5 ) {
			return "TIMESTAMP";	
		} else if ( type == 6 ) {
			return "TIME";
		} else if ( type == 3 ) {
			return "YESNO";
		} else {
			throw new RuntimeException( "Unknown field type '" + type + "'" );
		}
	}

	@Override
	public boolean canHandleCaretInLike() {
		return true;
	}

	/**
	 * The inherited list concat folds through this, so [a, b, c] becomes a + b + c.
	 */
	public String concat(String value1, String value2) {
		return value1 + " + " + value2;
	}


	public String getModifyStatement( String table, String column, byte type, int size, boolean unicode ) {
		return "ALTER TABLE " + table + " ALTER COLUMN " + column + " " + getColumnType(type, size, unicode );
	}

}
