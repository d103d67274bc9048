/*
 * A SimpleModule for the dashboard, built from a document-based dashboard config and exposing the
 * module name "Dashboard".
 */
package com.cyteto.v20.report;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.impl.SimpleModule;

public class DashboardModule extends SimpleModule {

    private static final long serialVersionUID = 1L;


    public static final String MODULE_NAME = "Dashboard";


    public DashboardModule( Application application, DocumentBasedDashboardConfig config ) {

        super( application, config );

    }


}
