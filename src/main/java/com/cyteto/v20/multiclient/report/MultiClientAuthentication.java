/*
 * Keeps track, for one application, of which other clients a multi-client report needs and which
 * of them already have an application to run under. getInstance caches one instance in the
 * application's data and, when it first creates it, reads an ACL credential into a static flag.
 * need registers a client id. If the flag is set, it first tries to reuse the current login under
 * that client. Otherwise it marks the client as pending with a null entry. add later replaces that
 * null with a ClientAuthentication and stores the client's application. The unauthenticated-client
 * queries only look at the null entries in clients.
 */
package com.cyteto.v20.multiclient.report;

import com.cyteto.v20.access.User;
import com.cyteto.v20.access.acl.Credential;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.locale.LocalizedString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MultiClientAuthentication {


    public static final String ACTIVATE_FLAG = "bsm.report.multiclient";

    /**
     * Static, so it is shared by all instances in the JVM; each first-time getInstance overwrites
     * it for every application.
     */
    private static boolean skipAuthentication = false;


    /**
     * Returns the instance stored under "MultiClientAuthentication" in the application data.
     * Repeated calls for the same application get the same object, and the ACL flag is read only
     * when a new instance is created.
     */
    public static MultiClientAuthentication getInstance( Application application ) {

        MultiClientAuthentication multiClientAuthentication = (MultiClientAuthentication) application.getData(
                "MultiClientAuthentication");
        if (multiClientAuthentication == null) {

            multiClientAuthentication = new MultiClientAuthentication();

            application.putData( "MultiClientAuthentication", multiClientAuthentication );

            Credential skipClientAuthentication = new Credential( "MultiClientAuthentication",
                    new LocalizedString( "ACL", "MultiClientAuthentication" ) );

            skipAuthentication = application.getAcl().enabled( skipClientAuthentication, false );

        }

        return multiClientAuthentication;

    }


    /**
     * Client id to its authentication; a null value marks a client that still has to log in.
     */
    private Map<String, ClientAuthentication> clients = new HashMap<String, ClientAuthentication>();

    /**
     * Client id to the application used for that client, filled either by need (flag path) or by
     * add.
     */
    private Map<String, Application> applications = new HashMap<String, Application>();


    /**
     * Registers a client the report needs. Calling it twice for the same id is harmless because of
     * the containsKey checks below.
     */
    public void need( Application application, String clientId ) {

        if (skipAuthentication) {

            // authentication done with current user and password, but as
            // user of another client (=another client in the same database as
            // user's home database)

            User clientUser = application.getAccessManager().findUserByLogin(
                    application.getUser().getLogin(), clientId, false );

            // A user found under the other client gets an application right away and is never
            // entered in clients, so it never shows up as unauthenticated.
            if (clientUser != null) {

                applications.put( clientId, new UserApplication( clientUser ) );

            }
            else {

                // The containsKey check keeps an already added ClientAuthentication from being
                // reset to null.
                if (!clients.containsKey( clientId )) {

                    clients.put( clientId, null );

                }

            }

        }
        else {

            if (!clients.containsKey( clientId )) {

                clients.put( clientId, null );

            }

        }

    }


    public boolean allAuthenticated() {

        return getUnauthenticatedClients().size() == 0;

    }


    public MultiClientLoginView createLoginView( Application application ) {

        return new MultiClientLoginView( application, this );

    }


    /**
     * Collects the ids whose value is still null; an empty list makes allAuthenticated return
     * true.
     */
    public List<String> getUnauthenticatedClients() {

        List<String> unauthenticatedClients = new ArrayList<String>();

        for (String clientId : clients.keySet()) {
            ClientAuthentication clientAuthentication = clients.get( clientId );
            if (clientAuthentication == null) {
                unauthenticatedClients.add( clientId );
            }
        }

        return unauthenticatedClients;

    }


    /**
     * Drops the pending clients, so the report runs only with clients that are already
     * authenticated.
     */
    public void removeUnauthenticatedClients() {

        List<String> unauthenticatedClients = getUnauthenticatedClients();

        for (String clientId : unauthenticatedClients) {
            clients.remove( clientId );
        }

    }


    /**
     * Both maps are keyed by the authentication's own client id, so this replaces the null marker
     * that need put there.
     */
    public void add( ClientAuthentication clientAuthentication, Application clientApplication ) {

        clients.put( clientAuthentication.getClientId(), clientAuthentication );

        applications.put( clientAuthentication.getClientId(), clientApplication );

    }


    /**
     * Null for an id that was registered by need but never passed to add and never resolved
     * through the ACL flag.
     */
    public Application getApplication( String clientId ) {

        return applications.get( clientId );

    }

}
