/*
 * Action handlers for the user record view; each reads the user document shown in the view and
 * acts on it. They open the user's preferences and groups, and force a portal template onto the
 * user after a confirmation. They also shred the user's stored password history and reset the
 * user's TOTP second-factor setup. Each handler works on its own, and none relies on another
 * having run.
 */
package com.cyteto.v20.access.gui;

import com.cyteto.v20.BSM;
import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.BsmAccessLogic;
import com.cyteto.v20.access.Group;
import com.cyteto.v20.access.User;
import com.cyteto.v20.action.listener.DefaultViewActionListener;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryManager;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.gui5.TopBarBookmarks;
import com.cyteto.v20.gui.portal2.PortalUtils;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.NumberUtils;

import java.awt.event.ActionEvent;

public class FrontendListener_User extends DefaultViewActionListener {

    private static final long serialVersionUID = 1L;

    public void showUserPrefs ( ActionEvent actionEvent, View view ) throws Exception {
        Application application = view.getApplication ();
        Document userDocument = view.getDocument ();
        // The numeric Id field is what ties the user to its preference documents and groups.
        int userId = userDocument.intValue ( "Id" );

        // NumberUtils formats the id, which is placed into the query text to select UserPref
        // documents with that UserId.
        application.show (
            QueryManager.perform ( application, "UserPref.UserPref : ( UserId = " + NumberUtils.formatInt ( userId ) + " )", false ) );
    }

    public void showGroups ( ActionEvent actionEvent, View view ) throws Exception {
        Application application = view.getApplication ();
        CollectionDocument groupDocuments = new CollectionDocument ( application );

        Document userDocument = view.getDocument ();
        // Each group becomes a link to a Group document in the Rights datastore, keyed by its
        // integer id, and all of them are shown as one list.
        for ( Group group : BsmAccessLogic.getGroupsOfUser ( application.getClientId (), userDocument.intValue ( "Id" ), true ) ) {
            groupDocuments.addDocumentLink (
                new DocumentLink ( "Rights", "Group", new Value ( group.getId ().intValue () ) ) );
        }

        application.show ( groupDocuments );
    }


    public void forcePortalTemplate ( ActionEvent actionEvent, View view ) throws Exception {
        Application application = view.getApplication ();
        // Runs only in the gui5 front end; elsewhere the handler does nothing.
        if ( application.gui5 () ) {
            String portalTemplate = view.getDocument ().stringValue ( "PortalTemplate" );
            if ( portalTemplate == null ) {
                application.bubble ( Phrase.notDefined ( Loc.name ( "Portal-Template" ) ) );
            } else {
                // The work happens in the answer callback once the question is answered; a NO
                // answer leaves everything unchanged.
                BSM.answer ( application, Loc.name ( "ForcePortalTemplate" ).append ( "", "?" ), answer -> {
                    if ( answer == BSM.Answer.YES ) {
                        Document userDocument = view.getDocument ();
                        AccessManager manager = AccessManager.getInstance ();
                        // The template is installed in a session that acts as the edited user, not
                        // as the user running the action.
                        User user = manager.getUserById ( application.getClientId (), Integer.valueOf ( userDocument.intValue ( "Id" ) ) );
                        Application userApplication = new UserApplication ( user );

                        PortalUtils.installTemplate ( portalTemplate, userApplication );

                        // The top bar is refreshed only when the edited user is the one logged in,
                        // and the bubble appears only if the refresh reports success.
                        if ( user.equals ( application.getUser () ) ) {
                            if ( TopBarBookmarks.refreshTopBar ( application ) ) {
                                application.bubble ( Phrase.wasLoaded ( 2, Loc.plural ( "Portal" ) ) );
                            }
                        }
                    }
                } , BSM.Answer.YES, BSM.Answer.NO );
            }

        }

    }


    
    public void clearPasswordHistory ( ActionEvent event, View view ) {

        Application application = view.getApplication ();
        
        Document user = view.getDocument ();

        // Selects every Password document in the Rights datastore whose User field links to this
        // user.
        Query query = Query.create ( false, "Password" );
        query.setDatastore ( "Rights" );
        query.add ( "User", "=", new Value ( user.createDocumentLink () ) );
        CollectionDocument passwords = query.perform ( application );

        for ( Document password : passwords ) {
            try {
                // A failure is logged and the loop moves on, so one entry that cannot be removed
                // does not stop the others from being removed.
                BSM.shredder ( password );
            }
            catch ( DataNotFoundException | ApplicationException ex ) {
                application.log ( ex, "Could not remove password from history (User: " + user + ")." );
            }
            
        }
        
    }
    
    
    
    public void resetTotpMfa ( ActionEvent event, View view ) throws Exception {

        Document user = view.getDocument ();
        // A user without a stored secret is left untouched and gets no message.
        if ( user.hasValue ( "TotpSecret" ) ) {
            
            // type 0: null value
            user.setValue ( "TotpSecret", new Value ( ( byte ) 0 ) );
            // Resets the counter to zero and stamps the last MFA login with the current time.
            user.setValue ( "TotpNoMfaLogins", 0 );
            user.setValue ( "TotpLastMfaLogin", new DateTime () );
        
            
            // If saving fails, the document's validation log, when there is one, is shown instead
            // of the info message.
            if ( user.save ( true, false ) ) {
                view.showInfo ( Loc.local ( "TOTP", "TOTP configuration has been reset" ) );
            }
            else {
                if ( user.getValidity () != null ) {
                    view.showLog ( user.getValidity ().createLog ( user ) );
                }
            }
            
        }
            
        
        
        
    }
    
    
    
    
}
