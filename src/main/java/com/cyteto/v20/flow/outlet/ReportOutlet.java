/*
 * Outlet that collects pushed flow items as documents and turns each collected batch into one
 * report on flush. The report goes through the ReportManager in the configured output format and
 * target directory. Without a given report definition, a standard report is derived from the first
 * document collected and kept for every later flush.
 */
package com.cyteto.v20.flow.outlet;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.base.DocumentList;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;
import com.cyteto.v20.document.util.ItemUtils;
import com.cyteto.v20.flow.FlowContext;
import com.cyteto.v20.flow.FlowItem;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.report.ReportManager;
import com.cyteto.v20.report.definition.StandardReport;
import com.cyteto.v20.report.impl.ApplicationBasedReportExecutionContext;

public class ReportOutlet extends AbstractOutlet {

    private ReportDefinition reportDefinition;
    private ReportManager reportManager;
    private OutputFormat outputFormat;
    /**
     * Holds the documents pushed since the last flush; it is cleared only after a report has been
     * run on them.
     */
    private DocumentList reportData = new DocumentList();
    private Application application;
    private String targetDir;


    public ReportOutlet( Application application, ReportManager reportManager, OutputFormat outputFormat, String targetDir ) {
        this.application = application;
        this.reportManager = reportManager;
        this.outputFormat = outputFormat;
        this.targetDir = targetDir;
    }


    public ReportOutlet( Application application, ReportManager reportManager, ReportDefinition reportDefinition, OutputFormat outputFormat, String targetDir ) {
        this.application = application;
        this.reportManager = reportManager;
        this.reportDefinition = reportDefinition;
        this.outputFormat = outputFormat;
        this.targetDir = targetDir;
    }


    @Override
    public void push( FlowItem item, FlowContext context ) {
        // Conversion happens at push time; no report work is done until flush.
        reportData.add( ItemUtils.toDocument( application, item ) );
    }


    @Override
    public void flush( FlowContext context ) {

        // An empty batch produces no report, and no definition is derived from it.
        if (reportData.size()>0) {

            ReportDefinition definition = getReportDefinition();
            reportManager.perform(
                    reportData, definition,
                    outputFormat,
                    getReportDefinition().getDocumentType(),
                    targetDir,
                    null,
                    new ApplicationBasedReportExecutionContext( application, definition )
            );

            // Clearing starts a new batch, so each document goes into one report only.
            reportData.clear();
        }
    }


    /**
     * Returns the configured report definition or derives a standard report
     * from the first collected document.
     */
    private ReportDefinition getReportDefinition() {

        // Runs only while no definition is set, so the derivation happens once and the derived
        // report then serves all later batches, even ones with differently shaped documents.
        if (reportDefinition==null) {
            try {
                Document sample = reportData.get( 0 ).getDocument( application );
                DocumentTemplate template = sample.getTemplate();
                // A sample with no template gets one built from the document itself.
                if (template==null) {
                    template = new DocumentBasedTemplate( sample, null, false );
                }
                reportDefinition = new StandardReport( application, sample.getType(), template );
            }
            catch ( DataNotFoundException ex ) {
                // If the sample document cannot be loaded, the error goes to the application log
                // and the definition stays null.
                application.log( ex );
            }
        }

        return reportDefinition;
    }

}
