package com.cyteto.v20.workflow;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.workflow.ballot.BallotManager;
import com.cyteto.v20.workflow.ballot.UnregisteredVoterException;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * A ballot of a workflow round: its registered voters agree or disagree, and the pro and contra
 * modes decide when the ballot is won or lost. Once decided, the post vote action moves the
 * workflow on.
 */
public class Ballot {

  protected String clientId;
  protected String id;
  protected String workflowId;
  protected String name;
  protected String description;
  protected Set<Voter> voters = new HashSet<Voter>();
  protected boolean logOnVote;
  protected boolean showAgreeOnly;
  protected BallotMode proMode;
  protected BallotMode contraMode;
  protected WorkflowUser initiator;
  protected Date initiationDate;
  protected int minAgree;
  protected int minDisagree;
  /**
   * Null while the ballot is undecided, then TRUE when won and FALSE when lost.
   */
  protected Boolean result;
  protected Set<Voter> yeah = new HashSet<Voter>();
  protected Set<Voter> neah = new HashSet<Voter>();
  protected WorkflowAction postVoteAction;


  protected Ballot() {
  }


  public Ballot( Ballot ballot ) {
    clientId = ballot.clientId;
    id = ballot.id;
    workflowId = ballot.workflowId;
    name = ballot.name;
    description = ballot.description;
    voters = ballot.voters;
    logOnVote = ballot.logOnVote;
    showAgreeOnly = ballot.showAgreeOnly;
    proMode = ballot.proMode;
    contraMode = ballot.contraMode;
    initiator = ballot.initiator;
    initiationDate = ballot.initiationDate;
    minAgree = ballot.minAgree;
    minDisagree = ballot.minDisagree;
    result = ballot.result;
    yeah = ballot.yeah;
    neah = ballot.neah;
    postVoteAction = ballot.postVoteAction;
  }


  /**
   * A ballot that is decided by all or one of its voters.
   */
  public Ballot( BallotManager ballotManager, String workflowId, String name, String description,
                 Set<Voter> voters, BallotMode proMode, BallotMode contraMode,
                 WorkflowUser initiator, WorkflowAction postVoteAction,
                 Date initiationDate, boolean logOnVote, boolean showAgreeOnly ) {
    this( ballotManager, workflowId, name, description, voters, proMode, contraMode, initiator,
          postVoteAction, 0, 0, initiationDate, logOnVote, showAgreeOnly );
  }


  /**
   * A ballot whose SOME modes need minAgree agreements or minDisagree disagreements.
   */
  public Ballot( BallotManager ballotManager, String workflowId, String name, String description,
                 Set<Voter> voters, BallotMode proMode, BallotMode contraMode,
                 WorkflowUser initiator, WorkflowAction postVoteAction,
                 int minAgree, int minDisagree,
                 Date initiationDate, boolean logOnVote, boolean showAgreeOnly ) {
    // The ballot belongs to the client of the user who started the workflow.
    this.clientId = initiator == null || initiator.getClientId() == null ? "0" : initiator.getClientId();
    this.id = BallotManager.createId( workflowId, name );
    this.workflowId = workflowId;
    this.name = name;
    this.description = description;
    this.voters = new HashSet<Voter>( voters );
    this.proMode = proMode;
    this.contraMode = contraMode;
    this.initiator = initiator;
    this.postVoteAction = postVoteAction;
    this.minAgree = minAgree;
    this.minDisagree = minDisagree;
    this.initiationDate = initiationDate;
    this.logOnVote = logOnVote;
    this.showAgreeOnly = showAgreeOnly;
  }


  public String getId() {
    return id;
  }

  public String getWorkflowId() {
    return workflowId;
  }

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  public WorkflowUser getInitiator() {
    return initiator;
  }

  public Date getInitiationDate() {
    return initiationDate;
  }

  public boolean getShowAgreeOnly() {
    return showAgreeOnly;
  }

  public Set<Voter> getRegisteredVoters() {
    return voters;
  }

  public Set<Voter> getYeah() {
    return yeah;
  }

  public Set<Voter> getNeah() {
    return neah;
  }

  public boolean hasResult() {
    return result != null;
  }

  /**
   * Only meaningful when hasResult() is true.
   */
  public boolean isWon() {
    return result != null && result.booleanValue();
  }


