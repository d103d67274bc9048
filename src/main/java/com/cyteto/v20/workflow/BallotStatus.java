/*
 * Gathers the state of one ballot and renders it as a temporary BallotStatus document or as text
 * values for display. The constructor resolves the ballot's workflow config once and fills the
 * description, round and mode fields. Every later method reads those fields together with the
 * ballot's live yes, no and registered voter collections. Voters are flattened through nested
 * groups and, where requested, extended by users holding a delegation for a voter, and names are
 * resolved through the directory. Two parallel traversals exist: collectionOf and userNames yield
 * plain sorted strings, while getVoters yields a BallotStatusVoters map that keeps each user's
 * groups so voter sets can be subtracted per group.
 */
package com.cyteto.v20.workflow;

import com.cyteto.bsmcommons.StringList;
import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.User;
import com.cyteto.v20.access.UserId;
import com.cyteto.v20.access.delegation.DelegationManager;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;
import com.cyteto.v20.document.util.StringToValueAdapter;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.time.PureDate;
import com.cyteto.v20.workflow.access.BallotStatusKey;
import com.cyteto.v20.workflow.standard.BallotsAndMail;
import com.cyteto.v20.workflow.user.BsmWorkflowUser;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.collections.IteratorUtils;

/*
 * Current state of a ballot: the workflow, the round, the voting mode,
 * the remaining voters and the votes so far. Can be written into a
 * temporary document.
 */

public class BallotStatus
{
    
    /**
     * The ballot whose yes, no and registered voter collections are read anew each time a document
     * or text is built.
     */
    private Ballot                ballot;
    private Application           application;
    private DirectoryService      directoryService;
    private String                workflowDescription = "";
    /**
     * Joined with the workflow id into the document's Number value; stays empty if the config
     * lookup throws before it is set.
     */
    private String                workflowConfigId = "";
    /**
     * Has no initializer, so it stays null when no ballot config name matches or the lookup fails;
     * createDocument and toString pass that null on.
     */
    private String                mode;
    /**
     * Round as text, "1", "2" or "3", or empty when the ballot name is in none of the three config
     * lists or the lookup failed.
     */
    private String                level = "";


    
    /**
     * Derives description, mode and round from the workflow config. Every exception is swallowed,
     * so the object is always built, and each field keeps whatever was assigned before the
     * failure.
     */
    public BallotStatus( Application application,
                         DirectoryService directoryService,
                         Ballot ballot,
                         WorkflowContainer workflowContainer )
    {
        
        this.application = application;
        this.directoryService = directoryService;
        this.ballot = ballot;
        
        ContextData contextData = null;
        
        try
        {
            // A failure here only leaves contextData null, which keeps the config caption below as
            // the description.
            contextData = new ContextData( application, ballot.getWorkflowId() );
        }
        catch( Exception e )
        {
            // May happen
        }
        
        try
        {
        
            String workflowName =
                workflowContainer.getWorkflowName( ballot.getWorkflowId() );

            WorkflowConfig workflowConfig =
                workflowContainer.getWorkflowConfig(
                    application.getClientId(), workflowName );

            // Set first in this block, so a later exception still leaves the id while description,
            // mode or level may keep their defaults.
            workflowConfigId = workflowConfig.getId();

            // The config description is used as a caption key under Event, so the stored text is
            // the localized caption, not the raw description.
            workflowDescription =
                application.getCaption(
                    "Event", workflowConfig.getDescription() );
            
            // The short message from the workflow context, when it could be built, replaces the
            // config caption entirely.
            if ( contextData != null )
            {
                
                workflowDescription = BallotsAndMail.createWorkflowShortMessage(
                    contextData, true );
                
            }
            
            // Walks the three ballot lists in order; if the same ballot name appears more than
            // once, each match rebuilds mode from scratch, so the last one wins.
            Iterator b =
                IteratorUtils.chainedIterator(
                    new Iterator[] {
                        workflowConfig.getBallots1().iterator(),
                        workflowConfig.getBallots2().iterator(),
                        workflowConfig.getBallots3().iterator()
                    } );

            while ( b.hasNext() )
            {

                BallotConfig ballotConfig = (BallotConfig) b.next();

                if ( ballotConfig.getName().equals( ballot.getName() ) )
                {

                    BallotMode proMode = BallotMode.forName( ballotConfig.getProMode() );
                    BallotMode contraMode = BallotMode.forName( ballotConfig.getContraMode() );

                    // Example: a SOME pro mode with minAgree 2 and a contra mode other than SOME
                    // give "Pro: <caption> (2), Contra: <caption>", each mode caption looked up
                    // under Value.WorkflowVotingMode by the mode's name.
                    mode =  application.getCaption( "Workflow", "Pro" ) + ": " +
                            application.getCaption( "Value.WorkflowVotingMode", proMode.getName() );

                    if ( proMode == BallotMode.SOME )
                    {
                        mode += " (" + ballotConfig.getMinAgree() + ")";
                    }

                    mode += ", ";

                    mode += application.getCaption( "Workflow", "Contra" ) + ": "
                        + application.getCaption( "Value.WorkflowVotingMode", contraMode.getName() );

                    if ( contraMode == BallotMode.SOME )
                    {
                        mode += " (" + ballotConfig.getMinDisagree() + ")";
                    }

                }

            }

            // Three separate scans in list order, so a name present in several lists ends with the
            // highest round; a ballot in lists 1 and 3 gets "3".
            b = workflowConfig.getBallots1().iterator();

            while ( b.hasNext() )
            {

                BallotConfig ballotConfig = (BallotConfig) b.next();

                if ( ballotConfig.getName().equals( ballot.getName() ) )
                {

                    level = "1";

                }

            }

            b = workflowConfig.getBallots2().iterator();

            while ( b.hasNext() )
            {

                BallotConfig ballotConfig = (BallotConfig) b.next();

                if ( ballotConfig.getName().equals( ballot.getName() ) )
                {

                    level = "2";

                }

            }

            b = workflowConfig.getBallots3().iterator();

            while ( b.hasNext() )
            {

                BallotConfig ballotConfig = (BallotConfig) b.next();

                if ( ballotConfig.getName().equals( ballot.getName() ) )
                {

                    level = "3";

                }

            }

        }
        catch ( Exception e )
        {
            // May happen
        }

    }



