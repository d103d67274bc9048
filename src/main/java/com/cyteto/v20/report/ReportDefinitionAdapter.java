package com.cyteto.v20.report;

/**
 * Names the report definition an entry of a report selection uses: a stored report by its name,
 * or one of the default reports.
 */
public interface ReportDefinitionAdapter {

    boolean isDefaultReport();

    /**
     * The default report, or null for a stored report.
     */
    DefaultReport getDefaultReportType();

    /**
     * The name of the stored report (for a default report, its name as given).
     */
    String getName();

}
