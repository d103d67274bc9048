/*
 * Registers the flyer search view as a timeline action in the admin area. It reuses
 * FlyerSearchView's REF, ICON and CAPTION, creates a new view for each request, and decides access
 * from the ACL.
 */
package com.cyteto.v20.flyer;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.area2.Area;
import com.cyteto.v20.area2.Areas;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.gui.ViewKey;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.action.ActionString;
import com.cyteto.v20.gui.gui5.timelineaction.TimelineViewAction;
import com.cyteto.v20.gui.gui5.views.Gui5EnabledView;
import com.cyteto.v20.locale.LocalizeableObject;

public class FlyerSearchViewAction implements TimelineViewAction {

    @Override
    public Gui5Ref getName() {
        return FlyerSearchView.REF;
    }

    @Override
    public String getIcon(ActionString actionString) {
        return FlyerSearchView.ICON;
    }

    @Override
    public LocalizeableObject getCaption(Application application, ActionString actionString) {
        return FlyerSearchView.CAPTION;
    }

    @Override
    public Area getArea(Areas areas, ActionString actionString) {
        return Areas.getAdminArea();
    }

    @Override
    public Gui5EnabledView createView(Gui5Application application, Gui5Ref ref) {
        return new FlyerSearchView(application);
    }

    @Override
    public boolean getAccess(Application application, Gui5Ref ref, DocumentLink selection) {
        // Access is looked up under the same FlyerSearch key that the view uses as its name.
        return application.getAcl().enabledOrNull(
                new ViewKey("FlyerSearch"), true);
    }

}