    public String getMode()
    {
        return mode;
    }



    public String getLevel()
    {
        return level;
    }



    public String getWorkflowDescription()
    {
        return workflowDescription;
    }



    /**
     * Builds a new temporary document on each call, reading the ballot's voter collections fresh
     * rather than caching them.
     */
    public Document createDocument()
    {
        
        Document document = new Document( application );
        document.setType( "BallotStatus" );
        document.setDatastore( "Temp" );
        // Example: workflow id 42 and config id X give "42_X"; with an empty config id the value
        // is "42_".
        document.addValue( "Number", ballot.getWorkflowId() + "_" + workflowConfigId );
        document.addValue( "Workflow", getWorkflowDescription() );
        document.addValue( "Round", getLevel() );
        document.addValue( "Ballot", ballot.getDescription() );
        
        // Names of users who voted yes or no, neither filtered by mayVote nor extended by
        // delegates; used for display and to filter the remaining voters.
        ValueList agree = collectionOf( ballot.getYeah(), false, false );
        ValueList disagree = collectionOf( ballot.getNeah(), false, false );
        ValueList voters = new ValueList();
        
        // Remaining voters are the registered voters who may still vote plus their delegates,
        // minus any name already in the yes or no list. The comparison is on the formatted string,
        // so a name carrying a group or delegation suffix must match including that suffix.
        for ( Value voter: collectionOf( ballot.getRegisteredVoters(), true, true ) )
        {
            
            if ( !agree.contains( voter ) && !disagree.contains( voter ) )
            {
                
                voters.add( voter );
                
            }
            
        }

        // Voters is always added; only the yes and no lists, the mode and the initiation date are
        // gated by the ACL keys below.
        document.addValue( "Voters",
            new Value( voters ) );

        // The Result key gates the yes list, the no list and the mode together.
        if ( application.getAcl().enabledOrNull(
            new BallotStatusKey( "Result" ), true ) )
        {

            document.addValue( "Agree",
                new Value( agree ) );

            document.addValue( "Disagree",
                new Value( disagree ) );

            document.addValue( "BallotMode", getMode() );
            
        }
        
        if ( application.getAcl().enabledOrNull(
            new BallotStatusKey( "InitiationDate" ), true ) )
        {
            
            document.addValue( "InitiationDate",
                new Value( ballot.getInitiationDate() ) );
            
        }
        
        // The template fixes field order and captions and is shared through the session; see
        // getTemplate.
        document.setTemplate( getTemplate(application) );
        
        return document;

    }



