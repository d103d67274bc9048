package com.cyteto.v20.report.definition;

import com.cyteto.v20.report.DefaultReport;
import com.cyteto.v20.report.ReportDefinitionAdapter;

/**
 * A report definition named by a stored report's name or by a default report.
 */
public class SimpleReportDefinitionAdapter implements ReportDefinitionAdapter {

    private final String name;

    private final DefaultReport defaultReport;


    public SimpleReportDefinitionAdapter( DefaultReport defaultReport ) {
        this.defaultReport = defaultReport;
        this.name = defaultReport.getCaption( null, true );
    }


    /**
     * A name that is the untranslated caption of a default report (as report selections store
     * it) stands for that default report.
     */
    public SimpleReportDefinitionAdapter( String name ) {
        this.name = name;
        this.defaultReport = DefaultReport.getTypeForName( null, name );
    }


    @Override
    public boolean isDefaultReport() {
        return defaultReport != null;
    }


    @Override
    public DefaultReport getDefaultReportType() {
        return defaultReport;
    }


    @Override
    public String getName() {
        return name;
    }

}
