/*
 * Wraps a stored timed-action document as a PlannedAction. The constructor copies most settings
 * out of the document once and resolves the recipient users from user groups and explicit
 * recipients. The action's user and its additional information are loaded lazily on first request.
 * A run goes through before, then addState and logProgress per user, then after, which turns the
 * counted states into one summary state and message.
 */
package com.cyteto.v20.timedaction.impl;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.Group;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.EmergencyFlags;
import com.cyteto.v20.application.health.SystemHealthTimedActionState;
import com.cyteto.v20.common.constants.NotificationType;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.velocity.util.VelocityUtils;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.mail.mail2.recipient.EntityBasedExternalRecipient;
import com.cyteto.v20.mail.mail2.recipient.EntityBasedInternalRecipient;
import com.cyteto.v20.mail.mail2.recipient.InternalMailRecipient;
import com.cyteto.v20.mail.util.Mailing;
import com.cyteto.v20.profiler.MilliTimeProvider;
import com.cyteto.v20.timedaction.PlannedAction;
import com.cyteto.v20.timedaction.TimedActionExecutionType;
import com.cyteto.v20.timedaction.TimedActionState;
import com.cyteto.v20.util.time.DurationUtils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Settings read in the constructor are snapshots; later edits to the document show up only through
 * the lazy getters or by reading getDocument directly.
 */
public abstract class AbstractPlannedActionDocument implements PlannedAction {

    /**
     * Filled by loadActionUser when getUser finds userLoaded false.
     */
    private User user;

    private String name;

    private String pluginName;

    /**
     * Union of group members and explicitly linked recipients, built once by getUsers in the
     * constructor.
     */
    private Set<User> recipientUsers;

    private TimedActionExecutionType executionType;

    private String mailSubject;

    private String mailMessage;

    private DocumentLink additionalInformation;

    private String documentType;

    private DocumentLink configuration;

    private String additionalChartResultDirectory;

    private String additionalChartResultFileName;

    private String text;

    private String profiquery;

    private boolean ignoreEmptyResult;

    protected Document document;

    private boolean userLoaded = false;

    private String description = null;

    private String worker = null;

    private NotificationType recipientNotificationType = null;

    private boolean notificationOnSuccess = false;

    private boolean notificationOnFailure = false;

    private boolean notificationOnTimeout = false;

    private boolean notificationOnLong = false;

    private Integer longRunning = null;

    /**
     * Number of addState calls per state; the TreeMap makes after list the states in their natural
     * order rather than in insertion order.
     */
    private Map<TimedActionState, Integer> states = new TreeMap<>();

    /**
     * Set by before and subtracted in after to get the run duration in milliseconds.
     */
    private long executionBegin;

    private boolean prepared;

    /**
     * Throttle timestamp for logProgress; before resets it to 0 so the first progress call of each
     * run writes a status.
     */
    private long lastProgressLogTime = 0L;


    /**
     * Initializes the action.
     */
    protected AbstractPlannedActionDocument( Document document ) {
        // Must be assigned before getUsers runs, because getAllUsers puts the document field into
        // its log messages.
        this.document = document;
        recipientUsers = getUsers( document );
        executionType = TimedActionExecutionType.getTypeByName( document.stringValue( "ExecutionType" ) );
        name = document.stringValue( "TimedAction" );
        mailSubject = document.stringValue( "MailSubject" );
        mailMessage = document.stringValue( "MailMessage" );

        pluginName = document.stringValue( "Option" );
        documentType = document.stringValue( "DocumentType" );
        configuration = document.documentLinkValue( "Configuration" );
        additionalChartResultDirectory =
                document.stringValue( "ChartResultPath" );
        // Must come after configuration is assigned, since parseFileName reads that field to load
        // the chart for the template.
        additionalChartResultFileName = parseFileName( document );
        text = document.stringValue( "Text" );
        profiquery = document.stringValue( "ProfiQuery" );
        ignoreEmptyResult = document.booleanValue( "IgnoreEmptyResult" );

        // Description stays null when the field is missing or holds a null value.
        if ( document.hasValue( "Description" ) && !document.getValue( "Description" ).isNull() ) {
            description = document.stringValue( "Description" );
        }

        // The worker id is kept only if the linked worker document is active; any exception while
        // following the link leaves worker null.
        if ( document.hasValue( "Worker" ) && !document.getValue( "Worker" ).isNull() ) {
            try {
                Document workerDoc = document.followLink( "Worker", false );
                if ( workerDoc.booleanValue( "Active" ) ) {
                    worker = workerDoc.stringValue( "Id" );
                }
            }
            catch ( Exception e ) {
                // Ignore
            }
        }

        if ( document.isAvailable( "RecipientNotificationType" ) ) {
            String value = document.stringValue( "RecipientNotificationType" );

            try {
                // An unknown notification type name leaves recipientNotificationType null.
                this.recipientNotificationType = NotificationType.forName( value );
            }
            catch ( ClassNotFoundException e ) {
                // It just wasn't available.
            }


        }

        // All four flags are read only when all four fields are available; otherwise every flag
        // stays false.
        if ( document.areAvailable(
                "NotificationOnSuccess",
                "NotificationOnTimeout",
                "NotificationOnFailure",
                "NotificationOnLong" ) ) {
            this.notificationOnSuccess = document.booleanValue( "NotificationOnSuccess" );
            this.notificationOnTimeout = document.booleanValue( "NotificationOnTimeout" );
            this.notificationOnFailure = document.booleanValue( "NotificationOnFailure" );
            this.notificationOnLong = document.booleanValue( "NotificationOnLong" );
        }

        // longRunning stays null when the field is absent, so callers must handle a missing
        // threshold.
        if ( document.isAvailable( "LongRunning" ) ) {
            this.longRunning = document.intValue( "LongRunning" );
        }
    }


