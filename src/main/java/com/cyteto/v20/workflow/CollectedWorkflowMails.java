/*
 * Collects workflow notification mails per voter and recipient, then sends them as one batch. The
 * public add flattens groups into their member voters. For each voter it works out internal and/or
 * email recipients from the notification type. It then appends one MailContent per recipient to a
 * CollectedMails bucket kept in the map under the user id and recipient. External recipients of a
 * ballot may get a vote link: either an encrypted, URL-encoded token or a plain ballot-manager
 * link. The map is shared mutable state that keeps growing across add calls until send passes
 * every bucket to the injected services and gathers all errors in one memory log.
 */
package com.cyteto.v20.workflow;

import com.cyteto.v20.J;
import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.LocalTime;
import com.cyteto.v20.application.SymbolicNames;
import com.cyteto.v20.application.SystemConfig;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.application.components.InstantiatingComponent;
import com.cyteto.v20.application.impl.DefaultSystemConfig;
import com.cyteto.v20.common.constants.NotificationType;
import com.cyteto.v20.crypt.EncryptionException;
import com.cyteto.v20.crypt.EncryptionManager;
import com.cyteto.v20.crypt.EncryptionProvider;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.mail.mail2.recipient.EMailRecipient;
import com.cyteto.v20.mail.mail2.recipient.InternalMailRecipient;
import com.cyteto.v20.mail.util.MailUtils;
import com.cyteto.v20.timedaction.CollectedMails;
import com.cyteto.v20.timedaction.MailContent;
import com.cyteto.v20.timedaction.impl.CollectedMailsImpl;
import com.cyteto.v20.util.Fileset;
import com.cyteto.v20.util.SimpleCompoundKey;
import com.cyteto.v20.workflow.functions.SendMail;
import com.cyteto.v20.workflow.user.BsmWorkflowUser;
import com.cyteto.v20.workflow.user.BsmWorkflowUserGroup;
import com.cyteto.v20.workflow.user.ExternalWorkflowUser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Accumulates emails during the processing of parallel work flow activity
 *
 */
