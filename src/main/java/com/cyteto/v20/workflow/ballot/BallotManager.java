/*
 * Manages the workflow ballots of one owner: it stores, loads, deletes and queries ballot
 * documents in the "Ballots" datastore, with a ballot cache in front of single loads and a static
 * per-user cache of open ballot ids. A vote first resolves the ballot through getBallot and then
 * hands a SimpleVote to the ballot's own vote method. Each successful store, and every delete,
 * updates a static change timestamp and clears the open-ballot cache for all users, so the lists
 * are rebuilt on the next getOpenBallots call. Delegations are handled by asking each delegator's
 * own BallotManager, which is obtained through a UserApplication and kept per UserId.
 */
package com.cyteto.v20.workflow.ballot;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.User;
import com.cyteto.v20.access.UserId;
import com.cyteto.v20.access.delegation.DelegationManager;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreContainer;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.ChangeState;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.multiclient.ClientAccess;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.collections.SoftHashMap;
import com.cyteto.v20.util.time.PureDate;
import com.cyteto.v20.workflow.ActionContext;
import com.cyteto.v20.workflow.Ballot;
import com.cyteto.v20.workflow.ContextData;
import com.cyteto.v20.workflow.UserManager;
import com.cyteto.v20.workflow.Vote;
import com.cyteto.v20.workflow.VoteInvalidException;
import com.cyteto.v20.workflow.WorkflowException;
import com.cyteto.v20.workflow.WorkflowHasEndedException;
import com.cyteto.v20.workflow.WorkflowProperties;
import com.cyteto.v20.workflow.WorkflowUser;
import com.cyteto.v20.workflow.ballot.base.SimpleVote;
import com.cyteto.v20.workflow.ballot.persistence.BallotCache;
import com.cyteto.v20.workflow.ballot.persistence.DocumentBasedBallot;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Manages all ballots of one user
 * 
 */
public class BallotManager implements ApplicationComponent {

    /**
     * Static, so it is shared by every manager. A store or delete by any user moves it forward,
     * and getTimestamp reports it as the last change. It holds System.currentTimeMillis of the
     * latest change, and 0 before the first one.
     */
    private static long timestamp = 0;

    protected WorkflowUser owner;

    /**
     * Delegators' managers keyed by UserId. getDelegatorManager fills this lazily, and nothing
     * here removes entries.
     */
    private Map<UserId, BallotManager> delegators = new HashMap<>();

    protected DelegationManager delegationManager;

    private static Logger logger = Logger.getLogger( "bsm.workflow" );

    private Datastore datastore;

    private UserManager userManager;

    private ClientAccess clientAccess;

    private BallotCache ballotCache;

    // Caches open ballot ids for each user
    private static Map<WorkflowUser, List<String>> openBallots = new SoftHashMap<>();

    public BallotManager (
            DatastoreContainer datastores,
            UserManager userManager,
            WorkflowUser owner,
            ClientAccess clientAccess,
            BallotCache ballotCache,
            DelegationManager delegationManager ) {

        this.owner = owner;
        this.delegationManager = delegationManager;

        // All loads, queries, saves and deletes in this class go through the datastore named
        // "Ballots".
        this.datastore = datastores.get( "Ballots" );
        this.userManager = userManager;
        this.clientAccess = clientAccess;
        this.ballotCache = ballotCache;

    }

    /**
     * Register an agreement or disagreement.
     *
     * @param votingDialogData - may be null
     */
    public void vote(
            String comment, // the general comment property of a workflow,
            // which has been changed
            boolean agree,
            String ballotId,
            ActionContext actionContext,
            WorkflowProperties workflowProperties,
            Document votingDialogData, // may be null
            WorkflowUser delegator)
            throws WorkflowException, UnregisteredVoterException,
            WorkflowHasEndedException, VoteInvalidException {

        // The ballot is looked up first. A null result means it is not cached and was not found or
        // was denied, and it becomes WorkflowHasEndedException below.
        Ballot ballot = getBallot( ballotId );

        String lastComment = null;
        if ( votingDialogData != null ) {
            // lastComment is only the dialog's own "Comment" field. The comment parameter carries
            // the full workflow comment text, and both go into the vote.
            lastComment = votingDialogData.stringValue( "Comment" );
        }

        if ( ballot == null ) {
            throw new WorkflowHasEndedException();
        }

        Vote vote = new SimpleVote(
                owner,
                delegator,
                agree,
                lastComment,
                comment,
                workflowProperties,
                votingDialogData );

        ballot.vote( vote, actionContext, true );

    }

