/*
 * A ReportDefinition subclass, marked deprecated, that adds no fields or behaviour: each of its
 * four constructors passes its arguments unchanged to the superclass constructor with the same
 * parameters.
 */
package com.cyteto.v20.report.definition;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.report.DefaultReport;
import com.cyteto.v20.report.ReportDefinition;

@Deprecated
public class BasicReportDefinition extends ReportDefinition {

    private static final long serialVersionUID = 1;


    public BasicReportDefinition(Application application,
                                 String id,
                                 DocumentTemplate documentTemplate,
                                 DefaultReport defaultReport) {
        super( application, id, documentTemplate, defaultReport );
    }


    public BasicReportDefinition(
        Application application,
        ReportDefinition defn ) {

        super( application, defn );

    }


    /**
     * Builds the definition from a report document through the superclass.
     */
    public BasicReportDefinition( Document reportDocument ) {
        super( reportDocument );
    }


    /**
     * Takes the id before the application, the reverse of the order used by the four-argument
     * constructor.
     */
    public BasicReportDefinition(
        String id, Application application ) {
        super( id, application );
    }

}
