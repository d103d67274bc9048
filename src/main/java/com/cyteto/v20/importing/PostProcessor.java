package com.cyteto.v20.importing;

import java.util.List;

/**
 * Works on the results of an import made in the ImportView, after all rows are imported.
 */
public interface PostProcessor {


	/**
	 * @param saved whether the documents were saved by the import
	 */
	public void process( boolean saved, List<ImportResult> results );

}