    /**
     * Marks that the lookup has run, so a null result is not looked up again.
     */
    private boolean additionalInformationLoaded = false;


    @Override
    public boolean equals( PlannedAction other ) {
        // Two actions are equal when their names match; name must not be null.
        return this.name.equals( other.getName() );
    }


    public Document getDocument() {
        return document;
    }


    @Override
    public String getName() {
        return name;
    }


    @Override
    public User getUser() {
        if ( !userLoaded ) {
            loadActionUser();
        }
        return user;
    }


    @Override
    public Set<User> getRecipientUsers() {
        return recipientUsers;
    }


    @Override
    public TimedActionExecutionType getExecutionType() {
        return executionType;
    }


    /**
     * Uses the user linked in the "User" field, resolved through the DirectoryService; if there is
     * no link or it resolves to null, falls back to the document's owner from the AccessManager.
     */
    private void loadActionUser() {
        Application application = document.getApplication();
        User actionUser = null;
        DocumentLink userLink = document.documentLinkValue( "User" );
        if ( userLink != null ) {
            DirectoryService directoryService =
                    application.getComponentOfType( DirectoryService.class );
            actionUser = directoryService.getUser( document.getClientId(), userLink );
        }
        if ( actionUser == null ) {
            AccessManager accessManager = application.getAccessManager();
            actionUser = accessManager.getOwner( document );
        }
        this.user = actionUser;
    }


    @Override
    public String getPluginName() {
        return pluginName;
    }


    @Override
    public MailRecipient[] getRecipients(
            Application application,
            boolean internalMail,
            boolean externalMail ) {

        // Recipients come from one of two sources: a linked mailing list, or a set of users that
        // each become internal and/or external recipients.
        String clientId = document.getClientId();
        DirectoryService directoryService = application.getComponentOfType( DirectoryService.class );

        List<MailRecipient> recipients = new ArrayList<>();

        // Mailing-list mode needs both the MailingList template in the application and
        // MailingListUsage set to exactly "MailingList".
        boolean useMailingList =
                application.hasTemplate( "MailingList" )
                && "MailingList"
                    .equals( document.stringValue( "MailingListUsage" ) );
        if ( useMailingList ) {
            // A missing or unresolvable mailing list link yields an empty recipient array.
            Document mailingList = document.followLinkSilent( "MailingList" );
            if ( mailingList != null ) {
                recipients.addAll( Mailing.collectExternalRecipients( mailingList ) );
                for ( User recipient : Mailing.collectInternalRecipients( mailingList ) ) {
                    recipients.add( new InternalMailRecipient( recipient ) );
                }
            }
        }
        else {
            Set<User> recipientUsers = new HashSet<>();
            // Any execution type other than User sends only to the application's user; a null type
            // or the User type sends to the configured recipientUsers.
            if (
                    getExecutionType() != null
                            &&
                            getExecutionType() != TimedActionExecutionType.User
            ) {
                recipientUsers.add( application.getUser() );
            }
            else {
                recipientUsers = getRecipientUsers();
            }

            for ( User recipientUser : recipientUsers ) {
                // Each user is remapped to its directory entity, and both recipient kinds are
                // built from a link to that entity.
                Document recipientEntity = directoryService.remapUser( recipientUser );

                if ( internalMail ) {
                    recipients.add(
                            new EntityBasedInternalRecipient(
                                    clientId,
                                    directoryService,
                                    application.getAccessManager(),
                                    new DocumentLink( recipientEntity ) ) );
                }
                if ( externalMail ) {
                    String email = recipientUser.getEmail();
                    // A blank or whitespace-only address counts as no address.
                    if ( email != null && email.trim().length() > 0 ) {
                        recipients.add(
                                new EntityBasedExternalRecipient(
                                        directoryService,
                                        clientId,
                                        new DocumentLink( recipientEntity ) ) );
                    }
                    else {
                        BsmLogger.logger.warn( "No email address found for user " + recipientUser );
                        // Falls back to an internal recipient so a user without an email still
                        // gets notified; when internalMail is true the internal recipient was
                        // already added above, so none is duplicated. Example: internalMail false,
                        // externalMail true, blank email gives one internal recipient.
                        if ( !internalMail ) {
                            recipients.add(
                                    new EntityBasedInternalRecipient(
                                            clientId,
                                            directoryService,
                                            application.getAccessManager(),
                                            new DocumentLink( recipientEntity ) ) );
                        }
                    }
                }
            }
        }

        return recipients.toArray( new MailRecipient[recipients.size()] );
    }


