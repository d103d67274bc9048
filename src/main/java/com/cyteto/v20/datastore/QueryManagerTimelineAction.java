/*
 * Timeline action that opens the query manager view: name, caption and view come from
 * QueryManagerView, the icon is fixed as find and the area is reporting and charts. The
 * actionString and ref arguments are not used, so every call gives the same result.
 */
package com.cyteto.v20.datastore;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.area2.Area;
import com.cyteto.v20.area2.Areas;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.gui.access.MenuEntryKey;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.action.ActionString;
import com.cyteto.v20.gui.gui5.timelineaction.TimelineViewAction;
import com.cyteto.v20.gui.gui5.views.Gui5EnabledView;
import com.cyteto.v20.locale.LocalizeableObject;

public class QueryManagerTimelineAction implements TimelineViewAction {

    @Override
    public Gui5Ref getName () {
        return QueryManagerView.REF;
    }


    @Override
    public String getIcon ( ActionString actionString ) {
        return "find";
    }


    @Override
    public LocalizeableObject getCaption (
            Application application, ActionString actionString ) {
        return QueryManagerView.CAPTION;
    }


    @Override
    public Area getArea ( Areas areas, ActionString actionString ) {
        return Areas.getReportingAndChartsArea ();
    }


    @Override
    public boolean getAccess ( Application application, Gui5Ref ref, DocumentLink link ) {
        // Access depends on the ACL entry for the QueryManager menu key, with true passed as the
        // second argument to enabledOrNull.
        return application.getAcl ().enabledOrNull (
                new MenuEntryKey ("QueryManager"), true );
    }

    @Override
    public Gui5EnabledView createView ( Gui5Application gui5Application, Gui5Ref ref ) {
        return QueryManagerView.getInstance(gui5Application);
    }

}
