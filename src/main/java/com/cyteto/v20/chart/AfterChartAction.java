/*
 * Opens a chart document and then brings its newest chart result forward. The constructor passes
 * the document's string form and display name to the Action superclass. perform shows the chart,
 * queries ChartResult documents whose Chart field is this document sorted on Id, and shows the
 * first one if any exist. An ApplicationException from these steps is shown to the user instead of
 * being thrown.
 */
package com.cyteto.v20.chart;

import com.cyteto.v20.application.Action;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.LocalizedString;

/**
 * Shows a chart document and its most recent chart result.
 */
public class AfterChartAction extends Action {

    private Document chartDocument;

    public AfterChartAction (Document chartDocument) {
        super (chartDocument.toString (),
               new LocalizedString( null, chartDocument.getDisplayName () ),
               null, true, true, null, null, null, null, null, null, (byte)5 );
        this.chartDocument = chartDocument;
    }

    public void perform (Application application) throws Exception {
        perform (application, null);
    }

    public void perform (Application application, Object context) throws Exception {

        try {

            // Start chart document:
            application.show (chartDocument);

            // Try to set the chart results into foreground:
            Query query = Query.create (false, "ChartResult");
            query.add ("Chart", "=", new Value (chartDocument));
            query.sort ("Id", false);
            CollectionDocument results = application.perform (query);
            // With no stored result, only the chart itself stays shown.
            if (!results.isEmpty ()) {
                application.show (results.getDocument (0));
            }

        } catch (ApplicationException ex) {
            // Only ApplicationException is caught here, so any other exception still leaves
            // perform.
            application.show(ex);
        }

    }

}
