package com.cyteto.v20.gui.cgi.list.config.impl;

import com.cyteto.v20.util.SortOrder;

import java.text.ParseException;

/**
 * Parses one column of a column configuration string (the columns are separated by commas).
 * A column is the field name, optionally preceded by a group and a slash, followed by options
 * separated by blanks, in any order and case:
 * <ul>
 * <li>ASC, ASCENDING, DESC, DESCENDING, UNSORTED: sort order (default unsorted)</li>
 * <li>SUM: show the column sum</li>
 * <li>GROUP, GROUPED: group the list by this column</li>
 * <li>a number: the column width in pixels</li>
 * <li>a text in double quotes: the caption instead of the field's own</li>
 * </ul>
 * Examples: "Timestamp DESC", "$Type UNSORTED", "Costs/Amount SUM 80 \"Amount\"".
 */
public class ListColumnConfigParser {

	private String field;
	private String group;
	private String caption;
	private SortOrder sortOrder = SortOrder.UNSORTED;
	private boolean showSum;
	private boolean grouped;
	private int width;

	public ListColumnConfigParser( String column ) throws ParseException {
		String text = column == null ? "" : column.trim();
		// a caption in double quotes may contain blanks, so it is taken out first
		int quote = text.indexOf( '"' );
		if ( quote >= 0 ) {
			int end = text.indexOf( '"', quote + 1 );
			if ( end < 0 ) {
				throw new ParseException( "Unterminated caption in column " + column, quote );
			}
			caption = text.substring( quote + 1, end );
			text = ( text.substring( 0, quote ) + " " + text.substring( end + 1 ) ).trim();
		}
		if ( text.length() == 0 ) {
			throw new ParseException( "Column without field name: " + column, 0 );
		}
		String[] tokens = text.split( "\\s+" );
		String name = tokens[0];
		int slash = name.indexOf( '/' );
		if ( slash >= 0 ) {
			group = name.substring( 0, slash );
			name = name.substring( slash + 1 );
		}
		if ( name.length() == 0 ) {
			throw new ParseException( "Column without field name: " + column, 0 );
		}
		field = name;
		for ( int i = 1; i < tokens.length; i++ ) {
			String option = tokens[i].toUpperCase();
			if ( option.equals( "ASC" ) || option.equals( "ASCENDING" ) ) {
				sortOrder = SortOrder.ASCENDING;
			} else if ( option.equals( "DESC" ) || option.equals( "DESCENDING" ) ) {
				sortOrder = SortOrder.DESCENDING;
			} else if ( option.equals( "UNSORTED" ) ) {
				sortOrder = SortOrder.UNSORTED;
			} else if ( option.equals( "SUM" ) ) {
				showSum = true;
			} else if ( option.equals( "GROUP" ) || option.equals( "GROUPED" ) ) {
				grouped = true;
			} else if ( option.matches( "\\d+" ) ) {
				width = Integer.parseInt( option );
			} else {
				throw new ParseException( "Unknown option '" + tokens[i] + "' in column " + column, 0 );
			}
		}
	}

	public String getField() {
		return field;
	}

	/**
	 * The group (common header) of the column; null if none.
	 */
	public String getGroup() {
		return group;
	}

	/**
	 * The caption given in the column; null if none.
	 */
	public String getCaption() {
		return caption;
	}

	public SortOrder getSortOrder() {
		return sortOrder;
	}

	public boolean getShowSum() {
		return showSum;
	}

	public boolean isGrouped() {
		return grouped;
	}

	public int getWidth() {
		return width;
	}

}
