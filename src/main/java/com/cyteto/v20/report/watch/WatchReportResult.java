/*
 * Report result that pairs the preview view with the list of watch results it was built from.
 */
package com.cyteto.v20.report.watch;

import com.cyteto.v20.gui.View;
import com.cyteto.v20.report.selection.ReportResult;
import com.cyteto.v20.watch.WatchResult;

import java.util.List;

public class WatchReportResult
        extends ReportResult {

    private List<WatchResult> watchResults;

    public WatchReportResult( View resultView, List<WatchResult> watchResults ) {

        super( resultView );
        // Keeps the list reference itself, the same one WatchReport filled.
        this.watchResults = watchResults;

    }

    public List<WatchResult> getWatchResults() {
        return watchResults;
    }

}