    /**
     * Returns the session's Temp/BallotStatus template, building one on first use. The ACL checks
     * here decide which fields the built template holds, so whenever application.getTemplate later
     * returns the registered template, those checks are not repeated in that session.
     */
    private static DocumentTemplate getTemplate( Application application )
    {

        DocumentTemplate template =
            application.getTemplate( "Temp", "BallotStatus" );

        if ( template == null )
        {
            
            Document document = new Document( application );
            document.setType( "BallotStatus" );
            
            if ( application.getAcl().enabledOrNull(
                new BallotStatusKey( "InitiationDate" ), true ) )
            {
                
                // Each field is declared through a byte-valued Value; Voters, Agree and Disagree,
                // which createDocument fills with ValueLists, share one code, and the single-text
                // fields share another.
                document.addValue( "InitiationDate", new Value( (byte) 5 ) );
                
            }
            
            document.addValue( "Number", new Value( (byte) 0 ) );
            document.addValue( "Workflow", new Value( (byte) 0 ) );
            document.addValue( "Round", new Value( (byte) 0 ) );
            document.addValue( "Ballot", new Value( (byte) 0 ) );
            document.addValue( "Voters", new Value( (byte) 7 ) );
            // Caption keys are plain English text set on the prototype field.
            document.setProperty( "Voters", "Caption", "Remaining voters" );
            
            if ( application.getAcl().enabledOrNull(
                new BallotStatusKey( "Result" ), true ) )
            {

                document.addValue( "Agree", new Value( (byte) 7 ) );
                document.setProperty( "Agree", "Caption", "Have agreed" );
                document.addValue( "Disagree", new Value( (byte) 7 ) );
                document.setProperty( "Disagree", "Caption", "Have disagreed" );
                document.addValue( "BallotMode", new Value( (byte) 0 ) );
                
            }
            
            // Marks every field added above as descriptive by index, whichever ACL branches ran,
            // since the loop runs over the current size.
            for ( int i = 0; i < document.size(); i++ )
            {
                
                document.setProperty( i, "Descriptive", new Value( true ) );
                
            }
            
            // Registered with the session so that later lookups can return it instead of building
            // it again.
            template = new DocumentBasedTemplate( document, "Temp", false );
            Templates.addSessionTemplate( application, "Temp", template );
            
        }

        return template;

    }
    
    
    
    /**
     * Flattens voters into a sorted, de-duplicated list of display names. Direct users are
     * filtered by ballot.mayVote only when excludeVoted is set; group members go through userNames
     * with the group's description as suffix. With includeDelegation, every collected user, group
     * members included, adds the users the delegation manager returns for today, named with a
     * "Ballots on behalf of" suffix.
     */
    private ValueList collectionOf( Collection<Voter> workflowUsers,
                                    boolean excludeVoted,
                                    boolean includeDelegation )
    {

        Set<WorkflowUser> voters = new HashSet<WorkflowUser>();
        
        SortedSet<String> names = new TreeSet<String>();

        Iterator<Voter> i = workflowUsers.iterator();
        
        while ( i.hasNext() )
        {
            
            Voter voter = i.next();
            
            if ( voter instanceof WorkflowUserGroup )
            {
                
                WorkflowUserGroup group = (WorkflowUserGroup) voter;
                
                // All group members join the delegation source set before any mayVote check, so
                // their delegates are listed even when the member may no longer vote.
                voters.addAll( group.getUsers() );

                names.addAll( userNames(
                    group.getUsers(), excludeVoted, includeDelegation,
                    group.describe( application ) ) );
                
            }
            else if ( voter instanceof WorkflowUser )
            {
                
                WorkflowUser workflowUser = (WorkflowUser) voter;

                // Reduces to !excludeVoted || mayVote: with excludeVoted false everyone is kept,
                // with it true only users mayVote accepts.
                if ( !excludeVoted || excludeVoted && ballot.mayVote( workflowUser ) )
                {                
                
                    voters.add( workflowUser );
            
                    names.add( userName( workflowUser ) );
                
                }
                
            }

        }
        
        if ( includeDelegation )
        {
        
            DelegationManager delegationManager = DelegationManager.getInstance();
            // Delegations are looked up for the current local date only.
            PureDate today = new PureDate( application.getLocalTime().today().getTime() );
            
            for ( WorkflowUser voter: voters )
            {

                // The localized "Ballots on behalf of <voter>" text takes the place of a group
                // name when delegates are formatted.
                LocalizedString onBehalfOf =
                    new LocalizedString(
                        "Delegation", "Ballots on behalf of $0", userName( voter ) );
                
                Set<WorkflowUser> delegations = new HashSet<WorkflowUser>();
                
                for ( UserId id:
                    delegationManager.getDelegations(
                        (User) voter.getRealUser(), today, false ) )
                {
                    
                    // Ids that no longer resolve to a user are skipped, so stale delegations add
                    // no names.
                    User user =
                        application.getAccessManager().getUserById(
                            id.getClientId(), id.getId() );
                    
                    if ( user != null )
                    {
                        
                        delegations.add( new BsmWorkflowUser( user ) );
                        
                    }
                    
                }

                names.addAll( userNames(
                    delegations, excludeVoted, includeDelegation,
                    onBehalfOf.toString( application ) ) );
                
            }
            
        }
        
        ValueList result = new ValueList();
        
        // The TreeSet gives alphabetical order and removes duplicates, so a user reached twice
        // with the same suffix appears once.
        result.addAll( names, new StringToValueAdapter() );
        
        return result;

    }



