/*
 * Holds the report definition and output format chosen for one document type. The type is fixed at
 * construction, while the definition and format can be swapped through the setters;
 * DefaultReportSelection creates one entry per document type with the minimal report.
 */
package com.cyteto.v20.report.selection.impl;

import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.ReportDefinitionAdapter;
import com.cyteto.v20.report.selection.ReportSelectionEntry;

public class SimpleReportSelectionEntry implements ReportSelectionEntry {

    /**
     * Final, so the setters only ever change the report and the format, never the document type.
     */
    private final String documentType;

    private ReportDefinitionAdapter reportDefinition;

    private OutputFormat outputFormat;


    /**
     * Stores the arguments as given, without null checks.
     */
    public SimpleReportSelectionEntry( String documentType, ReportDefinitionAdapter reportDefinition, OutputFormat outputFormat ) {
        this.documentType = documentType;
        this.reportDefinition = reportDefinition;
        this.outputFormat = outputFormat;
    }


    @Override
    public String getDocumentType() {
        return documentType;
    }


    @Override
    public ReportDefinitionAdapter getReportDefinition() {
        return reportDefinition;
    }


    @Override
    public void setReportDefinition( ReportDefinitionAdapter reportDefinition ) {
        this.reportDefinition = reportDefinition;
    }


    @Override
    public OutputFormat getOutputFormat() {
        return outputFormat;
    }


    @Override
    public void setOutputFormat( OutputFormat outputFormat ) {
        this.outputFormat = outputFormat;
    }

}
