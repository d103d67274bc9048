package com.cyteto.v20.background;

import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.gui5.Gui5Application;

import java.util.ArrayList;

/**
 * Helpers for the background tasks of a session.
 */
public class BackgroundUtils {

    /**
     * Refreshes the open background tasks view of the session, and redisplays it when a task of
     * the session has finished since it was last shown.
     */
    public static void updateContextView( Gui5Application application ) {
        for ( View view : new ArrayList<View>( application.getViews() ) ) {
            if ( view instanceof BackgroundTasksView ) {
                if ( ( (BackgroundTasksView) view ).update() ) {
                    view.redisplay();
                }
            }
        }
    }

}
