package com.cyteto.v20.report.definition;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.locale.AppFreeTranslator;
import com.cyteto.v20.report.DefaultReport;
import com.cyteto.v20.report.ReportDefinition;

/**
 * A report definition made from a document template alone, without a stored definition: the full
 * report shows all fields, the minimal report the descriptive and key fields.
 */
public class StandardReport extends ReportDefinition {

    private static final long serialVersionUID = 1L;


    public StandardReport( Application application, String name, DocumentTemplate template, DefaultReport defaultReport ) {
        super( application, name, template, defaultReport );
    }


    /**
     * The minimal report of the template.
     */
    public StandardReport( Application application, String name, DocumentTemplate template ) {
        this( application, name, template, DefaultReport.MINIMAL );
    }


    /**
     * Without an application, e.g. for reports made in the background.
     */
    public StandardReport( String name, DocumentTemplate template, DefaultReport defaultReport, AppFreeTranslator translator,
            String clientId, double maxAgeOfFigures ) {
        super( name, template, defaultReport, translator, clientId, maxAgeOfFigures );
    }

}
