/*
 * Maps type codes to column types, storing code 5 as CHAR(20) rather than a date or time type.
 * Column changes are built as ALTER COLUMN ... SET PRO_DATA_TYPE with the mapped type.
 */
package com.cyteto.v20.datastore.sql.dialects;

import com.cyteto.v20.datastore.SqlDialect;

public class ProgressDialect extends AbstractDialect {

	private static final long serialVersionUID = 1L;

	public ProgressDialect() {
	}


	@Override
	public SqlDialect getType() {
		return SqlDialect.PROGRESS;
	}


	public String getColumnType(byte type, int size, boolean preferUnicode) {
		if ( type == 0 ) {
			// Type 0 uses the size as given, with no lower or upper bound.
			return "VARCHAR ( " + size + " )";
		} else if ( type == 8 ) {
			// Type 8 is lifted to at least 120, so 40 becomes VARCHAR ( 120 ).
			if ( size < 120 ) {
				size = 120;
			}
			return "VARCHAR ( " + size + " )";
		} else if ( type == 2 ) {
			return "DOUBLE";
		} else if ( type == 1 ) {
			return "INT";
		} else if ( type == 4 ) {
			return "DATE";
		} else if ( type == 5 ) {
			return "CHAR(20)";
		} else if ( type == 6 ) {
			return "TIME";
		} else if ( type == 3 ) {
			return "CHAR( 1 )";
		} else {
			throw new RuntimeException( "Unknown field type '" + type + "'" );
		}
	}


	@Override
	public String getModifyStatement( String table, String column, byte type, int size, boolean unicode ) {
		return "ALTER TABLE " + table + " ALTER COLUMN " + column + " SET PRO_DATA_TYPE " + getColumnType(type, size, unicode);
	}
}