    /**
     * Static method for ballot id
     */
    public static String createId( String workflowId, String name ) {
        // For example, createId("wf42", "Approval") gives "wf42_Approval". getBallot(workflowId,
        // name) uses the same form as the key of the Ballot document.
        return workflowId + "_" + name;
    }

    protected void dirty() {
        timestamp = System.currentTimeMillis();
    }

    /**
     * Returns time stamp of last change. Includes changes in delegators
     * 
     * @param today the day for which delegations are looked up
     * @param considerDelegations - iff true, include delegations
     */
    public long getTimestamp( DateTime today, boolean considerDelegations ) {

        // Because timestamp is static, this value already covers changes made through any manager.
        long result = timestamp;
        if ( !considerDelegations ) {
            return result;
        }

        for ( User delegator : delegationManager.getDelegators(
                (User) owner.getRealUser(),
                new PureDate( today ) ) ) {

            BallotManager delegatorManager = getDelegatorManager(
                    delegator );
            // Delegator managers are asked with false, so only direct delegators count and their
            // own delegations are not followed. The result is the largest timestamp seen, for
            // example max(1000, 1500) = 1500.
            result = Math.max(
                    result,
                    delegatorManager.getTimestamp( today, false ) );
        }
        return result;
    }

    /**
     * Gets all open ballots of a delegator, using the delegator's ballot manager.
     * 
     * @param delegator
     *            The user who delegated someone
     */
    public List<String> /* ids */getOpenBallots( User delegator ) {

        // Ids are filtered by the delegator as owner, because the delegator's own manager does the
        // lookup.
        BallotManager delegatorManager = getDelegatorManager( delegator );
        return delegatorManager.getOpenBallots();

    }

    private BallotManager getDelegatorManager( User delegator ) {

        // The first call for a delegator builds a UserApplication and takes its BallotManager
        // component. Later calls reuse the map entry.
        UserId delegatorId = new UserId( delegator );

        BallotManager delegatorManager = delegators.get( delegatorId );
        if ( delegatorManager == null ) {

            Application delegatorApplication = new UserApplication( delegator );
            delegatorManager = delegatorApplication.getComponentOfType(
                    BallotManager.class );
            delegators.put( delegatorId, delegatorManager );

        }
        return delegatorManager;

    }

    /**
     * Returns number of open ballots, including delegations
     * 
     * @param day
     *            The day for which delegations are looked up
     */
    public int getAllOpenBallotCount( DateTime day ) {

        // The result adds the owner's open ballots to those of each delegator active on the given
        // day. An id listed both for the owner and for a delegator counts once per list, so it
        // counts twice.
        int openBallotCount = getOpenBallots().size();
        for ( User delegator : delegationManager.getDelegators(
                (User) owner.getRealUser(),
                new PureDate( day ) ) ) {

            openBallotCount += getOpenBallots( delegator ).size();

        }

        return openBallotCount;

    }

    /**
     * This is the same as getAllOpenBallotCount without the owner's own ballots. For example, two
     * delegators with 3 and 1 open ballots give 4.
     */
    public int getOpenDelegationBallotCount( DateTime day ) {

        int openBallotCount = 0;
        for ( User delegator : delegationManager.getDelegators(
                (User) owner.getRealUser(),
                new PureDate( day ) ) ) {

            openBallotCount += getOpenBallots( delegator ).size();

        }

        return openBallotCount;

    }

    /**
     * A fresh document is built from the global "Ballots"/"Ballot" template and filled from the
     * ballot. Its link is then probed in the datastore to choose between insert and update.
     */
    public void store( Ballot ballot )
            throws WorkflowException {

        Document document = Templates.getGlobalTemplate(
                "Ballots",
                "Ballot" ).createNew( datastore.getApplication(), datastore );
        document.setApplication( datastore.getApplication() );

        new DocumentBasedBallot( ballot ).fillIn( document );

        boolean insert = false;

        DocumentLink link = document.createDocumentLink();
        // Access control is switched off so that the existence probe is not filtered by the
        // current user's rights.
        link.setAccessControl( false );

        try {

            // Check whether the ballot already exists
            datastore.load( clientAccess.getClientId(), link );

        } catch ( DataNotFoundException ex ) {

            // Only DataNotFoundException marks an insert. An AccessException leaves insert false,
            // so the save is treated as an update.
            insert = true;

        } catch ( AccessException e ) {

            // Access rights ignored

        }

        try {

            if ( !insert ) {

                // An existing document is flagged NeedUpdate so that save updates it instead of
                // adding a second record.
                document.setChangeState( ChangeState.NeedUpdate );

            }
            document.save( true );

            // These run only after the save succeeds. They advance the shared timestamp, make the
            // cached ballot the stored one and drop every user's cached open-ballot list.
            dirty();
            ballotCache.add( ballot );
            openBallots.clear();

        } catch ( BsmException ex ) {

            // When the save fails, the caches stay unchanged and the caller gets a
            // WorkflowException.
            throw new WorkflowException( "Cannot store ballot", ex );

        }

    }

