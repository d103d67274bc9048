package com.cyteto.v20.datastore.sql.dialects;

import com.cyteto.v20.datastore.SqlDialect;

import java.util.List;

public interface Dialect {

	/**
	 * Identifies which SqlDialect constant this implementation serves.
	 */
	public SqlDialect getType();

	/**
	 * Return the string representation of the given column type,
	 * e.g. :
	 *
	 * TEXT ( size )
	 *
	 * @param size for strings, only
	 * @param preferUnicode a hint whether to use unicode modifiers, e.g. "N" on Sql Server
	 */
	public String getColumnType(byte type, int size, boolean preferUnicode);

	/**
	 * Shown implementations build an ALTER TABLE statement whose column type comes from
	 * getColumnType with the same arguments.
	 */
	public String getModifyStatement( String table, String column, byte type, int size, boolean unicode );

	public boolean canHandleCaretInLike();

	public boolean needOrderByColumnsInSelectClause();

	public boolean useBracketsInAddColumn();

	/**
	 * In the shown implementations, an empty list gives "" and a single value is returned
	 * unchanged.
	 */
	public String concat(List<String> values);

	public String concat(String value1, String value2);

	public boolean useTableNameInUpdate();

	public boolean emulateCaseInsensitive();

	public String upper(String expression);

	/**
	 * Force to uppercase.
	 *
	 * @return A string where the characters are in upper case. Returns NULL when literal is NULL.
	 */
	public String toUpperCase( String literal );

	/**
	 * @param startPos position, beginning with 1
	 */
	public String substring(String columnName, int startPos );

	/**
	 * Makes the LIKE wildcards _ and % match literally.
	 */
	public String escape( String expression );

	/**
	 * Format date as String
	 */
	public String formatDate( String name );
	
	/**
	 * Whether the database uses a dynamic row format.
	 */
	public boolean dynamicRowFormat();

}
