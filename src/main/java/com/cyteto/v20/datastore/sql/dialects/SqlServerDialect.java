/*
 * Maps type codes to column types with an optional N prefix on text types, storing codes 4 and 5
 * as DATETIME, code 6 as TIME and code 3 as CHAR( 1 ). Strings join with +, LIKE wildcards are
 * escaped with brackets, SUBSTRING gets an explicit length computed from DATALENGTH and dates are
 * formatted through convert.
 */
package com.cyteto.v20.datastore.sql.dialects;

import com.cyteto.v20.datastore.SqlDialect;
import com.cyteto.v20.util.NumberUtils;
import com.cyteto.v20.util.StringUtils;

/**
 * Microsoft SQL Server dialect.
 *
 */
public class SqlServerDialect extends AbstractDialect {

	private static final long serialVersionUID = 1L;

	public SqlServerDialect() {
	}


	public SqlDialect getType() {
		return SqlDialect.SQLSERVER;
	}


	public String getColumnType(byte type, int size, boolean preferUnicode) {
		// The prefix is applied only in the two text branches, so preferUnicode has no effect on
		// other codes.
		String N = preferUnicode ? "N" : "";
		if ( type == 0 ) {
			// Type 0 under 20 is CHAR, 20..4000 is VARCHAR and anything larger is TEXT with no
			// length. A size of 5000 without Unicode gives TEXT.
			if ( size < 20 ) {
				return N + "CHAR ( " + size + " )";
			} else if ( size <= 4000 ) {
				return N + "VARCHAR ( " + size + " )";
			} else {
				return N + "TEXT";
			}

		} else if ( type == 8 ) {
			// Type 8 is raised to at least 120 and never switches to TEXT, however large.
			if ( size < 120 ) {
				size = 120;
			}
			return N + "VARCHAR ( " + size + " )";

		} else
		if ( type == 2 ) {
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

	
	public String substring(String columnName, int startPos) {
		// startPos 1 yields DATALENGTH( c ) - 0, so the whole value is covered, and startPos 4
		// subtracts 3.
		return "SUBSTRING( " + columnName + ", " + NumberUtils.formatInt( startPos ) + ", DATALENGTH( " + columnName + " ) - " + NumberUtils.formatInt( startPos - 1 ) + " )";
	}
	
	
	public String escape( String expression ) {
		
		// _ and % are wildcards in pattern match;
		// in Sql Server, brackets make them literal

		expression = StringUtils.replace( expression, "_", "[_]" );
		expression = StringUtils.replace( expression, "%", "[%]" );
		return expression;
	}


	public String getModifyStatement(String table, String column, byte type, int size, boolean unicode) {
		return "ALTER TABLE " + table + " ALTER COLUMN " + column + " " + getColumnType(type, size, unicode );
	}

	
	public String formatDate( String name ) {
		return "convert( varchar, " + name + ", 104 )";  // German date format, dd.mm.yyyy
	}
	
}