    /**
     * Returns formatted names for the given users, recursing into nested groups while keeping the
     * outermost groupName as suffix. The inclusion test passes whenever excludeVoted is false or
     * includeDelegation is true; only with excludeVoted true and includeDelegation false does
     * ballot.mayVote decide. A null groupName leaves the bare name.
     */
    private SortedSet<String> userNames( Collection<WorkflowUser> workflowUsers,
                                         boolean excludeVoted,
                                         boolean includeDelegation,
                                         String groupName )
    {
        
        SortedSet<String> result = new TreeSet<String>();
        
        for ( WorkflowUser workflowUser: workflowUsers )
        {
            
            if ( workflowUser instanceof WorkflowUserGroup )
            {
                
                result.addAll( userNames(
                    ( (WorkflowUserGroup) workflowUser ).getUsers(),
                        excludeVoted, includeDelegation, groupName ) );
                
            }
            else if ( !excludeVoted ||
                includeDelegation ||
                excludeVoted && ballot.mayVote( workflowUser ) )
            {
                
                String userName = userName( workflowUser );
                
                if ( groupName != null )
                {
                    
                    userName += " (" + groupName + ")";
                    
                }
                
                result.add( userName );
                
            }
            
        }
        
        return result;
        
    }



    /**
     * Prefers the directory's DisplayName of the real user, then the user's description when that
     * is null or blank; only a workflow user without a real user keeps its own getName value.
     */
    private String userName( WorkflowUser workflowUser )
    {

        String name = workflowUser.getName();

        User user = (User) workflowUser.getRealUser();

        if ( user != null )
        {

            name = directoryService.getProperty(
                user.getClientId(),
                user, "DisplayName" );

            if ( name == null || name.trim().length() == 0 )
            {

                name = user.getDescription();

            }

        }

        return name;
        
    }



    /**
     * Unlike createDocument, the voter line here omits delegates and does not subtract yes or no
     * voters, and Number shows only the workflow id.
     */
    @Override
    public String toString()
    {
        
        StringList result = new StringList( "\n" );
        
        result.add( "Number: " + ballot.getWorkflowId() );
        result.add( "Workflow: " + getWorkflowDescription() );
        result.add( "Level: " + getLevel() );
        result.add( "Mode: " + getMode() );
        
        result.add( 
            "Voters: " +
            collectionOf( ballot.getRegisteredVoters(), true, false ) );
        
        result.add( 
            "Yeah: " +
            collectionOf( ballot.getYeah(), false, false ) );
        
        result.add( 
            "Neah: " +
            collectionOf( ballot.getNeah(), false, false ) );

        return result.toString();
        
    }
    
    
    
