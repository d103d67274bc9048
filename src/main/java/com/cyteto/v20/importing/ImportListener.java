package com.cyteto.v20.importing;

/**
 * Listener of an {@link ImportConfig}, called for each imported row before its document is
 * saved.
 */
public interface ImportListener {


	/**
	 * Called with the row and the result holding the document with the imported values. The
	 * listener may change the document, or clear the imported flag of the result to skip it.
	 * @return true if the document needs saving even though no imported value changed it.
	 */
	public boolean beforeSave( RowData rowData, ImportResult importResult );

}
