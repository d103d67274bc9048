/*
 * Base for every concrete dialect here: it supplies default answers to the capability flags and
 * generic SQL fragment builders, while each subclass supplies getType, getColumnType and
 * getModifyStatement. The list form of concat is built on the two-argument form, so a subclass
 * that overrides only the binary concat also changes how whole lists are joined.
 */
package com.cyteto.v20.datastore.sql.dialects;

import com.cyteto.v20.util.NumberUtils;
import com.cyteto.v20.util.StringUtils;

import java.io.Serializable;
import java.util.List;

abstract public class AbstractDialect implements Dialect, Serializable {

	private static final long serialVersionUID = 1L;


	public boolean canHandleCaretInLike() {
		return true;
	}

	
	public boolean needOrderByColumnsInSelectClause() {
		return false;
	}

	
	public boolean useBracketsInAddColumn() {
		return false;
	}
	
	
	public String concat(List<String> values) {
		return concat( values, 0 );
	}

	
	/**
	 * Folds from the right, so [a, b, c] becomes concat(a, concat(b, c)). An empty list gives ""
	 * and a single value is returned unwrapped.
	 */
	private String concat(List<String> values, int startindex) {

		if ( values.size() - startindex <= 0 ) {
			return "";
		}
		if (values.size() - startindex == 1 ) {
			return values.get( startindex );
		}
		if ( values.size() - startindex == 2 ) {
			return concat( values.get(startindex), values.get(startindex + 1) );
		}
		return concat( values.get(startindex), concat(values, startindex + 1) );
	}
	
	
	public String concat(String value1, String value2) {
		return "CONCAT( " + value1 + ", " + value2 + " )";
	}

	
	public boolean useTableNameInUpdate() {
		return true;
	}

	
	public boolean emulateCaseInsensitive() {
		return false;
	}

	
	public String upper(String expression) {
		return "UPPER( " + expression + " )";
	}


	/**
	 * Null passes through as null. U+00DF is appended as is, and every other char goes through the
	 * single-char Character.toUpperCase, so the result has exactly as many chars as the input.
	 */
	public String toUpperCase(String literal) {

		if ( literal == null ) {
			return null;
		}

		StringBuffer result = new StringBuffer( literal.length() );
		for (int i = 0; i < literal.length(); i++) {
			char c = literal.charAt(i);
			if (c == '\u00df') {
				result.append(c);
			} else {
				result.append(Character.toUpperCase(c));
			}
		}

		return result.toString();
	}

	
	public String substring(String columnName, int startPos) {
		return "SUBSTRING( " + columnName + ", " + NumberUtils.formatInt( startPos ) + " )";
	}


	/**
	 * Backslash-escapes the LIKE wildcards, so 10%_off becomes 10\%\_off.
	 */
	public String escape(String expression) {
		expression = StringUtils.replace( expression, "_", "\\_" );
		expression = StringUtils.replace( expression, "%", "\\%" );
		return expression;
	}


	public String formatDate(String name) {
		return name;
	}

	
	public boolean dynamicRowFormat() {
		return false;
	}
	
}
