/*
 * Shows a dialog asking for the credentials of each client that is still unauthenticated in a
 * MultiClientAuthentication. createData builds one login field and one password field per such
 * client, and LoginListener checks them against the users and passwords of that client when the
 * dialog is confirmed. Each client that passes is added to the shared MultiClientAuthentication.
 * Once none is left, the callback set by setCallback runs, or the dialog closes if no callback is
 * set. Cancelling drops the remaining clients.
 */
package com.cyteto.v20.multiclient.report;

import com.cyteto.v20.access.User;
import com.cyteto.v20.access.password.PasswordManager;
import com.cyteto.v20.action.Callback;
import com.cyteto.v20.action.listener.DefaultViewActionListener;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.SimpleInputDialog;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.locale.LocalizedString;

import java.awt.event.ActionEvent;

/**
 * Asks for login and password of each client that a multi-client result needs and that is not
 * authenticated yet. Each correct login is added to the {@link MultiClientAuthentication}; when
 * all clients are authenticated the callback runs.
 */
public class MultiClientLoginView extends SimpleInputDialog {

    private static final long serialVersionUID = 1L;


    /**
     * LoginListener reads this from the view; when it is null, the dialog simply closes once all
     * logins have succeeded.
     */
    private Callback callback;


    public MultiClientLoginView( Application application, MultiClientAuthentication multiClientAuthentication ) {
        super(
            new LocalizedString( "MultiClient", "Please log in to the following clients" ).toString( application ),
            createData( application, multiClientAuthentication ),
            new LoginListener( multiClientAuthentication ),
            (String) null,
            "MultiClientLogin" );
    }


    private static Document createData( Application application, MultiClientAuthentication multiClientAuthentication ) {
        Document data = new Document( application );
        // Field names carry the client id, e.g. client "7" gives Login_7 and Password_7; the login
        // is prefilled with the current user's login and the password is left empty.
        for ( String clientId : multiClientAuthentication.getUnauthenticatedClients() ) {
            data.addValue( "Login_" + clientId, new Value( application.getUser().getLogin() ), false );
            data.addValue( "Password_" + clientId, new Value( "" ), false );
        }
        return data;
    }


    public void setCallback( Callback callback ) {
        this.callback = callback;
    }


    /**
     * Checks the entered logins; the dialog stays open until every client is authenticated.
     */
    static class LoginListener extends DefaultViewActionListener {

        private static final long serialVersionUID = 1L;

        private final MultiClientAuthentication multiClientAuthentication;


        LoginListener( MultiClientAuthentication multiClientAuthentication ) {
            this.multiClientAuthentication = multiClientAuthentication;
        }


        public void multiClientLoginOK( ActionEvent actionEvent, View view ) {
            Application application = view.getApplication();
            Document data = view.getDocument();
            PasswordManager passwordManager = application.getComponentOfType( PasswordManager.class );

            for ( String clientId : multiClientAuthentication.getUnauthenticatedClients() ) {
                String login = data.stringValue( "Login_" + clientId );
                String password = data.stringValue( "Password_" + clientId );
                // The user is looked up by login within that client; a missing login yields no
                // user and counts as a failed login.
                User user = login == null ? null
                    : application.getAccessManager().findUserByLogin( login, clientId, false );
                if ( user != null && passwordManager.passwordOK( user, password == null ? "" : password ) ) {
                    // Each success is stored with a UserApplication for the user found in that
                    // client.
                    multiClientAuthentication.add( new ClientAuthentication( clientId, user ), new UserApplication( user ) );
                }
                else {
                    // A failure only shows an error; the client stays unauthenticated, so the
                    // dialog remains open for another try.
                    view.showError( new LocalizedString( "MultiClient", "Login to client '$0' failed", clientId ) );
                }
            }

            if ( multiClientAuthentication.allAuthenticated() ) {
                // When a callback is set, this method does not close the dialog.
                Callback callback = ( (MultiClientLoginView) view ).callback;
                if ( callback != null )
                    callback.callback();
                else
                    view.close();
            }
        }


        public void multiClientLoginCancel( ActionEvent actionEvent, View view ) {
            // Clients without a login are dropped instead of being asked again, and the dialog
            // closes without running the callback.
            multiClientAuthentication.removeUnauthenticatedClients();
            view.close();
        }

    }

}
