/*
 * Plugs the background-task screen into the timeline actions. The name, icon and caption come from
 * BackgroundTasksView constants. createView fetches the view already attached to the application
 * instead of constructing a new one.
 */
package com.cyteto.v20.background;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.area2.Area;
import com.cyteto.v20.area2.Areas;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.action.ActionString;
import com.cyteto.v20.gui.gui5.timelineaction.TimelineViewAction;
import com.cyteto.v20.gui.gui5.views.Gui5EnabledView;
import com.cyteto.v20.locale.LocalizeableObject;

public class BackgroundTasksAction implements TimelineViewAction {

    @Override
    public Gui5Ref getName() {
        return BackgroundTasksView.REF;
    }

    @Override
    public String getIcon(ActionString actionString) {
        return BackgroundTasksView.ICON;
    }

    @Override
    public LocalizeableObject getCaption( Application application, ActionString actionString ) {
        return BackgroundTasksView.CAPTION;
    }

    @Override
    public Area getArea( Areas areas, ActionString actionString ) {
        // No area is tied to this action, so null is returned for every input.
        return null;
    }

    @Override
    public boolean getAccess( Application application, Gui5Ref name, DocumentLink documentLink ) {
        // Access is granted for every application and link; the administrator check lives in the
        // view's discardAllUsersResults.
        return true;
    }

    @Override
    public Gui5EnabledView createView( Gui5Application application, Gui5Ref name ) {

        BackgroundTasksView view
        = BackgroundTasksView.getInstance( application );
        // Refreshing before returning makes the view show the current queue and task-manager state
        // each time it is opened.
        view.update();
        return view;

    }

}