  /**
   * The registered voters the user may still vote for: himself, or the groups he belongs to,
   * as long as they have not voted yet.
   */
  public Set<Voter> getVoters( WorkflowUser user ) {
    Set<Voter> found = new HashSet<Voter>();
    for ( Voter voter : voters ) {
      if ( yeah.contains( voter ) || neah.contains( voter ) ) {
        continue;
      }
      if ( voter instanceof WorkflowUserGroup ) {
        for ( WorkflowUser member : ( (WorkflowUserGroup) voter ).getUsers() ) {
          if ( sameUser( member, user ) ) {
            found.add( voter );
          }
        }
      }
      else if ( voter instanceof WorkflowUser && sameUser( (WorkflowUser) voter, user ) ) {
        found.add( voter );
      }
    }
    return found;
  }


  public boolean mayVote( WorkflowUser user ) {
    return !hasResult() && !getVoters( user ).isEmpty();
  }


  private static boolean sameUser( WorkflowUser a, WorkflowUser b ) {
    if ( a == null || b == null ) {
      return false;
    }
    if ( a.equals( b ) ) {
      return true;
    }
    return a.getId() != null && a.getId().equals( b.getId() )
        && a.getRealUser() != null && a.getRealUser().equals( b.getRealUser() );
  }


  /**
   * Registers the vote for every voter the voting user (or his delegator) stands for, decides the
   * ballot when a mode is reached, stores it and, if performPostVoteAction is set and the ballot
   * was decided by this vote, performs the post vote action on the workflow.
   */
  public void vote( Vote vote, ActionContext actionContext, boolean performPostVoteAction )
      throws WorkflowException, UnregisteredVoterException, VoteInvalidException {

    if ( hasResult() ) {
      throw new WorkflowHasEndedException();
    }

    WorkflowUser votingUser = vote.getDelegator() != null ? vote.getDelegator() : vote.getVoter();
    Set<Voter> votingFor = getVoters( votingUser );
    if ( votingFor.isEmpty() ) {
      throw new UnregisteredVoterException( "User '" + votingUser + "' is not a voter of ballot '" + id + "'" );
    }

    Application application = actionContext.getApplication();
    WorkflowContainer workflowContainer = application.getComponentOfType( WorkflowContainer.class );

    ContextData contextData;
    try {
      contextData = new ContextData( application, workflowId );
    }
    catch ( com.opensymphony.workflow.StoreException | NumberFormatException ex ) {
      throw new WorkflowException( "Cannot load workflow '" + workflowId + "' of ballot '" + id + "'", ex );
    }
    WorkflowClass workflowClass = contextData.getWorkflowClass();

    try {
      workflowClass.beforeVote( contextData, this, vote );
    }
    catch ( com.opensymphony.workflow.WorkflowException ex ) {
      throw new WorkflowException( "Vote on ballot '" + id + "' failed", ex );
    }

    if ( vote.isAgree() ) {
      yeah.addAll( votingFor );
    }
    else {
      neah.addAll( votingFor );
    }

    if ( isReached( proMode, yeah.size(), minAgree ) ) {
      result = Boolean.TRUE;
    }
    else if ( isReached( contraMode, neah.size(), minDisagree ) ) {
      result = Boolean.FALSE;
    }
    else if ( yeah.size() + neah.size() >= voters.size() ) {
      // everybody has voted, but the pro mode was not reached
      result = Boolean.FALSE;
    }

    BallotManager.getInstance( application ).store( this );

    try {
      workflowClass.afterVote( contextData, this, vote );
    }
    catch ( com.opensymphony.workflow.WorkflowException ex ) {
      throw new WorkflowException( "Vote on ballot '" + id + "' failed", ex );
    }

    if ( performPostVoteAction && hasResult() && postVoteAction != null ) {
      Workflow workflow = new Workflow( application, workflowContainer,
          workflowContainer.getConfiguration(), contextData.getWorkflowName(), workflowId );
      workflow.performAction( postVoteAction, actionContext, new HashMap() );
    }
  }


  private boolean isReached( BallotMode mode, int votes, int minimum ) {
    if ( mode == BallotMode.ONE ) {
      return votes >= 1;
    }
    if ( mode == BallotMode.SOME ) {
      return votes >= minimum;
    }
    return !voters.isEmpty() && votes >= voters.size();
  }

}