    /**
     * Builds the recipient set; the HashSet merges users who appear in several groups or also as
     * explicit recipients.
     */
    private Set<User> getUsers( Document document ) {
        Set<User> allUsers = new HashSet<>();

        String clientId = document.getClientId();
        Application application = document.getApplication();
        DirectoryService directoryService =
                application.getComponentOfType( DirectoryService.class );
        AccessManager accessManager = application.getAccessManager();

        // When this flag is set, inactive users are dropped from both groups and explicit
        // recipients.
        boolean filterActive = EmergencyFlags.preventTimedActionExecutionIfUserIsInactive;

        // The users contained in user groups ...
        ValueList userGroupNames =
                document.collectionValue( "Usergroup" );
        // A null collection is treated as empty.
        for ( int i = 0; userGroupNames != null && i < userGroupNames.size(); i++ ) {
            String groupName = userGroupNames.get( i ).stringValue();
            Set<User> users = getAllUsers(
                    document.getClientId(),
                    groupName,
                    application,
                    directoryService,
                    accessManager );

            if ( filterActive ) {
                for ( User user : users ) {
                    if ( user.getActive() ) {
                        allUsers.add( user );
                    }
                }
            }
            else {
                allUsers.addAll( users );
            }
        }

        // ... and the users explicitly specified as recipients
        ValueList recipientLinks =
                document.collectionValue( "Recipient" );
        for ( int i = 0; recipientLinks != null && i < recipientLinks.size(); i++ ) {
            DocumentLink link = recipientLinks.get( i ).documentLinkValue();
            link.setAccessControl( false );
            User user = directoryService.getUser( clientId, link );
            // Links that resolve to no user are skipped.
            if ( user != null && ( !filterActive || user.getActive() ) ) {
                allUsers.add( user );
            }
        }

        return allUsers;
    }


    /**
     * Resolves a group spec of the form "Type: Name", for example "Group: 12" gives type "Group"
     * and name "12". The "Group" type is looked up by numeric id in the AccessManager; any other
     * type goes to a TimedActionsRecipientGroups component. Every failure path logs and returns an
     * empty or partial set instead of throwing.
     */
    private Set<User> getAllUsers(
            String clientId,
            String groupSpec,
            Application application,
            DirectoryService directoryService,
            AccessManager accessManager ) {

        Set<User> users = new HashSet<>();

        int index = groupSpec.indexOf( ":" );
        // A spec without a colon is logged as a nonexistent group.
        if ( index == -1 ) {
            application.log( "Group '" + groupSpec + "' as referenced in '" + document + "' does not exist" );
            return users;
        }

        final String groupType = groupSpec.substring( 0, index ).trim();
        final String groupName = groupSpec.substring( index + 1 ).trim();

        if ( groupType.equals( "Group" ) ) {

            Integer id = null;
            // The text taken from the name must parse as an integer id; otherwise the spec is
            // logged as wrong and no users are added.
            String idStr = J.beforeFirst( groupName, " (" );

            try {
                id = Integer.valueOf( idStr );
            }
            catch ( NumberFormatException e ) {
                application.log( "Wrong group name '" + groupName + "' in '" + document + "'" );
            }

            if ( id != null ) {
                Group group = accessManager.getGroupById( clientId, id );
                if ( group != null ) {
                    users.addAll( accessManager.getUsers( group, true ) );
                }
                else {
                    application.log( "Group '" + id + "' as referenced in '" + document + "' does not exist" );
                }
            }
        }
        else {
            TimedActionsRecipientGroups groups =
                    application.getComponentOfType( TimedActionsRecipientGroups.class );
            // If no TimedActionsRecipientGroups component is registered, non-"Group" specs yield
            // no users.
            if ( groups != null ) {
                users.addAll( groups.getUsers( groupType, groupName ) );
            }
        }

        return users;
    }


