/*
 * Runs a chart as a background job for the timed-action framework. The constructor captures the
 * chart document, the foreground application it belongs to and that application's user. Most
 * PlannedAction queries return fixed null or false values. Only the name, user, document type,
 * configuration link and recipients carry data. When the job finishes, notifyFinished queues an
 * AfterChartAction popup in the foreground application so the user sees the chart and its newest
 * result. relink rebinds only the chart document, and log writes state messages to the
 * bsm.timeserver logger.
 */
package com.cyteto.v20.chart;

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

/**
 * A background action for a chart document.
 */
public class ChartBackgroundAction implements BackgroundAction {

    /**
     * The document the chart runs on; relink replaces it with a copy bound to another application.
     */
    private Document chartDocument;

    // From this application the background action was started (user information).
    private Application foreground;
    /**
     * Static, so every instance draws its name suffix from the same generator.
     */
    private static final SimpleFastIdGenerator ids = new SimpleFastIdGenerator ();
    /**
     * Set once in the constructor; it is the sole basis of equals and the prefix of every log
     * message.
     */
    private String name;
    /**
     * Captured at construction, so getUser and getRecipients keep referring to the starting user
     * even after relink.
     */
    private User user;


    /**
     * Create a background action for a chart.
     *
     * @param chartDocument The chart document.
     */
    public ChartBackgroundAction (Document chartDocument) {
        this.chartDocument = chartDocument;
        // Captured once; relink later changes only the document, so notifyFinished still posts to
        // the application that started the job.
        this.foreground = chartDocument.getApplication ();
        this.user = foreground.getUser ();
        // For a chart displayed as 'Sales', this gives "Background action 'Sales' - " followed by
        // the next generated id.
        this.name = "Background action '" + chartDocument.getDisplayName () + "' - " + ids.newId ();
    }


    /* (non-Javadoc)
     * @see com.cyteto.v20.timedaction.PlannedAction#getName()
     */
    public String getName () {
        return name;
    }

    /* (non-Javadoc)
     * @see com.cyteto.v20.timedaction.PlannedAction#equals(com.cyteto.v20.timedaction.PlannedAction)
     */
    public boolean equals (PlannedAction other) {
        // Two actions are equal exactly when their names match; this method takes a PlannedAction,
        // so it overloads Object.equals rather than overriding it.
        return this.name.equals (other.getName ());
    }

    /* (non-Javadoc)
     * @see com.cyteto.v20.timedaction.PlannedAction#getUser()
     */
    public User getUser () {
        return this.user;
    }

    public Set<User> getRecipientUsers () {
        // Returns null, not an empty set, so callers must handle null.
        return null;
    }

    /* (non-Javadoc)
     * @see com.cyteto.v20.timedaction.PlannedAction#getExecutionType()
     */
    public TimedActionExecutionType getExecutionType () {
        return TimedActionExecutionType.User;
    }

    /* (non-Javadoc)
     * @see com.cyteto.v20.timedaction.PlannedAction#getPluginName()
     */
    public String getPluginName () {
        return null;
    }

    /* (non-Javadoc)
     * @see com.cyteto.v20.timedaction.PlannedAction#getRecipients(com.cyteto.v20.application.Application, boolean, boolean)
     */
    public MailRecipient[] getRecipients (Application application, boolean internalMail, boolean externalMail) {
        List<MailRecipient> recipients = new ArrayList<>();

        // Internal mail always adds an internal recipient for the owning user.
        if (internalMail) {
            recipients.add (new InternalMailRecipient (this.user));
        }

        if (externalMail) {
            String email = this.user.getEmail ();

            // A null, empty or whitespace-only address falls back to an internal recipient with a
            // warning. For example, with both flags true and no address, the result holds two
            // internal recipients for the same user.
            if ((email == null) || (email.trim ().length () <= 0)) {
                BsmLogger.logger.warn ("No email address found for user " + this.user);
                recipients.add (new InternalMailRecipient (this.user));
            } else {
                recipients.add (new EMailRecipient (email));
            }
        }

        // Order follows the checks: the internal recipient first, then the external or fallback
        // recipient; with both flags false the array is empty.
        return recipients.toArray (new MailRecipient[recipients.size ()]);
    }

    /* (non-Javadoc)
     * @see com.cyteto.v20.timedaction.PlannedAction#getMailSubject()
     */
    public String getMailSubject () {
        return null;
    }

    /* (non-Javadoc)
     * @see com.cyteto.v20.timedaction.PlannedAction#getMailMessage()
     */
    public String getMailMessage () {
        return null;
    }

    /* (non-Javadoc)
     * @see com.cyteto.v20.timedaction.PlannedAction#getAdditionalInformation()
     */
    public DocumentLink getAdditionalInformation () {
        return null;
    }

    /* (non-Javadoc)
     * @see com.cyteto.v20.timedaction.PlannedAction#getDocumentType()
     */
    public String getDocumentType () {
        // Read from the current document, which after relink is the cloned copy.
        return this.chartDocument.getType ();
    }

    /* (non-Javadoc)
     * @see com.cyteto.v20.timedaction.PlannedAction#getConfiguration()
     */
    public DocumentLink getConfiguration () {
        // A new link is created from the current document on each call.
        return this.chartDocument.createDocumentLink ();
    }

