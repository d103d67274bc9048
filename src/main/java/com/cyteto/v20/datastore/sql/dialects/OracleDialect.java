/*
 * Maps type codes to column types, choosing among CHAR, VARCHAR, VARCHAR2 and LONG by length and
 * storing codes 4, 5 and 6 as DATE. It keeps the inherited CONCAT. It switches on ORDER BY columns
 * in the select list, brackets in ADD COLUMN and emulated case insensitivity. It uses SUBSTR and
 * TO_CHAR for substrings and date formatting.
 */
package com.cyteto.v20.datastore.sql.dialects;

import com.cyteto.v20.datastore.SqlDialect;
import com.cyteto.v20.util.NumberUtils;

public class OracleDialect extends AbstractDialect {

	private static final long serialVersionUID = 1L;


	public SqlDialect getType() {
		return SqlDialect.ORACLE;
	}


	public String getColumnType(byte type, int size, boolean preferUnicode) {
		if ( type == 0 ) {

			// Type 0 under 20 is fixed-width CHAR, 20..255 is VARCHAR and 256..4000 is VARCHAR2.
			// Anything longer becomes LONG with no length.
			if ( size < 20 ) {
				return "CHAR ( " + size + " )";
			}
			if ( size <= 255 ) {
				return "VARCHAR ( " + size + " )";
			}
			if ( size <= 4000 ) {
				return "VARCHAR2 ( " + size + " )";
			}
			return "LONG";

		} else if ( type == 8 ) {
			// Type 8 gets a floor of 120 and then the same ladder without the CHAR step, so 5000
			// yields LONG.
			if ( size < 120 ) {
				size = 120;
			}
			if ( size <= 255 ) {
				return "VARCHAR ( " + size + " )";
			}
			if ( size <= 4000 ) {
				return "VARCHAR2 ( " + size + " )";
			}
			return "LONG";

		} else if ( type == 2 ) {
			return "DECIMAL( 18, 6 )";
		} else if ( type == 1 ) {
			return "INT";
		} else if ( type == 4 ) {
			return "DATE";
		} else if ( type == 5 ) {
			return "DATE";
		} else if ( type == 6 ) {
			return "DATE";
		} else if ( type == 3 ) {
			return "CHAR( 1 )";
		} else {
			throw new RuntimeException( "Unknown field type '" + type + "'" );
		}
	}


	@Override
	public boolean needOrderByColumnsInSelectClause() {
		return true;
	}


	@Override
	public boolean useBracketsInAddColumn() {
		return true;
	}


	@Override
	public boolean emulateCaseInsensitive() {
		return true;
	}


	@Override
	public String substring(String columnName, int startPos) {
		return "SUBSTR( " + columnName + ", " + NumberUtils.formatInt( startPos ) + " )";
	}


	@Override
	public String getModifyStatement( String table, String column, byte type, int size, boolean unicode ) {
		return "ALTER TABLE " + table + " MODIFY " + column + " " + getColumnType(type, size, unicode );
	}


	@Override
	public String formatDate(String name) {
		return "TO_CHAR( " + name + ", 'dd.mm.yyyy' )";
	}

}