    /**
     * Load a ballot
     * 
     * @param workflowId
     *            The workflow which owns the ballot
     */
    public Ballot getBallot( String workflowId, String name )
            throws WorkflowException {

        return getBallot( createId( workflowId, name ) );

    }

    /**
     * Load a ballot from persistence
     * 
     * @param ballotId
     */
    public Ballot getBallot( String ballotId )
            throws WorkflowException {

        // The cache is tried first. On a miss, the document is read by datastore name, type
        // "Ballot" and the ballot id as key.
        Ballot ballot = ballotCache.getBallot( ballotId );

        if ( ballot != null ) {
            return ballot;
        }

        DocumentLink link = new DocumentLink(
                datastore.getName(),
                "Ballot",
                Value.create( ballotId ) );
        link.setAccessControl( false );

        try {

            ballot = new DocumentBasedBallot(
                    userManager,
                    datastore.load( clientAccess.getClientId(), link ).getDocument() );
            // The loaded ballot is cached, so the next call for this id skips the datastore.
            ballotCache.add( ballot );
            return ballot;

        } catch ( DataNotFoundException ex ) {

            // Missing and denied ballots both give null, so callers cannot tell them apart.
            return null;

        } catch ( AccessException ex ) {

            return null;

        }

    }

    /**
     * Gets all open ballots of owner
     * 
     * @return ids of open ballots
     */
    public List<String> getOpenBallots() {

        // The lock covers only the map get and put. Building the list runs outside it.
        List<String> openBallotsForUser = null;

        synchronized (openBallots) {
            openBallotsForUser = openBallots.get( owner );
        }

        if ( openBallotsForUser == null ) {

            openBallotsForUser = new ArrayList<>();

            // Candidate ids come from the ballot cache. An id is kept only if it loads, has no
            // result yet and lists at least one voter for the owner.
            for ( String id : ballotCache.getOpenBallots(
                    this,
                    datastore ) ) {

                try {

                    Ballot ballot = getBallot( id );

                    if ( ballot != null ) {

                        if ( !ballot.hasResult() ) {

                            if ( ballot.getVoters( owner ).size() > 0 ) {

                                openBallotsForUser.add( id );

                            }

                        }

                    }

                } catch ( WorkflowException ex ) {

                    // An id that fails to load is logged and skipped. The list cached below is
                    // then stored without it.
                    logger.error( "Error loading ballog: " + id, ex );

                }

            }
            synchronized (openBallots) {
                openBallots.put( owner, openBallotsForUser );
            }

        }
        // A copy is returned, so callers can change the list without touching the cached one.
        return new ArrayList<>( openBallotsForUser );

    }

    /**
     * All Ballot documents with a matching WorkflowId are converted directly, bypassing the ballot
     * cache, and ballots that already have a result are included. Documents that cannot be
     * converted are logged and left out.
     */
    public Collection<Ballot> getWorkflowBallots( String id ) {

        List<Ballot> result = new ArrayList<>();
        Query query = Query.create( false, "Ballot" );
        query.add( Query.exp( "WorkflowId", "=", new Value( id ) ) );
        query.setSpecialProperty( "SQL_LoadAll", Value.TRUE() );

        for ( Document ballotDocument : datastore.query( query ) ) {

            try {

                Ballot ballot = new DocumentBasedBallot(
                        userManager,
                        ballotDocument );
                result.add( ballot );

            } catch ( WorkflowException ex ) {

                logger.error( "Cannot load ballot from document: "
                        + ballotDocument.debug(), ex );

            }

        }

        return result;

    }