    /**
     * Same traversal as collectionOf, but it collects into a BallotStatusVoters map: direct users
     * are added with no group, while group members and delegates are added under the group
     * description or the "Ballots on behalf of" text. Keeping the groups lets callers subtract
     * votes per group.
     */
    private BallotStatusVoters getVoters( Collection<Voter> workflowUsers,
                                    boolean excludeVoted,
                                    boolean includeDelegation )
    {

        Set<WorkflowUser> voters = new HashSet<WorkflowUser>();
        
        BallotStatusVoters names = new BallotStatusVoters();

        Iterator<Voter> i = workflowUsers.iterator();
        
        while ( i.hasNext() )
        {
            
            Voter voter = i.next();
            
            if ( voter instanceof WorkflowUserGroup )
            {
                
                WorkflowUserGroup group = (WorkflowUserGroup) voter;
                
                voters.addAll( group.getUsers() );

                getVoters(
                    names, group.getUsers(), excludeVoted, includeDelegation,
                    group.describe( application ) );
                
            }
            else if ( voter instanceof WorkflowUser )
            {
                
                WorkflowUser workflowUser = (WorkflowUser) voter;

                // Same test as in collectionOf: excludeVoted false keeps every direct user, true
                // keeps only those mayVote accepts.
                if ( !excludeVoted || excludeVoted && ballot.mayVote( workflowUser ) )
                {                
                
                    voters.add( workflowUser );
                
                    String name = userName( workflowUser );
                    
                    // addUser never overwrites, so a user already reached through a group keeps
                    // that group list.
                    names.addUser( name );
                
                }
                
            }

        }
        
        if ( includeDelegation )
        {
        
            DelegationManager delegationManager = DelegationManager.getInstance();
            PureDate today = new PureDate( application.getLocalTime().today().getTime() );
            
            for ( WorkflowUser voter: voters )
            {

                LocalizedString onBehalfOf =
                    new LocalizedString(
                        "Delegation", "Ballots on behalf of $0", userName( voter ) );
                
                Set<WorkflowUser> delegations = new HashSet<WorkflowUser>();
                
                for ( UserId id:
                    delegationManager.getDelegations(
                        (User) voter.getRealUser(), today, false ) )
                {
                    
                    User user =
                        application.getAccessManager().getUserById(
                            id.getClientId(), id.getId() );
                    
                    if ( user != null )
                    {
                        
                        delegations.add( new BsmWorkflowUser( user ) );
                        
                    }
                    
                }

                // Delegates go through the same per-user helper, with the on-behalf-of text used
                // as their group.
                getVoters(
                    names, delegations, excludeVoted, includeDelegation,
                    onBehalfOf.toString( application ) );
                
            }
            
        }
        
        return names;

    }
    
    
    
    /**
     * Recursive counterpart of userNames: adds each user under groupName, flattening nested groups
     * under the outer name and using the same inclusion test.
     */
    private void getVoters( BallotStatusVoters names,
                            Collection<WorkflowUser> workflowUsers,
                            boolean excludeVoted,
                            boolean includeDelegation,
                            String groupName )
    {
        
        for ( WorkflowUser workflowUser: workflowUsers )
        {
            
            if ( workflowUser instanceof WorkflowUserGroup )
            {
                
                getVoters(
                    names,
                    ( (WorkflowUserGroup) workflowUser ).getUsers(),
                    excludeVoted, includeDelegation,
                    groupName );
                
            }
            else if ( !excludeVoted ||
                includeDelegation ||
                excludeVoted && ballot.mayVote( workflowUser ) )
            {
                
                String userName = userName( workflowUser );
                
                names.addGroup( userName, groupName );
                
            }
            
        }
        
    }
    
    
    
    /*
     * Workflow description of the ballot as a value
     */
    
    public static Value getWorkflowInformation( Application application,
                                           Ballot ballot )
    {

        // Builds a full BallotStatus, config lookup included, only to read its description, which
        // is empty if that lookup throws first.
        DirectoryService directoryService = 
            application.getComponentOfType( DirectoryService.class );
        
        WorkflowContainer workflowContainer = 
            application.getComponentOfType( WorkflowContainer.class );
        
        BallotStatus ballotStatus = new BallotStatus( 
            application, directoryService, ballot, workflowContainer );
        
        return new Value( ballotStatus.getWorkflowDescription() );
        
    }
    
    
    /*
     * Round and remaining voters of the ballot as a value
     */
    
