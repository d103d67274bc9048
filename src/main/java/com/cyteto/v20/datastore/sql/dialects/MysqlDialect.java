/*
 * Maps type codes to column types, picking VARCHAR, TEXT or MEDIUMTEXT by size. It replaces the
 * inherited nested pairs with one flat CONCAT over the whole list, formats dates with DATE_FORMAT
 * and reports a dynamic row format.
 */
package com.cyteto.v20.datastore.sql.dialects;

import com.cyteto.v20.datastore.SqlDialect;

import java.util.List;

public class MysqlDialect extends AbstractDialect {

	private static final long serialVersionUID = 1L;

	public MysqlDialect() {
	}


	public boolean dynamicRowFormat() {
		return true;
	}


	@Override
	public SqlDialect getType() {
		return SqlDialect.MYSQL;
	}


	public String getColumnType(byte type, int size, boolean preferUnicode) {
		if ( type == 0 ) {
			// Sizes up to 255 keep VARCHAR with its length, up to 65535 become TEXT and up to
			// 16777215 MEDIUMTEXT. A larger size leaves this branch without returning and reaches
			// the exception at the end.
			if ( size <= 255 ) {
				return "VARCHAR ( " + size + " )";
			} else if ( size <= 65535 ) {
				return "TEXT";
			} else if ( size <= 16777215 ) {
				return "MEDIUMTEXT";
			}

		} else if ( type == 8 ) {
			// Type 8 first gets a floor of 120, then follows the same size ladder.
			if ( size < 120) {
				size = 120;
			}
			if ( size <= 255 ) {
				return "VARCHAR ( " + size + " )";
			} else if ( size <= 65535 ) {
				return "TEXT";
			} else if ( size <= 16777215 ) {
				return "MEDIUMTEXT";
			}
		} else if ( type == 2 ) {
			return "DOUBLE";
		} else if ( type == 1 ) {
			return "INT";
		} else if ( type == 4 ) {
			return "DATE";
		} else if ( type == 5 ) {
			return "DATETIME";
		} else if ( type == 6 ) {
			return "TIME";
		} else if ( type == 3 ) {
			return "CHAR( 1 )";
		}

		throw new RuntimeException( "Unknown field type '" + type + "'" );
	}


	public String getModifyStatement( String table, String column, byte type, int size, boolean unicode ) {
		return "ALTER TABLE " + table + " MODIFY COLUMN " + column + " " + getColumnType(type, size, unicode);
	}


	/**
	 * An empty list gives "" and one value is returned bare. Otherwise [a, b, c] yields CONCAT( a,
	 * b, c ) rather than nested calls.
	 */
	public String concat(List<String> values) {

		if ( values.size() == 0 ) {
			return "";

		} else if ( values.size() == 1 ) {
			return values.get( 0 );

		} else {
			String result = "CONCAT( ";

			for( int i = 0; i < values.size(); i++ ) {
				if ( i > 0 ) {
					result = result + ", ";
				}
				result = result + values.get( i );
			}

			result = result + " )";
			return result;
		}
	}


	public String formatDate(String name) {
		// Renders the value as day.month.four-digit year, separated by dots.
		return "DATE_FORMAT( " + name + ", '%d.%m.%Y' )";
	}
}