public class CollectedWorkflowMails
        implements ApplicationComponent, InstantiatingComponent
{

    /** Key: SimpleCompoundKey(userId, recipient), collected mails */
    private Map<SimpleCompoundKey, CollectedMails> mails = new HashMap<SimpleCompoundKey, CollectedMails>();

    /**
     * These four collaborators are only used by send: the first three are handed to each collected
     * mail, and the translator renders the error log.
     */
    private SystemConfig systemConfig;
    private DirectoryService directoryService;
    private SymbolicNames symbolicNames;
    private Translator translator;

    /** Link to the ballot manager instead of an encrypted vote link */
    private boolean internalVotingLink = false;



    public CollectedWorkflowMails( SystemConfig systemConfig,
                                   DirectoryService directoryService,
                                   SymbolicNames symbolicNames,
                                   Translator translator )
    {
        this.systemConfig = systemConfig;
        this.directoryService = directoryService;
        this.symbolicNames = symbolicNames;
        this.translator = translator;
    }



    /**
     * Whether vote links point to the ballot manager instead of carrying an
     * encrypted vote
     */
    public void setInternalVotingLink( boolean internalVotingLink ) {
        this.internalVotingLink = internalVotingLink;
    }



    /**
     * Entry point for one notification; every distinct voter, whether named directly or reached
     * through a group, gets the same subject, message, references and files.
     */
    public void add(
            Application application,
            Set<Voter> recipients,
            Collection<Value> references,
            String mainSubject,
            String subject,
            String message,
            NotificationType notification,
            boolean createVotingLinks,
            String ballotId,
            List<Fileset> files )
    {
        // The set drops a voter that appears both directly and inside a group, or in two groups,
        // as far as Voter equality treats them as the same.
        Set<Voter> voters = new HashSet<Voter>();
        for (Voter recipient : recipients) {
            // Only one level is expanded: the members returned by getUsers are added as they are.
            if (recipient instanceof WorkflowUserGroup) {
                WorkflowUserGroup group = ( (WorkflowUserGroup) recipient );
                voters.addAll( group.getUsers() );
            }
            else {
                voters.add( recipient );
            }
        }

        for (Voter voter : voters) {
            add(
                    application,
                    voter,
                    references,
                    mainSubject,
                    subject,
                    message,
                    notification,
                    createVotingLinks,
                    ballotId,
                    files );
        }

    }



    /**
     * Per-voter step, which adds one content item per recipient resolved by getRecipients; if no
     * recipient is resolved, nothing is added.
     */
    private void add(
            Application application,
            Voter voter,
            Collection<Value> references,
            String mainSubject,
            String subject,
            String message,
            NotificationType notification,
            boolean createVotingLinks,
            String ballotId,
            List<Fileset> files )
    {
        // Null for anything but a BsmWorkflowUser, for example an external user; getMail later
        // maps null to -1.
        Integer userId = getId( voter );
        List<MailRecipient> recipients = getRecipients( application, voter, notification );

        boolean external = voter instanceof ExternalWorkflowUser;

        // The provider is looked up once per voter; if the lookup throws, it stays null and only a
        // log entry records it.
        EncryptionProvider encryptionProvider = null;
        try {
            EncryptionManager encryptionManager = application
                    .getComponentOfType( EncryptionManager.class );
            encryptionProvider = encryptionManager
                    .getProvider( "C02" );
        }
        catch (EncryptionException ex) {
            BsmLogger.logger.fatal("Error encrypting voting links", ex);
        }

        for (MailRecipient recipient : recipients) {
            CollectedMails mail = getMail( application, userId, recipient );
            // Three newlines pad the vote sentence before and after; with an empty message the
            // padding is dropped so the mail does not start with blank lines.
            String space = "\n\n\n";
            // Normalising null to "" keeps the later concatenation from inserting the text "null".
            if (message == null || message.isEmpty()) {
                message = "";
                space = "";
            }
            // currentMessage is what goes into the content; it only changes when a vote link was
            // appended.
            String currentMessage = message;
            try {
                // Internal recipients never get a vote link, and none is built without a ballot id
                // or when createVotingLinks is false.
                if (createVotingLinks && ballotId != null && !recipient.isInternal()) {
                    SystemConfig systemConfig = DefaultSystemConfig.getInstance();
                    String clientId = application.getClientId();
                    // An empty client id becomes "0" so the link always carries a client
                    // parameter.
                    if (J.isEmpty( clientId )) {
                        clientId = "0";
                    }
                    // Example: ballotId "17", userId 42 and an internal voter give
                    // "ballot=17&user=42&external=false" before encryption; a voter without an id
                    // gives "user=null".
                    String encode = "ballot=" + ballotId + "&user=" + userId
                            + "&external="
                            + external;
                    String vote = encryptionProvider.encrypt( encode );
                    try {
                        // Encoding keeps URL-reserved characters of the encrypted text intact in
                        // the d parameter; if encoding fails, the raw encrypted string is used.
                        vote = URLEncoder.encode( vote, "UTF-8" );
                    }
                    catch (UnsupportedEncodingException ex) {
                        application.log( ex );
                    }
                    // Uses the DefaultSystemConfig singleton's application URL, not the injected
                    // systemConfig field, which this local shadows.
                    String voteLink = "<a href=\""
                            + systemConfig.getApplicationURL() + "?client="
                            + clientId;

                    // The encryption above runs in both branches, but only the non-internal branch
                    // puts its result into the link.
                    if (internalVotingLink) {
                        voteLink += "&cmd=BallotManager&ballot=" + ballotId;
                    }
                    else {
                        voteLink += "&cmd=vote&d=" + vote;
                    }

                    voteLink += "\">"
                            + application.getCaption( "Workflow", "LinkText" )
                            + "</a>";
                    // voteLink is passed as the argument for the $0 placeholder; with message
                    // "Please review" the result is "Please review", three newlines, the vote
                    // sentence, then three newlines.
                    message += space
                            + Loc.trusted( "Workflow", "To vote click $0", voteLink )
                                    .toString( application )
                            + space;
                    currentMessage = message;
                }
            }
            catch (EncryptionException ex) {
                BsmLogger.logger.fatal("Error encrypting voting links", ex);
            }
            MailContent content = MailContent.create(recipient, mainSubject, subject);
            content.add( currentMessage );
            // Internal recipients always see document links; others see them only when the system
            // property ShowLinksInExternalBallotMails, read with default "1", converts to true.
            boolean showReferences = recipient.isInternal()
                    || Value.toBoolean( System.getProperty(
                            "ShowLinksInExternalBallotMails", "1" ) );
            if (references != null && showReferences) {
                for (Value reference : references) {
                    content.add( reference.documentLinkValue() );
                }
            }
            // Attachments are added for every recipient, internal or not.
            if (files != null) {
                for (Fileset file : files) {
                    content.add( file );
                }
            }

            // Repeated add calls for the same user and recipient keep adding content to one
            // bucket, which send later sends as one collected mail.
            mail.add(content);
        }
    }



    /**
     * Only a BsmWorkflowUser yields an id; groups and external users return null.
     */
    private Integer getId( Voter recipient ) {
        if (recipient instanceof BsmWorkflowUser) {
            User user = (User) ( (BsmWorkflowUser) recipient ).getRealUser();
            return user.getId();
        }
        return null;
    }



    /**
     * An external voter gets at most one email recipient, and none unless the notification type
     * includes external mail. Each internal user gets an internal recipient for internal
     * notifications and an email for external ones. If external mail is asked for and the user has
     * no address, an internal mail is used instead. So a user without an address, under a type
     * that is both internal and external, ends up with two internal recipients.
     */
    private List<MailRecipient> getRecipients(
            Application application,
            Voter recipient,
            NotificationType notification )
    {
        List<MailRecipient> recipients = new ArrayList<MailRecipient>();
        if (recipient instanceof ExternalWorkflowUser) {
            if (SendMail.isExternal( notification )) {
                ExternalWorkflowUser user = (ExternalWorkflowUser) recipient;
                String email = user.getEmail();
                // Blank or whitespace-only addresses count as missing.
                if (email != null && email.trim().length() > 0) {
                    recipients.add( new EMailRecipient( email ) );
                }
                else {
                    BsmLogger.logger.error("No email address found for user "
                            + user);
                }
            }
            else {
                BsmLogger.logger.error("Could not send internal mail to external voter");
            }
        }
        else if (recipient instanceof BsmWorkflowUser || recipient instanceof BsmWorkflowUserGroup) {
            List<User> users = new ArrayList<User>();
            if (recipient instanceof BsmWorkflowUser) {
                User user = (User) ( (BsmWorkflowUser) recipient )
                        .getRealUser();
                users.add( user );
            }
            else {
                for (WorkflowUser workflowUser : ( (WorkflowUserGroup) recipient )
                        .getUsers()) {
                    User user = (User) workflowUser.getRealUser();
                    users.add( user );
                }
            }
            for (User user : users) {
                if (SendMail.isInternal( notification )) {
                    recipients.add( new InternalMailRecipient( user ) );
                }
                if (SendMail.isExternal( notification )) {
                    String email = user.getEmail();
                    if (email != null && email.trim().length() > 0) {
                        recipients.add( new EMailRecipient( email ) );
                    }
                    else {
                        BsmLogger.logger.warn("No email address found for user "
                                + user);
                        recipients.add( new InternalMailRecipient( user ) );
                    }
                }
            }
        }

        return recipients;
    }



    /**
     * Returns the bucket for a user and recipient, creating it on first use with the application
     * passed in; later calls for the same key reuse that bucket, whichever application they pass.
     */
    private CollectedMails getMail(
            Application senderApplication,
            Integer userId,
            MailRecipient recipient )
    {

        // All voters without an id share the key -1, so their content for an equal recipient lands
        // in one bucket.
        if (userId == null) {
            userId = -1;
        }
        SimpleCompoundKey key = new SimpleCompoundKey( userId, recipient );
        CollectedMails mail = mails.get( key );
        if (mail == null) {
            mail = new CollectedMailsImpl( senderApplication, MailUtils.getRecipient( senderApplication ) );
            mails.put( key, mail );
        }
        return mail;
    }



    /**
     * Sends every bucket with one shared MemoryLog, then logs all errors together in translated
     * form.
     */
    public void send( LocalTime localTime ) {

        MemoryLog log = new MemoryLog( localTime );
        for (CollectedMails mail : mails.values()) {
            mail.send( systemConfig, directoryService, symbolicNames, log );
        }
        if (log.hasErrors()) {
            BsmLogger.logger.error(log.toString( translator ));
        }

    }
}
