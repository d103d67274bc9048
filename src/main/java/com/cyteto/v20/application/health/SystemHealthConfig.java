/*
 * Server component that holds the system health notification settings loaded from the
 * "Config/SystemHealth/Default" document. reload resets every setting to its default, reads the
 * scalar fields, and then builds two lists without duplicates: users to notify and e-mail
 * addresses. Users come from the Admin group when the AdminGroup flag is set and from the explicit
 * Users links; addresses come from those users and from the explicit EMails entries.
 * setLastMailNotification writes the last mail time back to the same document, so it persists
 * across reloads.
 */
package com.cyteto.v20.application.health;

import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.Group;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.application.impl.AbstractReloadHook;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.DateTime;

import java.util.ArrayList;
import java.util.List;

public class SystemHealthConfig extends AbstractReloadHook implements ServerComponent {

    public final static DocumentLink CONFIG_LINK = new DocumentLink( "Config", "SystemHealth", new Value( "Default" ) );

    /**
     * Document loaded by the last reload; stays null until a load succeeds, and then
     * setLastMailNotification only updates memory.
     */
    private Document config;

    /**
     * "Never" is the value restored at the start of each reload and kept when loading fails early.
     */
    private String loginNotification = "Never";
    private String mailNotification = "Never";
    private String mailTimedActionRecipient = null;
    private Integer inboxFolderLimit = null;
    private Integer failedFolderLimit = null;
    private DateTime lastMailNotification;
    /**
     * The same list objects are cleared and refilled on each reload, so lists handed out by
     * getUsers and getEmails change with them.
     */
    private List<User> users = new ArrayList<>();
    private List<String> emails = new ArrayList<>();


    public SystemHealthConfig() {
        super( SystemHealthConfig.class.getSimpleName(), false );
    }


    public static SystemHealthConfig getInstance() {
        return Server.getServer().getComponentOfType( SystemHealthConfig.class );
    }


    public String getLoginNotification() {
        return loginNotification;
    }


    public String getMailNotification() {
        return mailNotification;
    }


    public DateTime getLastMailNotification() {
        return lastMailNotification;
    }


    public void setLastMailNotification( DateTime lastMailNotification ) {
        this.lastMailNotification = lastMailNotification;
        // Saves only when the document reports a change. Errors while saving are swallowed, and
        // the in-memory time is kept even if it was never persisted.
        if ( config != null ) {
            try {
                config.setValue( "LastMail", lastMailNotification );
                if ( config.needSave() ) {
                    config.saveQuietly( false );
                }
            } catch ( Exception ignored ) {
            }
        }
    }


    public boolean notifyUser( User user ) {
        // Membership uses User.equals against the users collected by the last reload.
        return users.contains( user );
    }


    public List<User> getUsers() {
        return users;
    }


    public List<String> getEmails() {
        return emails;
    }


    @Override
    public void reload() {

        // Resetting first means a failed load leaves defaults and empty lists rather than values
        // from the previous configuration.
        this.loginNotification = "Never";
        this.mailNotification = "Never";
        this.users.clear();
        this.emails.clear();

        Application application = Server.getServer();

        try {

            AccessManager accessManager = application.getAccessManager();
            String clientId = application.getClientId();

            config = application.load( CONFIG_LINK );
            loginNotification = config.stringValue( "LoginNotification" );
            mailNotification = config.stringValue( "MailNotification" );
            lastMailNotification = config.dateTimeValue( "LastMail" );
            mailTimedActionRecipient = config.stringValue( "MailTimedActionRecipient" );
            inboxFolderLimit = config.intValue( "InboxFolderLimit" );
            // Any exception from here on stops the reload at that point. Settings and list entries
            // collected before it remain.
            failedFolderLimit = config.intValue( "FailedFolderLimit" );

            // Add all users in the group "Admin"
            if ( config.booleanValue( "AdminGroup" ) ) {
                Group adminGroup = accessManager.getGroupByName( clientId, "Admin" );
                if ( adminGroup != null ) {
                    for ( Integer id : adminGroup.getUsers() ) {
                        User user = accessManager.getUserById( clientId, id );
                        if ( user != null ) {
                            // Users and addresses are deduplicated but kept in insertion order:
                            // Admin group members first, then explicit users, then explicit
                            // addresses.
                            if ( !users.contains( user ) ) {
                                users.add( user );
                            }
                            String email = user.getEmail();
                            if ( email != null && !email.isEmpty() && !emails.contains( email ) ) {
                                emails.add( email );
                            }
                        }
                    }
                }
            }

            // Add all users explicitly listed
            for ( Value value : config.collectionValue( "Users" ) ) {
                // Each Users entry is a document link whose first key part must be a numeric user
                // id. A non-numeric key throws, ends the whole reload and skips the EMails list.
                String key = value.documentLinkValue().getKey( 0 );
                Integer id = Integer.parseInt( key );
                User user = accessManager.getUserById( clientId, id );
                if ( user != null ) {
                    if ( !users.contains( user ) ) {
                        users.add( user );
                    }
                    String email = user.getEmail();
                    if ( email != null && !email.isEmpty() && !emails.contains( email ) ) {
                        emails.add( email );
                    }
                }
            }

            // Add all email addresses explicitly listed
            for ( Value value : config.collectionValue( "EMails" ) ) {
                String email = value.stringValue();
                if ( email != null && !email.isEmpty() && !emails.contains( email ) ) {
                    emails.add( email );
                }
            }

        } catch ( Exception ex ) {
            String message = "could not load system health config";
            // Only a fixed message is logged; the exception itself is not passed on.
            SystemHealthLogger.logError( "system health config", message, application );
            application.log( message );
        }

    }


    public String getMailTimedActionRecipient() {
        return mailTimedActionRecipient;
    }


    public Integer getInboxFolderLimit() {
        return inboxFolderLimit;
    }


    public Integer getFailedFolderLimit() {
        return failedFolderLimit;
    }

}
