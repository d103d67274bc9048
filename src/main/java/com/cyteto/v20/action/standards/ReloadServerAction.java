/*
 * Tries to reload the server configuration and tells the user to log in again when it succeeds;
 * when the reload is refused, it shows a confirmation dialog whose answers come back through the
 * ActionListenerHelper bound to this action, where confirming forces the reload and cancelling
 * just closes the dialog.
 */
package com.cyteto.v20.action.standards;

import com.cyteto.v20.action.impl.AbstractAction;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.SimpleInputDialog;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.ActionListenerHelper;
import com.cyteto.v20.util.StringList;

import java.awt.event.ActionEvent;

/**
 * Action to reload the server configuration.
 *
 * If the reload is currently not possible, the user is asked whether
 * to force it.
 */
@Deprecated
public class ReloadServerAction
extends AbstractAction {


    /*
     * All user input will be bound to this listener.
     */
    private ActionListenerHelper actions = new ActionListenerHelper( this );


    /**
     * The ACL key supplies both the component name and the access check.
     */
    public ReloadServerAction() {
        super(
            StandardsAcl.RELOAD_SERVER.getName(),
            "reload",
            new LocalizedString( "Menu", "ReloadServerConfiguration" ),
            StandardsAcl.RELOAD_SERVER
        );
    }


    @Override
    @Deprecated
    public void perform( Application application ) {
        if ( Server.getServer().reload( 10000L ) ) {
            showLogoutMessage( application );
        } else {
            // Joined with the newline separator given to the list, so each empty entry puts a
            // blank line after a caption.
            StringList message = new StringList( "\n" );
            message.add( application.getCaption(
                "System",
                "Reload currently not possible due to a background action running" ) );
            message.add( "" );
            message.add( application.getCaption(
                "System",
                "You can force a reload, but there might occur problems which may lead to server stop." ) );
            message.add( "" );
            message.add( application.getCaption(
                "System",
                "Do you really want to force a reload of server configuration?" ) );
            message.add( "" );

            SimpleInputDialog confirmForceReload = new SimpleInputDialog(
                message.toString(),
                new Document( application ),
                actions,
                "ForceReload",
                "ForceReload" );
            application.show( confirmForceReload );
        }
    }


    private void showLogoutMessage( Application application ) {
        application.showMessage( application.getCaption(
            "Log out and log in again for the changes to take effect." ) );
    }


    public void forceReloadOK( ActionEvent ae, View view ) {
        // Calls reloadImpl rather than reload, so the forced path skips the call whose false
        // result raised this dialog; the dialog view is then closed before the logout message
        // shows.
        Server.getServer().reloadImpl();
        view.getApplication().close( view );
        showLogoutMessage( view.getApplication() );
    }


    public void forceReloadCancel( ActionEvent ae, View view ) {
        // Cancelling only closes the dialog and does not touch the configuration.
        view.getApplication().close( view );
    }


}