    public void delete( Ballot ballot ) {

        // The ballot is located by the same id key and with access control off, as in getBallot.
        DocumentLink link = new DocumentLink(
                datastore.getName(),
                "Ballot",
                Value.create( ballot.getId() ) );
        link.setAccessControl( false );

        try {

            Document ballotDocument = datastore.load( clientAccess.getClientId(),
                    link ).getDocument();

            ballotDocument.delete(
                    true,
                    true, // Also move to shredder
                    "Shredder" );

        } catch ( DataNotFoundException | AccessException ex ) {

            // Nothing to delete

        } catch ( DatastoreException ex ) {

            logger.error( "Cannot delete ballot '" + ballot.getId() + "'", ex );

        } catch ( ApplicationException ex ) {

            logger.error( "Cannot delete ballot '" + ballot.getId() + "'", ex );

        } finally {

            // The finally block runs even when the document was missing or the delete failed. The
            // timestamp, the ballot-cache entry and the open-ballot lists are therefore
            // invalidated in every case.
            dirty();
            ballotCache.remove( ballot.getId() );
            openBallots.clear();

        }

    }

    /**
     * Every Ballot document is loaded without a filter. An open ballot is kept when its workflow's
     * related document link equals a link to the given document, so the cost grows with the total
     * number of ballots.
     */
    public Collection<Ballot> getOpenBallotsForDocument( Document document ) {

        List<Ballot> ballots = new ArrayList<>();
        DocumentLink thisDocumentLink = new DocumentLink( document );

        Query query = Query.create( false, "Ballot" );
        query.setSpecialProperty( "SQL_LoadAll", Value.TRUE() );
        CollectionDocument all = datastore.query( query );

        for ( int i = 0; i < all.getDocumentCount(); i++ ) {

            Document ballotDocument = all.getDocument( i );

            try {

                Ballot ballot = new DocumentBasedBallot(
                        userManager,
                        ballotDocument );

                if ( ballot.hasResult() == false ) {

                    // The workflow context is built in the given document's application, not in
                    // the datastore's.
                    ContextData contextData = new ContextData(
                            document.getApplication(),
                            ballot.getWorkflowId() );
                    DocumentLink relatedBasisDocumentLink = contextData.getWorkflowClass().getRelatedDocument(
                            contextData );

                    if ( thisDocumentLink.equals( relatedBasisDocumentLink ) ) {

                        ballots.add( ballot );

                    }

                }

            } catch ( WorkflowException ex ) {

                // Documents that fail with any of the three caught exception types are logged and
                // skipped, and the scan goes on.
                logger.error( "Cannot load ballot from document: "
                        + ballotDocument.debug(), ex );

            } catch ( NumberFormatException ex ) {

                logger.error( "Cannot load ballot from document: "
                        + ballotDocument.debug(), ex );

            } catch ( com.opensymphony.workflow.WorkflowException ex ) {

                logger.error( "Cannot load ballot from document: "
                        + ballotDocument.debug(), ex );

            }

        }

        return ballots;

    }

    /**
     * Every Ballot document is loaded, with the query sorted on InitiationDate. Open ballots whose
     * initiator's real user equals the given user are kept, in query order.
     */
    public Collection<Ballot> getInitiated( Application application, User user ) {

        List<Ballot> ballots = new ArrayList<>();

        Query query = Query.create( false, "Ballot" );
        query.setSpecialProperty( "SQL_LoadAll", Value.TRUE() );
        query.sort( "InitiationDate", false );
        CollectionDocument all = datastore.query( query );

        for ( int i = 0; i < all.getDocumentCount(); i++ ) {

            Document ballotDocument = all.getDocument( i );

            try {

                Ballot ballot = new DocumentBasedBallot(
                        userManager,
                        ballotDocument );

                if ( ballot.hasResult() == false ) {

                    WorkflowUser initiator = ballot.getInitiator();

                    if ( user.equals( initiator.getRealUser() ) ) {

                        ballots.add( ballot );

                    }

                }

            } catch ( WorkflowException ex ) {

                logger.error( "Cannot load ballot from document: "
                        + ballotDocument.debug(), ex );

            } catch ( NumberFormatException ex ) {

                logger.error( "Cannot load ballot from document: "
                        + ballotDocument.debug(), ex );

            }

        }

        return ballots;

    }

    /**
     * The manager is looked up as a component of the given application.
     */
    public static BallotManager getInstance( Application application ) {

        return application.getComponentOfType( BallotManager.class );

    }

}
