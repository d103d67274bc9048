/*
 * Handles view actions of the personal-settings screen: opening the timed action used by the watch
 * checker and applying a chosen interface theme. showTimedAction checks menu rights first, then
 * asks WatchUtils for the timed-action document and shows it only with enough access.
 */
package com.cyteto.v20.userpref.listener;

import com.cyteto.v20.action.listener.DefaultViewActionListener;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.access.MenuAccessManager;
import com.cyteto.v20.gui.gui5.Gui5Servlet;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.watch.WatchUtils;

import java.awt.event.ActionEvent;

public class FrontendListener_PersonalSettings extends DefaultViewActionListener {

    private static final long serialVersionUID = 1L;

    public void showTimedAction( ActionEvent event, View view ) throws Exception {

        Application app = view.getApplication();

        MenuAccessManager mam = app.getMenuAccessManager();

        // Access must be at least 1 on all three menu entries; failing any one shows a no-access
        // message and returns before the timed action is created.
        if (mam.getAccess( "menu.Administration" ) < 1
                || mam.getAccess( "menu.ApplicationConfig" ) < 1
                || mam.getAccess( "menu.TimedActions" ) < 1) {

            app.showMessage( Phrase.noAccessTo( Loc.name( "Menu" ).append(
                Loc.menu( "Administration" ) ) ) );
            return;

        }

        Document document = WatchUtils.ensureTimedActionExists( app );

        // Opening needs access level 2 or more; a null document or lower access ends in a
        // no-access message naming WatchChecker.
        if (document != null && document.getAccess() >= 2) {

            app.show( document );

        } else {
            app.showMessage( Phrase.noAccessTo( Loc.name( "TimedAction" ) ).append( "WatchChecker" ) );
        }

    }

    /**
     * Sets a new theme for the interface.
     */
    public void onConfirm_Gui5Theme( ActionEvent event, View view ) {
        Gui5Servlet.changeTheme( view.getApplication(), view.getDocument().stringValue( "Gui5Theme" ) );
    }
}
