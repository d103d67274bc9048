package com.cyteto.v20.importing;

import java.io.PrintWriter;
import java.util.List;

/**
 * Provider for values of rows.
 * For each row that it offers, it creates a container with the values.
 * Thereafter you can use an {@link ImportConfig} to map the values
 * to fields of a document type.
 * <p/>
 * The class offers 2 sets of methods. The methods {@link #hasMore()} and 
 * {@link #next()} are used to iterate the data row by row. The other
 * methods, like {@link #generateHtmlPreview(StringBuffer)} let you
 * use the entire data as provided or as buffered. You can use one
 * set of methods at a time, but you can call {@link #next()}, 
 * {@link #generateHtmlPreview(StringBuffer)} and other methods
 * as many times as you need, calling {@link #loadTable(String)}
 * to switch to the desired table.
 */
public interface RowDataProvider {

	/**
	 * Return names of tables that this provider offers.
	 * This is used to determine which tables
	 * exist and you can use to switch to another table with
	 * {@link #loadTable(String)}. 
	 * @return List of table names, may be empty, if only one
	 * table exists, or not null, if there are several tables.
	 */
	public List<String> getTablesNames();


	/**
	 * Load the table with the given name.
	 * If the name is null or empty, the first table is loaded.
	 * @param tableName Table name, or null for first table.
	 */
	public void loadTable( String tableName );

	
	/**
	 * Load the table with the given index.
	 * @param index Table index, beginning with 0. 
	 */
	public void loadTable( String tableName, int index );


	/**
	 * Return whether this data provider has another row.
	 * @return Flag.
	 */
	public boolean hasMore();


	/**
	 * Read next row in the data table.
	 * @return The data of the next row in the data table.
	 */
	public RowData next();


	/**
	 * Returns the names of all columns.
	 * The column names are provided by the source, e.g. the heads
	 * of a CSV file.
	 * @return Names of all columns, or null, if there are no columns.
	 */
	public List<String> getColumnNames();


	/**
	 * Generate an HTML info for this data source, e.g. a table
	 * with all column names and some example entries.
	 * @param html HTML container where to put the data.
	 * @return Count of previewed rows.
	 */
	public int generateHtmlPreview( StringBuffer html );
	
	
	/**
	 * Generate an HTML info for this data source, e.g. a table
	 * with all column names and some example entries.
	 * @param html HTML container where to put the data.
	 * @return Count of previewed rows.
	 */
	public int generateHtmlPreview( PrintWriter html );
		
	/**
	 * Return row count.
	 * @return Row count.
	 */
	public int getRowCount();
	
	
	/**
	 * Closes an open stream or similar resources. If any of the
	 * other methods is called thereafter, you get undefined
	 * behaviour or an exception. You can call this method multiple
	 * times.
	 */
	public void close();
	
}
