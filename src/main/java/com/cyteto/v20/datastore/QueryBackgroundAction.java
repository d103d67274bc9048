/*
 * Background action that carries a query name read from a document together with the user of that
 * document's application. The constructor sets all state; afterwards the action supplies its name,
 * the query name through getProfiquery, and mail recipients for that user. Most other getters
 * return null or false and the lifecycle hooks do nothing. Log messages go to a log4j logger with
 * the action name and state.
 */
package com.cyteto.v20.datastore;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.common.constants.NotificationType;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.mail.mail2.recipient.EMailRecipient;
import com.cyteto.v20.mail.mail2.recipient.InternalMailRecipient;
import com.cyteto.v20.profiler.MilliTimeProvider;
import com.cyteto.v20.timedaction.BackgroundAction;
import com.cyteto.v20.timedaction.PlannedAction;
import com.cyteto.v20.timedaction.TimedActionExecutionType;
import com.cyteto.v20.timedaction.TimedActionState;
import com.cyteto.v20.util.SimpleFastIdGenerator;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class QueryBackgroundAction implements BackgroundAction {


    private String queryName;
    private String name;
    private User user;
    /**
     * Shared by all instances; each constructor call draws one id for the action name.
     */
    private static final SimpleFastIdGenerator ids = new SimpleFastIdGenerator ();


    public QueryBackgroundAction ( Document document ) {
        // The document's Name field becomes the query reference returned by getProfiquery.
        queryName = document.stringValue ("Name");
        StringBuilder sb = new StringBuilder ();
        // Builds for example Background action 'Sales' - 42 from display name Sales and id 42.
        sb.append ("Background action '")
                .append (document.getDisplayName ())
                .append ("' - ")
                .append (ids.newId ());
        name = sb.toString ();
        // The user is read once here and kept for recipients and getUser.
        user = document.getApplication ().getUser ();
    }


    @Override
    public String getName () {
        return name;
    }


    @Override
    public boolean equals (PlannedAction other) {
        // Equality rests only on the name, so it depends on the generated id rather than on the
        // query or user.
        return name.equals (other.getName ());
    }


    @Override
    public User getUser () {
        return user;
    }


    @Override
    public Set<User> getRecipientUsers () {
        return null;
    }


    @Override
    public TimedActionExecutionType getExecutionType () {
        return TimedActionExecutionType.User;
    }


    @Override
    public String getPluginName () {
        return null;
    }


    @Override
    public MailRecipient[] getRecipients ( Application application,
        boolean internalMail, boolean externalMail ) {

        // Adds an internal recipient when internalMail is set; for externalMail, the user's e-mail
        // if non-blank, otherwise a logged warning and an internal recipient instead. With both
        // flags true and a blank address the array holds two internal entries for the same user;
        // with both flags false it is empty.
        List<MailRecipient> recipients = new ArrayList<> ();
        if ( internalMail ) {
            recipients.add (new InternalMailRecipient (user));
        }
        if ( externalMail ) {
            String email = user.getEmail ();
            if ( email != null && email.trim ().length () > 0 ) {
                recipients.add (new EMailRecipient (email));
            } else {
                BsmLogger.logger
                        .warn ("No email address found for user " + user);
                recipients.add (new InternalMailRecipient (user));
            }
        }
        return recipients.toArray (new MailRecipient[ recipients.size () ]);
    }


    @Override
    public String getMailSubject () {
        return null;
    }


    @Override
    public String getMailMessage () {
        return null;
    }


    @Override
    public DocumentLink getAdditionalInformation () {
        return null;
    }


    @Override
    public String getDocumentType () {
        return null;
    }


    @Override
    public DocumentLink getConfiguration () {
        return null;
    }


    @Override
    public String getAdditionalChartResultDirectory () {
        return null;
    }


    @Override
    public String getAdditionalChartResultFileName () {
        return null;
    }


    @Override
    public String getText () {
        return null;
    }


    @Override
    public String getProfiquery () {
        return queryName;
    }


    @Override
    public boolean getIgnoreEmptyResult () {
        return false;
    }


    @Override
    public String getDescription () {
        return null;
    }


    @Override
    public String getWorker () {
        return null;
    }


    /**
     * This and the other timing, state, progress and lifecycle hooks below do nothing for this
     * action.
     */
    @Override
    public void logDelay (long start) {
    }


    @Override
    public void log (TimedActionState state, String message, Exception e) {
        // Formats as name (state): message, leaving out the colon part when message is null.
        StringBuilder msg = new StringBuilder (name);
        msg.append (" (").append (state).append (")");
        if ( message != null ) {
            msg.append (": ").append (message);
        }
        Logger logger = Logger.getLogger ("bsm.timeserver");
        // Both branches log at info level, even when an exception is passed.
        if ( e != null ) {
            logger.info (msg.toString (), e);
        } else {
            logger.info (msg.toString ());
        }
    }


    @Override
    public void addState (TimedActionState state) {
    }


    @Override
    public void before (Set<User> executionUsers) {
    }


    @Override
    public void logProgress (int userCounter, int allUserCount) {
    }


    @Override
    public void after (Set<User> executionUsers) {
    }


    @Override
    public boolean getPrepared () {
        // Always reports not prepared, and setPrepared discards the value.
        return false;
    }


    @Override
    public void setPrepared (boolean prepared) {
    }


    @Override
    public void start () {
    }


    @Override
    public void end () {
    }


    @Override
    public void logDuration (long duration) {
    }


    @Override
    public void relink (Application application) {
    }


    @Override
    public void discard (MilliTimeProvider timeProvider) {
    }


    @Override
    public NotificationType getRecipientNotificationType () {
        return null;
    }


    /**
     * No notification is requested for success, failure, timeout or long runs, and getLongRunning
     * returns null.
     */
    @Override
    public boolean getNotificationOnSuccess () {
        return false;
    }


    @Override
    public boolean getNotificationOnFailure () {
        return false;
    }


    @Override
    public boolean getNotificationOnTimeout () {
        return false;
    }


    @Override
    public boolean getNotificationOnLong () {
        return false;
    }


    @Override
    public Integer getLongRunning () {
        return null;
    }

}
