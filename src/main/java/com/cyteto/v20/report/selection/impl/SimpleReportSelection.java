package com.cyteto.v20.report.selection.impl;

import com.cyteto.v20.report.selection.ReportSelection;

/**
 * A report selection as stored in the Reports datastore, filled entry by entry.
 */
public class SimpleReportSelection extends ReportSelection {

    public SimpleReportSelection( String name ) {
        super( name );
    }

}
