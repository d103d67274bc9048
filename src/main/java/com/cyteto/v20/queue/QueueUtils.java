package com.cyteto.v20.queue;

import com.cyteto.v20.background.BackgroundTasksView;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.gui5.Gui5Application;

import java.util.ArrayList;

/**
 * Helpers for the view of the task queue (the tasks of the task manager).
 */
public class QueueUtils {

    /**
     * Refreshes the open task queue view of the session (opened by {@link QueueTasksAction}) and
     * redisplays it.
     */
    public static void updateContextView( Gui5Application application ) {
        for ( View view : new ArrayList<View>( application.getViews() ) ) {
            if ( view instanceof BackgroundTasksView && QueueTasksAction.REF.equals( view.getRef() ) ) {
                ( (BackgroundTasksView) view ).update();
                view.redisplay();
            }
        }
    }

}
