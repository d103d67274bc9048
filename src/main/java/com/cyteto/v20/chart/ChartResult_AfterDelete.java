package com.cyteto.v20.chart;

import com.cyteto.v20.document.DocumentAction;

/**
 * Removes the files of a chart result after its document was deleted.
 */
public class ChartResult_AfterDelete extends DocumentAction {

    public void perform () {
        // Loading recovers FileDirectory from the deleted document, so its files can be removed.
        ChartResult.load (document).removeFiles ();
    }

}
