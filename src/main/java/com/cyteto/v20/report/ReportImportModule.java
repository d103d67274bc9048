/*
 * Report import module that hands the application and its DocumentBasedReportImportConfig straight
 * to SimpleModule and adds no behaviour of its own.
 */
package com.cyteto.v20.report;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.impl.SimpleModule;

public class ReportImportModule extends SimpleModule {

    private static final long serialVersionUID = 1L;

    public ReportImportModule(
            final Application application,
            final DocumentBasedReportImportConfig config ) {

        super( application, config );

    }

}
