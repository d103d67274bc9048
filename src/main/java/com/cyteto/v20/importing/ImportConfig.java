package com.cyteto.v20.importing;

import com.cyteto.v20.application.Application;

import java.util.Collection;
import java.util.List;

/**
 * General configuration for an import.
 * Defines how to map incoming values to document fields,
 * what's the document type, etc.
 */
public interface ImportConfig {

	/**
	 * Return configs for all imported columns.
	 * @return Configs for all imported columns.
	 */
	public Collection<ColumnConfig> getColumnConfigs();


	/**
	 * Type of the imported document.
	 * @return Document type.
	 */
	public String getDocumentType();


	/**
	 * Generate HTML preview of this import config.
	 * @param html HTML container.
	 * @param application Application needed for translation and other tasks.
	 * @param mappedNames Set of column names already mapped.
	 */
	public void generateHtmlPreview( StringBuffer html, 
			Application application, 
			List<String> mappedNames );


	/**
	 * You may provide a listener which will be invoked for every
	 * imported value.
	 * @return Listener, or null for none.
	 */
	public ImportListener getListener();


	/**
	 * Initiate a reload of this import config. This will be done
	 * for a new import.
	 */
	public void reload();


	/**
	 * Return config for the given column.
	 * @param dataIndex Index of the given column in a {@link RowData}
	 * object.
	 * @return Column column, or null, if the column is not imported.
	 */
	public ColumnConfig getColumnConfig( int dataIndex );


	/**
	 * Flag that indicates whether a set of columns with unique keys was 
	 * identified. If true, the import process considers existing 
	 * import keys to identify, if a document already exists.
	 * @return Flag.
	 */
	public boolean hasImportKeys();


	/**
	 * Determines how to handle empty cells when importing
	 * @return Empty cell import mode.
	 */
	public EmptyCellImport getEmptyCellImport();

	/**
	 * Sets the handling mode for empty cells.
	 * @param mode The mode to use.
	 */
	public void setEmptyCellImport( EmptyCellImport mode );

	/**
	 * If {@link #getEmptyCellImport()} returns {@link EmptyCellImport#Ignore},
	 * you can define a placeholder string for empty cells. If the import value
	 * matches the placeholder, the existing document value is preserved.
	 * @return Placeholder, which may be null or empty, indicating there's no
	 * placeholder.
	 */
	public String getPlaceholderIgnoreEmptyCell();

	/**
	 * Sets the placeholder for empty cells, see {@link #getPlaceholderIgnoreEmptyCell()}.
	 * @param placeholder Placeholder.
	 */
	public void setPlaceholderIgnoreEmptyCell( String placeholder );

	/**
	 * If {@link #getEmptyCellImport()} returns {@link EmptyCellImport#Import},
	 * you can define a placeholder string for empty cells. If the import value
	 * matches the placeholder, the existing document value is removed.
	 * @return Placeholder, which may be null or empty, indicating there's no
	 * placeholder.
	 */
	public String getPlaceholderImportEmptyCell();

	/**
	 * Sets the placeholder for empty cells, see {@link #getPlaceholderImportEmptyCell()}.
	 * @param placeholder Placeholder.
	 */
	public void setPlaceholderImportEmptyCell( String placeholder );


	/**
	 * Notify users on document change?
	 * @return Flag.
	 */
	public boolean getNotifyChange();

	/**
	 * Notify users on document change?
	 * @param notifyChange Flag.
	 */
	public void setNotifyChange( boolean notifyChange );
	
}
