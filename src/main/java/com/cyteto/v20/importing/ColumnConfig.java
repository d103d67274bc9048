package com.cyteto.v20.importing;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.log.Log;

import java.util.List;

/**
 * Config for import of column data into document fields.
 * A column is a set of data as returned by a {@link RowDataProvider}.
 * It is mapped to the data field with name {@link #getFieldName()}.
 * The data index is the first index in a row, where data for this column
 * is found.
 */
public interface ColumnConfig {

	/**
	 * Name of the data field.
	 * @return Field name.
	 */
	public String getFieldName();

	/**
	 * Index, where data for this column is found within
	 * a {@link RowData} object.
	 * @return Data index.
	 */
	public int getDataIndex();

	/**
	 * Column name, as previously found in the column headers.
	 * @return Name, not null, maybe empty.
	 */
	public String getColumnName();

	/**
	 * Return mapped value for a value of this column.
	 * Maps the value according to configuration.
	 * @param value Value to map. May be null or empty.
	 * @param rowData Data container.
	 * @param application Application.
	 * @param log Log for errors.
	 * @param result Import result, where values are put and where errors are logged.
	 * @return Mapped value, or null, if value is skipped.
	 */
	public Value map( Value value, RowData rowData, Application application, 
			Log log, ImportResult result );


	/**
	 * Generate HTML preview of this column config.
	 * @param html HTML container.
	 * @param application Application needed for translation and other tasks.
	 * @param template Template to consult column types.
	 * @param mappedNames Set of column names already mapped.
	 */
	public void generateHtmlPreview( StringBuffer html, 
			Application application, DocumentTemplate template, List<String> mappedNames );


	/**
	 * Flag that indicates if this column is, or is part of a 
	 * unique compound key.
	 * @return Flag.
	 */
	public boolean isIdentifyingKey();


	/**
	 * Return all linked columns. You may omit the called column.
	 * This is a convenience method to map values of multiple columns
	 * into one field, e.g. to prepend the street name to house number.
	 * @return Linked columns.
	 */
	public List<ColumnConfig> getLinkedColumnConfigs();


	/**
	 * Returns an object that can be used to describe this column config.
	 * @return Object.
	 */
	public LocalizeableObject describe();
	
}