    /**
     * Loads the stored TimedAction document again by this action's name from the "Default" store,
     * with access control off on the link. An AccessException is rethrown unchecked, while
     * DataNotFoundException reaches the caller.
     */
    protected Document loadDocument( Application application )
            throws DataNotFoundException {
        DocumentLink documentLink = new DocumentLink(
                "Default",
                "TimedAction",
                new Value( getName() ) );
        documentLink.setAccessControl( false );

        try {
            return application.getDocument(
                    document.getClientId(),
                    documentLink,
                    false );
        }
        catch ( AccessException ex ) {
            throw new RuntimeException( ex );
        }
    }


    @Override
    public String getMailSubject() {
        return mailSubject;
    }


    @Override
    public String getMailMessage() {
        return mailMessage;
    }


    @Override
    public DocumentLink getAdditionalInformation() {
        if ( !additionalInformationLoaded ) {
            // The flag is set before the lookup, so the document is asked at most once, even if
            // the lookup throws or returns null.
            additionalInformationLoaded = true;
            final Document addInfoDocument =
                    document.getAdditionalInformation( false );
            if ( addInfoDocument != null ) {
                additionalInformation = addInfoDocument.createDocumentLink();
                // Detaches the loaded document from the link so only the reference is kept.
                additionalInformation.setDocument( null );
            }
        }

        return additionalInformation;
    }


    @Override
    public String getDocumentType() {
        return documentType;
    }


    @Override
    public DocumentLink getConfiguration() {
        return configuration;
    }


    @Override
    public String getAdditionalChartResultDirectory() {
        return additionalChartResultDirectory;
    }


    @Override
    public String getAdditionalChartResultFileName() {
        return additionalChartResultFileName;
    }


    /**
     * Treats ChartResultName as a Velocity template, merged with the application, the action
     * document and, if configuration is set, the loaded chart document. A failed chart load is
     * logged and the merge runs without "chart". A null or empty name is returned unchanged.
     */
    private String parseFileName( Document action ) {
        Application application = action.getApplication();
        String text = action.stringValue( "ChartResultName" );
        if ( text != null && !text.isEmpty() ) {
            Map<String, Object> data = new HashMap<>();
            data.put( "application", application );
            data.put( "action", action );
            if ( configuration != null ) {
                try {
                    Document chart = application.load( configuration );
                    data.put( "chart", chart );
                }
                catch ( Exception ex ) {
                    application.log( ex );
                }
            }

            return VelocityUtils.mergeString(
                    application,
                    text,
                    data );
        }
        else {
            return text;
        }
    }


    @Override
    public String getText() {
        return text;
    }


    public void notifyFinished() {}


    @Override
    public String getProfiquery() {
        return profiquery;
    }


    @Override
    public boolean getIgnoreEmptyResult() {
        return this.ignoreEmptyResult;
    }


    @Override
    public String getDescription() {
        return description;
    }


    @Override
    public String getWorker() {
        return worker;
    }


    @Override
    public void log( TimedActionState state, String message, Exception ex ) {
        // Records the state through the system health helper for this action and its application.
        SystemHealthTimedActionState.of( state ).log( document.getApplication(), this );
    }


    /**
     * No-op hook; before calls it with the start time.
     */
    @Override
    public void logDelay( long start ) {}


    /**
     * No-op hook; after calls it with the run duration in milliseconds.
     */
    @Override
    public void logDuration( long duration ) {}


    @Override
    public void addState( TimedActionState state ) {
        // Counts occurrences per state, for example three calls with the same state leave a count
        // of 3.
        if ( !states.containsKey( state ) ) {
            states.put( state, 1 );
        }
        else {
            int count = states.get( state );
            states.put( state, count + 1 );
        }
    }


