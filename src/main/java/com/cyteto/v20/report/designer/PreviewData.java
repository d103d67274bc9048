package com.cyteto.v20.report.designer;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.base.DocumentList;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.ReportDefinition;

/**
 * Sealed data to be used transparently by preview algorithm
 * of report designer.
 */
public interface PreviewData {

	String getDatastoreName();

	String getDocumentType();

	/**
	 * Supplies the rows handed to the report manager when a report is built.
	 */
	DocumentList createData();

	/**
	 * If this returns true, the preview document will be created but
	 * no report.
	 * createView will be called.
	 */
	boolean createsView();

	/**
	 * Called by Migration.preview in place of building a report, and only when createsView returns
	 * true.
	 */
	void createView( OutputFormat previewFormat,
                   View reportDesigner,
                   ReportDefinition reportDefinition,
                   Document reportDefinitionDocument );

}
