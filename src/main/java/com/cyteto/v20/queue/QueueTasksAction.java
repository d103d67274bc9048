/*
 * Describes the task queue entry to the timeline: a fixed ref, the background tasks icon and a
 * caption, the admin area whatever areas are given, an access check on the session user, and a
 * view from getInstance that is tagged with REF and filled before it is returned.
 */
package com.cyteto.v20.queue;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.area2.Area;
import com.cyteto.v20.area2.Areas;
import com.cyteto.v20.background.BackgroundTasksView;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.action.ActionString;
import com.cyteto.v20.gui.gui5.timelineaction.TimelineViewAction;
import com.cyteto.v20.gui.gui5.views.Gui5EnabledView;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;

/**
 * Timeline action of the task queue: the background tasks view, opened by administrators in the
 * admin area to watch and discard the tasks of all users.
 */
public class QueueTasksAction implements TimelineViewAction {

    /**
     * QueueUtils.updateContextView matches views against this ref to find this view and refresh
     * it.
     */
    public static final Gui5Ref REF = new Gui5Ref( "QueueTasks" );

    @Override
    public Gui5Ref getName() {
        return REF;
    }

    @Override
    public String getIcon(ActionString actionString) {
        return BackgroundTasksView.ICON;
    }

    @Override
    public LocalizeableObject getCaption( Application application, ActionString actionString ) {
        return Loc.name( 2, "Task" );
    }

    @Override
    public Area getArea( Areas areas, ActionString actionString ) {
        return Areas.getAdminArea();
    }

    @Override
    public boolean getAccess( Application application, Gui5Ref name, DocumentLink documentLink ) {
        // Without a user there is no access; otherwise the user's administrative access decides.
        return application.getUser() != null && application.getUser().getAdministrativeAccess();
    }

    @Override
    public Gui5EnabledView createView( Gui5Application application, Gui5Ref name ) {

        BackgroundTasksView view
        = BackgroundTasksView.getInstance( application );
        // Without the ref QueueUtils.updateContextView would not recognise the view; update fills
        // it before it is first shown.
        view.setRef( REF );
        view.update();
        return view;

    }

}