    /* (non-Javadoc)
     * @see com.cyteto.v20.timedaction.PlannedAction#getAdditionalChartResultDirectory()
     */
    public String getAdditionalChartResultDirectory () {
        return null;
    }

    /* (non-Javadoc)
     * @see com.cyteto.v20.timedaction.PlannedAction#getAdditionalChartResultFileName()
     */
    public String getAdditionalChartResultFileName () {
        return null;
    }

    /* (non-Javadoc)
     * @see com.cyteto.v20.timedaction.PlannedAction#getText()
     */
    public String getText () {
        return null;
    }

    /**
     * Called when the chart action has finished. Will schedule the action to show the
     * result in the user's foreground application.
     */
    public void notifyFinished () {
        // Posted to the application captured at construction, not to one passed to relink.
        foreground.addPopup (new AfterChartAction (this.chartDocument));
    }

    /**
     * Not needed.
     */
    public String getProfiquery () {
        return null;
    }

    /**
     * @see com.cyteto.v20.timedaction.PlannedAction#getIgnoreEmptyResult()
     */
    public boolean getIgnoreEmptyResult () {
        return false;
    }

    /**
     * @see com.cyteto.v20.timedaction.PlannedAction#getDescription()
     */
    public String getDescription () {
        return null;
    }

    /**
     * @see com.cyteto.v20.timedaction.PlannedAction#getWorker()
     */
    public String getWorker () {
        return null;
    }

    /**
     * @see com.cyteto.v20.timedaction.PlannedAction#getRecipientNotificationType()
     */
    public NotificationType getRecipientNotificationType () {
        return null;
    }

    /**
     * @see com.cyteto.v20.timedaction.PlannedAction#getNotificationOnSuccess()
     */
    public boolean getNotificationOnSuccess () {
        return false;
    }

    /**
     * @see com.cyteto.v20.timedaction.PlannedAction#getNotificationOnTimeout()
     */
    public boolean getNotificationOnTimeout () {
        return false;
    }

    /**
     * @see com.cyteto.v20.timedaction.PlannedAction#getNotificationOnFailure()
     */
    public boolean getNotificationOnFailure () {
        return false;
    }

    /**
     * @see com.cyteto.v20.timedaction.PlannedAction#getNotificationOnLong()
     */
    public boolean getNotificationOnLong () {
        return false;
    }

    /**
     * @see com.cyteto.v20.timedaction.PlannedAction#getLongRunning()
     */
    public Integer getLongRunning () {
        return null;
    }

    /**
     * @see com.cyteto.v20.timedaction.PlannedAction#relink(com.cyteto.v20.application.Application)
     */
    public void relink (Application application) {
        // Only the document is rebound; name, user and foreground application stay as they were.
        this.chartDocument = this.chartDocument.cloneTo (application);
    }

    /**
     * @see com.cyteto.v20.timedaction.PlannedAction#log(com.cyteto.v20.timedaction.TimedActionState, java.lang.String, java.lang.Exception)
     */
    public void log (TimedActionState state, String message,
            Exception ex) {
        // The message is built as name, state in parentheses, then ": " and the message if given,
        // for example "Background action 'Sales' - 7 (STATE): text".
        StringBuilder msg = new StringBuilder (this.name);
        msg.append (" (").append (state).append (")");

        if (message != null) { msg.append (": ").append (message); }

        Logger logger = Logger.getLogger ("bsm.timeserver");

        // Logged at info level even when an exception is attached.
        if (ex != null) { logger.info (msg.toString (), ex); } else { logger.info (msg.toString ()); }
    }

    /**
     * @see com.cyteto.v20.timedaction.PlannedAction#logDelay(long)
     */
    public void logDelay (long start) {

    }

    /**
     * @see com.cyteto.v20.timedaction.PlannedAction#logDuration(long)
     */
    public void logDuration (long duration) {

    }

    /**
     * @see com.cyteto.v20.timedaction.PlannedAction#addState(com.cyteto.v20.timedaction.TimedActionState)
     */
    public void addState (TimedActionState state) {

    }

    /**
     * @see com.cyteto.v20.timedaction.PlannedAction#before(java.util.Set)
     */
    public void before (Set<User> users) {

    }

    /**
     * @see com.cyteto.v20.timedaction.PlannedAction#logProgress(int, int)
     */
    public void logProgress (int userCounter, int allUserCount) {

    }

    /**
     * @see com.cyteto.v20.timedaction.PlannedAction#after(java.util.Set)
     */
    public void after (Set<User> users) {

    }
    
    /**
     * Always false, because setPrepared below discards its argument.
     */
    public boolean getPrepared () {
        return false;
    }
    
    public void setPrepared (boolean prepared) {
        // Ignore
    }
    
    /**
     * start and end do nothing; the only completion behaviour is in notifyFinished.
     */
    @Override
    public void start () {        
    }

    @Override
    public void end () {       
    }
    
    /**
     * Discarding keeps no state to release, so the time provider is ignored.
     */
    public void discard (MilliTimeProvider timeProvider) {
        // Ignore
    }

}