    public static Value getVoterInformation( Application application,
                                       Ballot ballot )
    {

        // Read from a JVM system property on each call, defaulting to true; it switches between
        // one name per line with groups and a comma-separated list of names only.
        boolean withGroup =
            Value.toBoolean(
                System.getProperty(
                    "bsm.ballot.status.VotersWithGroup", "true" ) );

        DirectoryService directoryService =
            application.getComponentOfType( DirectoryService.class );
        
        WorkflowContainer workflowContainer =
            application.getComponentOfType( WorkflowContainer.class );
        
        BallotStatus ballotStatus = new BallotStatus(
            application, directoryService, ballot, workflowContainer );
        
        BallotStatusVoters agree =
            ballotStatus.getVoters(
                ballot.getYeah(), false, false);
        
        BallotStatusVoters disagree =
            ballotStatus.getVoters(
                ballot.getNeah(), false, false);
        
        // Registered voters who may vote plus their delegates; the yes and no sets above are
        // unfiltered and have no delegates.
        BallotStatusVoters voters =
            ballotStatus.getVoters(
                ballot.getRegisteredVoters(), true, true );
        
        // Subtraction works per group: a user stays listed while any of their groups remains
        // unvoted. Example: Alice, registered through G1 and G2, who voted yes as a G1 member
        // remains as "Alice (G2)"; a yes voter listed with no group removes nothing from a user
        // listed with groups.
        voters.removeVoters( agree );
        voters.removeVoters( disagree );
        
        StringBuilder info = new StringBuilder();
        
        // Example with grouping: "<Round> 2:\nAlice (G2)\nBob", and without: "<Round> 2: Alice,
        // Bob", where <Round> is the localized caption.
        info.append(
            Loc.name( "Round" ).toString( application ) + 
                " " + ballotStatus.getLevel() );
        
        info.append( withGroup ? ":\n" : ": " );

        info.append(
            voters.getUserNames( withGroup ) );

        return new Value( info.toString() );
        
    }
    
    
    
    /*
     * Groups that have agreed or disagreed as a value
     */
    
    public static Value getVotedInformation( Application application,
                                       Ballot ballot )
    {

        DirectoryService directoryService =
            application.getComponentOfType( DirectoryService.class );
        
        WorkflowContainer workflowContainer =
            application.getComponentOfType( WorkflowContainer.class );
        
        BallotStatus ballotStatus = new BallotStatus(
            application, directoryService, ballot, workflowContainer );
        
        // Only group names are reported; a voter with no group adds nothing yet still makes the
        // set non-empty, so its heading is printed.
        BallotStatusVoters agree =
            ballotStatus.getVoters(
                ballot.getYeah(), false, false);
        
        BallotStatusVoters disagree =
            ballotStatus.getVoters(
                ballot.getNeah(), false, false);
        
        StringBuilder info = new StringBuilder();

        if ( !agree.isEmpty() ) {
            
            info.append( Loc.name( "Have agreed" ).toString( application ) + ":\n" );
    
            info.append( agree.getGroupNames() );                
            
        }
        
        if ( !disagree.isEmpty() ) {

            info.append( Loc.name( "Have disagreed" ).toString( application ) + ":\n" );

            info.append( disagree.getGroupNames() );                            
            
        }
        
        // A single space rather than an empty string is returned when neither list has entries.
        return new Value( info.length() == 0 ? " " : info.toString() );
        
    }
    
    
    
    /*
     * Comments of the ballot's workflow as a value
     */
    
    public static Value getCommentInformation( Application application,
                                       Ballot ballot )
    {

        Value comment = null;

        try
        {

            // Comments come from the workflow's persisted context data; any failure while loading
            // them is treated as no comment.
            comment =
                new ContextData(
                    application,
                    ballot.getWorkflowId() ).unpersist( "comments" );

        }
        catch ( Exception e)
        {

            // May happen

        }

        // A missing or null comment yields a byte-valued Value instead of text; otherwise the
        // stored text is trimmed.
        if ( comment == null || comment.isNull() ) {
            
            return new Value( (byte) 0 );
            
        }
        else {

            return new Value( comment.stringValue().trim() );
            
        }
        
    }

}
