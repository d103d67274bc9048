package com.cyteto.v20.report.selection;

import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.ReportDefinitionAdapter;

/**
 * The report of a report selection for the documents of one type: which report definition and
 * which output format.
 */
public interface ReportSelectionEntry {

    String getDocumentType();

    ReportDefinitionAdapter getReportDefinition();

    void setReportDefinition( ReportDefinitionAdapter reportDefinition );

    OutputFormat getOutputFormat();

    void setOutputFormat( OutputFormat outputFormat );

}
