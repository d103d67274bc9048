package com.cyteto.v20.importing;

import com.cyteto.v20.log.Log;

import java.util.List;

/**
 * Imports the rows of a {@link RowDataProvider} into documents as an {@link ImportConfig} maps
 * them.
 */
public interface Importer {


	/**
	 * Imports the rows from startAt to endAt (both counted from 0, inclusive; null for no limit).
	 * @return The results of the rows imported.
	 */
	public List<ImportResult> importAll(
			RowDataProvider rowDataProvider,
			ImportConfig config,
			Log log,
			boolean createDocuments, boolean updateDocuments,
			boolean saveImports,
			Integer startAt, Integer endAt );


	/**
	 * Imports the row at the index (null for the first row).
	 */
	public ImportResult importRow(
			RowDataProvider rowDataProvider,
			ImportConfig config, Log log,
			boolean createDocuments, boolean updateDocuments,
			boolean saveImport,
			Integer rowIndex );

}
