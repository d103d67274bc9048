/*
 * Action that shows the collection of all wiki pages from WikiUtils.getAllPages, or shows the
 * ApplicationException when gathering them fails.
 */
package com.cyteto.v20.gui.wiki;

import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.GeneralAction;

/**
 * Show a list of all wiki pages.
 *
 */
public class ListWikiPages extends GeneralAction {

    @Override
    public void perform( Object source ) {
        try {
            application.show( WikiUtils.getAllPages( application ) );
        } catch ( ApplicationException ex ) {
            application.show( ex );
        }
    }
}