    /**
     * Starts a run: resets the progress throttle, records the start time, and logs Running with a
     * message that depends on the number of users.
     */
    @Override
    public void before( Set<User> users ) {
        this.lastProgressLogTime = 0;
        this.executionBegin = System.currentTimeMillis();
        logDelay( System.currentTimeMillis() );
        if ( users.size() == 1 ) {
            log( TimedActionState.Running, "Timed action started", null );
        }
        else {
            StringBuilder message = new StringBuilder( "Timed action will be performed " );
            message.append( users.size() ).append( " times" );
            log( TimedActionState.Running, message.toString(), null );
        }
    }


    @Override
    public void logProgress( int userCounter, int allUserCount ) {
        long timestamp = System.currentTimeMillis();
        // Writes at most one status per 2000 ms. userCounter is zero-based, so userCounter 0 with
        // allUserCount 5 writes the Running value followed by " 1/5".
        if ( timestamp - lastProgressLogTime > 2000 ) { // log only every 2 secs at most ...
            this.lastProgressLogTime = timestamp;
            document.setValue(
                    "Status",
                    new Value( TimedActionState.Running ) + " " + ( userCounter + 1 ) + "/" + allUserCount );
            try {
                // Save failures are logged so progress reporting never interrupts the run.
                document.saveQuietly( false );
            }
            catch ( Exception ex ) {
                document.getApplication().log( ex );
            }
        }
    }


    @Override
    public void after( Set<User> users ) {
        // Ends a run: builds a timing message, appends each counted state, and logs the aggregated
        // state.
        long duration = System.currentTimeMillis() - executionBegin;
        logDuration( duration );
        TimedActionState totalState = TimedActionState.Success;
        StringBuilder message = new StringBuilder();
        if ( users.size() == 1 ) {
            message.append( "Timed action finished" );
            // A single-user run shows its duration only from one second up.
            if ( duration >= 1000 ) {
                message.append( " in " )
                        .append( DurationUtils.format(
                                duration,
                                ChronoUnit.SECONDS ) );
            }
        }
        else {
            message.append( "Timed action has been performed " )
                    .append( users.size() )
                    .append( " times" );
            message.append( " in " )
                    .append( DurationUtils.format(
                            duration,
                            ChronoUnit.SECONDS ) );
            message.append( " (average " );
            double average = ( (double) duration ) / users.size();
            // The average per user uses DurationUtils above 1000 ms; otherwise it is shown as
            // seconds with three decimals, for example 750 ms gives "0.750s".
            if ( average > 1000 ) {
                message.append( DurationUtils.format( (long) average, ChronoUnit.SECONDS ) );
            }
            else {
                double seconds = average / 1000.;
                NumberFormat format = new DecimalFormat( "0.000" );
                message.append( format.format( seconds ) + "s" );
            }
            message.append( ")" );
        }

        int maxCount = 0;
        // The summary state is the non-Success state with the highest count, with ties going to
        // the earlier state because of the strict comparison; if only Success was counted it stays
        // Success. Example: Success 5 and one other state counted 2 gives that other state, with "
        // / Success 5" style parts appended for each.
        for ( TimedActionState state : states.keySet() ) {
            int count = states.get( state );
            if ( state != TimedActionState.Success ) {
                if ( count > maxCount ) {
                    maxCount = count;
                    totalState = state;
                }
            }
            message.append( " / " )
                    .append( state.name() )
                    .append( " " )
                    .append( count );
        }
        log( totalState, message.toString(), null );
    }


    @Override
    public boolean getPrepared() {
        return prepared;
    }


    @Override
    public void setPrepared( boolean prepared ) {
        this.prepared = prepared;
    }


    /**
     * No-op lifecycle hook that subclasses can override.
     */
    @Override
    public void start() {}


    /**
     * No-op lifecycle hook that subclasses can override.
     */
    @Override
    public void end() {}


    /**
     * No-op lifecycle hook that subclasses can override.
     */
    @Override
    public void discard( MilliTimeProvider timeProvider ) {}


    @Override
    public NotificationType getRecipientNotificationType() {
        return this.recipientNotificationType;
    }


    @Override
    public boolean getNotificationOnSuccess() {
        return this.notificationOnSuccess;
    }


    @Override
    public boolean getNotificationOnFailure() {
        return this.notificationOnFailure;
    }


    @Override
    public boolean getNotificationOnTimeout() {
        return this.notificationOnTimeout;
    }


    @Override
    public boolean getNotificationOnLong() {
        return this.notificationOnLong;
    }


    @Override
    public Integer getLongRunning() {
        return this.longRunning;
    }


    @Override
    public void relink( Application application ) {
        // Rebinds the backing document to another application; settings copied in the constructor
        // are not re-read.
        document = document.cloneTo( application );
    }
}
