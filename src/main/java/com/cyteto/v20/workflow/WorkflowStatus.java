/*
 * Builds a read-only snapshot of one workflow instance for display or reporting. The static create
 * method gathers the workflow's ballots, resolves each voter (users, and groups expanded into
 * their users) to directory employee links, and derives the yes, no and not-voted sets. It also
 * reads the initiator, the related document and the stored property set, and computes the days
 * elapsed from the timestamp encoded in the workflow id. After construction the fields are never
 * reassigned, but the getters hand out the internal collections directly.
 */
package com.cyteto.v20.workflow;

import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.workflow.ballot.BallotManager;
import com.cyteto.v20.workflow.osworkflow.util.OsWorkflowUtils;
import com.opensymphony.module.propertyset.PropertySet;

import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class WorkflowStatus {

  private final List<BallotStatus> ballotStatuses;
  private final boolean running;
  private final Set<Value> votedYes;
  private final Set<Value> votedNo;
  private final Set<Value> notVoted;
  private final Set<Value> allVoters;
  private final DocumentLink relatedDocumentLink;
  private final DocumentLink initiatorLink;
  private final ValueList properties;
  private final int daysRunning;
  private final String workflowId;
  private final String workflowName;
  private final DateTime timestamp;


  /**
   * Every ballot feeds the same three sets, so an employee registered on several ballots appears
   * once in each set.
   */
  public static WorkflowStatus create( Workflow workflow, BallotManager ballotManager, WorkflowContainer workflowContainer, UserManager userManager,
                                       DirectoryService directoryService, Application application, DateTime today )
    throws WorkflowException, com.opensymphony.workflow.WorkflowException {

    Set<Value> votedYes = new HashSet<Value>();
    Set<Value> votedNo = new HashSet<Value>();
    Set<Value> registeredVoters = new HashSet<Value>();

    List<BallotStatus> ballotStatuses = new ArrayList<BallotStatus>();

    List<Ballot> ballots = getBallotsForWorkflow( workflow, ballotManager, userManager, application );

    // Stays true when there are no ballots, so a workflow with no ballots is reported as not
    // running.
    boolean allBallotsHaveResult = true;

    for( Ballot ballot: ballots ) {

      BallotStatus ballotStatus = new BallotStatus( application, directoryService, ballot, workflowContainer );

      ballotStatuses.add( ballotStatus );

      // Voters with no directory document are skipped, so these sets can be smaller than the
      // ballot's own voter counts.
      votedYes.addAll( getEmployeesForVoters( ballot.getYeah(), directoryService ) );
      votedNo.addAll( getEmployeesForVoters( ballot.getNeah(), directoryService ) );

      registeredVoters.addAll( getEmployeesForVoters( ballot.getRegisteredVoters(), directoryService ) );

      if( ! ballot.hasResult() ) {
        allBallotsHaveResult = false;
      }
    }

    Set<Value> allVoters = new HashSet<Value>();
    allVoters.addAll( votedYes );
    allVoters.addAll( votedNo );
    allVoters.addAll( registeredVoters );

    // Everyone who voted yes or no on any ballot is removed, so a voter who answered only one of
    // two ballots is not counted as not voted.
    Set<Value> notVoted = new HashSet<Value>( allVoters );

    for( Value voter: allVoters ) {
      if( votedYes.contains( voter ) || votedNo.contains( voter ) ) {
        notVoted.remove( voter );
      } 
    }

    ContextData contextData = new ContextData( application, workflow.getId() );

    DocumentLink relatedDocumentLink = contextData.getWorkflowClass().getRelatedDocument( contextData );

    WorkflowUser initiatorUser = contextData.getInitiator();

    // Null when the initiator has no real user or the directory cannot remap them.
    DocumentLink employeeLink = getEmployee( initiatorUser, directoryService );

    PropertySet propertySet = contextData.getPropertySet();

    ValueList properties = new ValueList();

    Collection keys = propertySet.getKeys();

    for( Object key: keys ) {

      // Each property becomes one "key=value" string; a null key is written as "null" but looked
      // up with the empty string.
      properties.add( key + "=" + propertySet.getString( key == null ? "" : key.toString() ) );
    }

    // The workflow id must be numeric, because it is parsed as a long and used as the start time.
    DateTime timestamp = new DateTime( Value.toLong( workflow.getId() ) );

    // Counts calendar days between the two local dates, so a start on the 3rd seen on the 5th
    // gives 2, whatever the time of day. The result is negative if today is earlier than the
    // start.
    int daysRunning = (int) timestamp.getLocalDate().until( today.getLocalDate(), ChronoUnit.DAYS );

    return new WorkflowStatus( workflow.getId(), workflow.getWorkflowName(), ballotStatuses, ! allBallotsHaveResult, timestamp, daysRunning, votedYes, votedNo, notVoted, allVoters,
      relatedDocumentLink, employeeLink, properties );
  }

  public WorkflowStatus( String workflowId, String workflowName, List<BallotStatus> ballotStatuses, boolean running, DateTime timestamp, int daysRunning, Set<Value> votedYes, Set<Value> votedNo, Set<Value> notVoted,
    Set<Value> allVoters, DocumentLink relatedDocumentLink, DocumentLink initiatorLink, ValueList properties ) {

    this.workflowId = workflowId;
    this.workflowName = workflowName;
    this.ballotStatuses = ballotStatuses;
    this.running = running;
    this.timestamp = timestamp;
    this.daysRunning = daysRunning;
    this.votedYes = votedYes;
    this.votedNo = votedNo;
    this.notVoted = notVoted;
    this.allVoters = allVoters;
    this.relatedDocumentLink = relatedDocumentLink;
    this.initiatorLink = initiatorLink;
    this.properties = properties;
  }

  public boolean isRunning() {
    return running;
  }

  public Set<Value> getVotedYes() {
    return votedYes;
  }

  public Set<Value> getVotedNo() {
    return votedNo;
  }

  public Set<Value> getNotVoted() {
    return notVoted;
  }

  public Set<Value> getAllVoters() {
    return allVoters;
  }

  private static List<Ballot> getBallotsForWorkflow( Workflow workflow, BallotManager ballotManager, UserManager userManager, Application application )
    throws WorkflowException {

    return OsWorkflowUtils.getBallotsForWorkflow( workflow, ballotManager, userManager, application );
  }

  /**
   * Concatenates the resolved employees of all voters in order; duplicates are kept here and only
   * collapse in the caller's sets.
   */
  private static Collection<Value> getEmployeesForVoters( Collection<Voter> voters, DirectoryService directoryService ) {

    List<Value> employees = new ArrayList();

    for( Voter voter: voters ) {
      employees.addAll( getEmployeesForVoter( voter, directoryService ) );
    }

    return employees;
  }

  /**
   * A group is expanded recursively through its users. A voter that is neither a user nor a group
   * contributes no employees.
   */
  private static Collection<Value> getEmployeesForVoter( Voter voter, DirectoryService directoryService ) {

    List<Value> employees = new ArrayList();

    if( voter instanceof WorkflowUser ) {

      WorkflowUser workflowUser = (WorkflowUser) voter;

      DocumentLink workflowEmployee = getEmployee( workflowUser, directoryService );

      if( workflowEmployee != null ) {
        employees.add( new Value( workflowEmployee ) );
      }

    } else if( voter instanceof WorkflowUserGroup ) {

      WorkflowUserGroup workflowUserGroup = (WorkflowUserGroup) voter;

      for( WorkflowUser workflowUser: workflowUserGroup.getUsers() ) {
        employees.addAll( getEmployeesForVoter( workflowUser, directoryService ) );
      }
    }

    return employees;
  }

  /**
   * Casts the real user to User before asking the directory to map it to an employee document.
   * Returns null when either step yields nothing.
   */
  private static DocumentLink getEmployee( WorkflowUser workflowUser, DirectoryService directoryService ) {

    Object realUser = workflowUser.getRealUser();

    if( realUser != null ) {

      Document initiatorDocument = directoryService.remapUser( (User) realUser );

      if( initiatorDocument != null ) {

        return initiatorDocument.createDocumentLink();
      }
    }

    return null;
  }

  public List<BallotStatus> getBallotStatuses() {
    return ballotStatuses;
  }

  public DocumentLink getRelatedDocumentLink() {
    return relatedDocumentLink;
  }

  public DocumentLink getInitiatorLink() {
    return initiatorLink;
  }

  public ValueList getProperties() {
    return properties;
  }

  public int getDaysRunning() {
    return daysRunning;
  }

  public String getWorkflowId() {
    return workflowId;
  }

  public String getWorkflowName() {
    return workflowName;
  }

  public DateTime getTimestamp() {
    return timestamp;
  }
}
