/*
 * Static helpers that the workflow engine's actions and conditions share. They read required
 * arguments and transient variables. They encode typed values as prefixed strings so they can be
 * kept in a PropertySet, and decode them back into plain objects or Value instances. They look up,
 * check and remove ballots, property sets and workflow entries, and drive approval, rejection and
 * cancellation, which run workflow-class actions, notify, log and then delete the workflow's
 * stored state. The date and number formats are static fields shared by every encode and decode
 * call.
 */
package com.cyteto.v20.workflow.osworkflow.util;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryIterator;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.MalformedDocumentLinkException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.multiclient.impl.AllClients;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.workflow.Ballot;
import com.cyteto.v20.workflow.BallotConfig;
import com.cyteto.v20.workflow.ContextData;
import com.cyteto.v20.workflow.UserManager;
import com.cyteto.v20.workflow.Voter;
import com.cyteto.v20.workflow.Workflow;
import com.cyteto.v20.workflow.WorkflowClass;
import com.cyteto.v20.workflow.WorkflowConfig;
import com.cyteto.v20.workflow.WorkflowContainer;
import com.cyteto.v20.workflow.WorkflowGroup;
import com.cyteto.v20.workflow.WorkflowStandards;
import com.cyteto.v20.workflow.WorkflowUser;
import com.cyteto.v20.workflow.WorkflowUserGroup;
import com.cyteto.v20.workflow.ballot.BallotManager;
import com.cyteto.v20.workflow.ballot.persistence.DocumentBasedBallot;
import com.cyteto.v20.workflow.osworkflow.BsmActionContext;
import com.cyteto.v20.workflow.osworkflow.persistence.DatastoreBasedWorkflowStore;
import com.cyteto.v20.workflow.standard.BallotsAndMail;
import com.cyteto.v20.workflow.user.BsmWorkflowUser;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.StoreException;
import com.opensymphony.workflow.WorkflowException;
import com.opensymphony.workflow.spi.WorkflowEntry;
import com.opensymphony.workflow.spi.WorkflowStore;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OsWorkflowUtils implements WorkflowStandards {

  /**
   * Date-only pattern used for "date:" values, so any time of day is dropped when encoding; also
   * the fallback when parseDateTime gets a string without a time part.
   */
  private static DateFormat dateFormat = new SimpleDateFormat( "yyyyMMdd" );
  private static DateFormat dateTimeFormat = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
  /**
   * Writes at most four-digit-style integer groups without grouping separators and up to eighteen
   * fraction digits, dropping trailing zeros: 3.50 becomes "3.5" and 2.0 becomes "2"; the decimal
   * separator follows the default locale.
   */
  public static final NumberFormat doubleFormat = new DecimalFormat( "####.##################" );

  /**
   * Convenience overload that reports errors under the runtime class of the calling object.
   */
  public static String getArg( Object caller, Map<?, ?> args, String name ) throws WorkflowException {
    return getArg( caller.getClass(), args, name );
  }

  /**
   * Returns the named argument untrimmed, but rejects a missing key and a value that is blank
   * after trimming; the exception message is prefixed with the caller's class name. The map value
   * is cast to String, so a non-String entry fails with ClassCastException instead of
   * WorkflowException.
   */
  public static String getArg( Class<?> caller, Map<?, ?> args, String name ) throws WorkflowException {
    String value = (String) args.get( name );
    if ( value == null )
      throw new WorkflowException( caller.getName() + ": Parameter '" + name + "' missing" );
    if ( value != null && value.trim().length() == 0 )
      throw new WorkflowException( caller.getName() + ": Parameter '" + name + "' may not be empty" );
    return value;
  }

  /**
   * Same as getTransient by class, naming the caller object's class in error messages.
   */
  public static String getTransient( Object caller, Map<?, ?> transientVars, String name ) throws WorkflowException {
    return getTransient( caller.getClass(), transientVars, name );
  }

  /**
   * Mirrors getArg for transient variables: a null or whitespace-only value is rejected, while a
   * value with surrounding blanks is returned as stored.
   */
  public static String getTransient( Class<?> caller, Map<?, ?> transientVars, String name ) throws WorkflowException {
    String value = (String) transientVars.get( name );
    if ( value == null )
      throw new WorkflowException( caller.getName() + ": Transient var '" + name + "' missing" );
    if ( value != null && value.trim().length() == 0 )
      throw new WorkflowException( caller.getName() + ": Transient var '" + name + "' may not be empty" );
    return value;
  }

  /**
   * Expects the transient map to hold the current WorkflowEntry under "entry" and a
   * BsmActionContext under "context"; a missing "context" fails with NullPointerException when its
   * ballot manager is read.
   */
  public static Ballot getBallot( Map<?, ?> transientVars, String ballotName )
      throws com.cyteto.v20.workflow.WorkflowException {
    WorkflowEntry entry = (WorkflowEntry) transientVars.get( "entry" );
    BsmActionContext context = (BsmActionContext) transientVars.get( "context" );
    BallotManager ballotManager = context.getBallotManager();
    return getBallot( ballotManager, entry, ballotName );
  }

  public static Ballot getBallot( BallotManager ballotManager, WorkflowEntry workflow, String ballotName )
      throws com.cyteto.v20.workflow.WorkflowException {
    // Ballots are keyed by the workflow id as a string, so the numeric entry id is converted by
    // string concatenation, e.g. id 42 looks up ballots of workflow "42".
    return ballotManager.getBallot( "" + workflow.getId(), ballotName );
  }

  public static Ballot getBallot( BallotManager ballotManager, String workflowId, String ballotName )
      throws com.cyteto.v20.workflow.WorkflowException {
    return ballotManager.getBallot( workflowId, ballotName );
  }

  public static String formatDate( Date date ) {
    return dateFormat.format( date );
  }

  public static String formatDateTime( Date date ) {
    return dateTimeFormat.format( date );
  }

  public static Date parseDate( String input ) throws ParseException {
    return dateFormat.parse( input );
  }

  /**
   * Tries the full date-time pattern first and, on failure, falls back to the date-only pattern,
   * so both "yyyy-MM-dd HH:mm:ss" and "yyyyMMdd" input are accepted; if both fail, the second
   * ParseException propagates.
   */
  public static Date parseDateTime( String input ) throws ParseException {
    try {
      return dateTimeFormat.parse( input );
    }
    catch ( ParseException ex ) {
      return dateFormat.parse( input );
    }
  }

  public static String formatDouble( Double doubleNumber ) {
    return doubleFormat.format( doubleNumber.doubleValue() );
  }

  /**
   * Encodes an object as "type-prefix:text" so mapStringToObject and mapStringToValue can restore
   * its type. Null and null Values become an empty string, and any unrecognised object falls
   * through to "string:" plus its toString. For example, a Double 1.5 becomes "double:1.5".
   */
  public static String mapObjectToString( Object object ) {
    String string = "";
    if ( object == null )
      string = "";
    else if ( object instanceof Date )
      string = "date:" + formatDate( (Date) object );
    else if ( object instanceof com.cyteto.v20.util.DateTime )
      string = "datetime:" + formatDateTime( ( (com.cyteto.v20.util.DateTime) object ).getTime() );
    else if ( object instanceof Double )
      string = "double:" + formatDouble( (Double) object );
    else if ( object instanceof DocumentLink )
      string = "link:" + ( (DocumentLink) object ).toString();
    else if ( object instanceof Value ) {
      // A Value is unwrapped by its type code: the matching accessor is read and the result is
      // either formatted directly or encoded again by a recursive call. Unlisted codes are encoded
      // through their string value.
      Value value = (Value) object;
      if ( value.isNull() )
        string = "";
      else if ( value.getType() == 0 )
        string = mapObjectToString( value.stringValue() );
      else if ( value.getType() == 4 )
        string = "date:" + formatDate( value.dateValue().getTime() );
      else if ( value.getType() == 5 )
        string = "datetime:" + formatDateTime( value.dateTimeValue().getTime() );
      else if ( value.getType() == 2 )
        string = mapObjectToString( value.doubleValue() );
      else if ( value.getType() == 8 )
        string = mapObjectToString( value.documentLinkValue() );
      else
        string = mapObjectToString( value.stringValue() );
    }
    else
      string = "string:" + object;
    return string;
  }

  /**
   * Reverses mapObjectToString, choosing the branch by prefix. "string:" returns the remainder as
   * is, so "string:link:x" stays the text "link:x". A null input yields an empty string, and text
   * without a known prefix is returned unchanged. Malformed links and unparsable dates or numbers
   * become WorkflowException.
   */
  public static Object mapStringToObject( String string ) throws WorkflowException {
    String value = string;
    if ( value == null )
      return "";
    if ( value.startsWith( "string:" ) ) {
      value = StringUtils.after( value, "string:" );
      return value;
    }
    else if ( value.startsWith( "link:" ) ) {
      value = StringUtils.after( value, "link:" );
      try {
        return new DocumentLink( value );
      }
      catch ( MalformedDocumentLinkException ex ) {
        throw new WorkflowException( ex );
      }
    }
    else if ( value.startsWith( "date:" ) ) {
      value = StringUtils.after( value, "date:" );
      try {
        return parseDate( value );
      }
      catch ( ParseException ex ) {
        throw new WorkflowException( "Cannot store persistent variable in transient storage", ex );
      }
    }
    else if ( value.startsWith( "datetime:" ) ) {
      value = StringUtils.after( value, "datetime:" );
      try {
        return parseDateTime( value );
      }
      catch ( ParseException ex ) {
        throw new WorkflowException( "Cannot store persistent variable in transient storage", ex );
      }
    }
    else if ( value.startsWith( "double:" ) ) {
      value = StringUtils.after( value, "double:" );
      try {
        // Parses with the same shared format used for encoding, so "double:3.5" yields the double
        // 3.5.
        Number number = doubleFormat.parse( value );
        return number.doubleValue();
      }
      catch ( ParseException ex ) {
        throw new WorkflowException( "Cannot store persistent variable in transient storage", ex );
      }
    }
    else
      return value;
  }

  /**
   * Same decoding as mapStringToObject, but wraps each result in a Value. Dates are wrapped as
   * DateTime with an explicit type code, so a decoded "date:" value and a decoded "datetime:"
   * value keep different Value types. A null input produces an empty Value built from a type byte.
   */
  public static Value mapStringToValue( String string ) throws WorkflowException {
    String value = string;
    if ( value == null )
      return new Value( (byte) 0 );
    if ( value.startsWith( "string:" ) ) {
      return new Value( StringUtils.after( value, "string:" ) );
    }
    else if ( value.startsWith( "link:" ) ) {
      try {
        return new Value( new DocumentLink( StringUtils.after( value, "link:" ) ) );
      }
      catch ( MalformedDocumentLinkException ex ) {
        throw new WorkflowException( ex );
      }
    }
    else if ( value.startsWith( "date:" ) ) {
      value = StringUtils.after( value, "date:" );
      try {
        return new Value( new DateTime( parseDate( value ) ), (byte) 4 );
      }
      catch ( ParseException ex ) {
        throw new WorkflowException( "Cannot store persistent variable in transient storage", ex );
      }
    }
    else if ( value.startsWith( "datetime:" ) ) {
      value = StringUtils.after( value, "datetime:" );
      try {
        return new Value( new DateTime( parseDateTime( value ) ), (byte) 5 );
      }
      catch ( ParseException ex ) {
        throw new WorkflowException( "Cannot store persistent variable in transient storage", ex );
      }
    }
    else if ( value.startsWith( "double:" ) ) {
      value = StringUtils.after( value, "double:" );
      try {
        return new Value( doubleFormat.parse( value ).doubleValue() );
      }
      catch ( ParseException ex ) {
        throw new WorkflowException( "Cannot store persistent variable in transient storage", ex );
      }
    }
    else
      return new Value( value );
  }

  /**
   * Copies one variable between the PropertySet and the transient map. With toTransient true, the
   * stored string is decoded into the transient map under targetName; otherwise the transient
   * object is encoded and stored as a property string.
   */
  public static void map( String sourceName, String targetName, Map transientVars, PropertySet ps, boolean toTransient ) throws WorkflowException {
    if ( toTransient ) {
      String value = ps.getString( sourceName );
      transientVars.put( targetName, mapStringToObject( value ) );
    }
    else {
      Object value = transientVars.get( sourceName );
      ps.setString( targetName, mapObjectToString( value ) );
    }
  }

  /**
   * Reads a property string and decodes it into a Value; a property absent from the set reaches
   * mapStringToValue as whatever getString returns for it.
   */
  public static Value unpersist( PropertySet propertySet, String name ) throws WorkflowException {
    String stringValue = propertySet.getString( name );
    return mapStringToValue( stringValue );
  }

  /**
   * Removes the workflow's ballots and then clears its property set; the workflow entry itself is
   * left in the store.
   */
  public static void cleanupWorkflow( ContextData contextData ) {
    deleteBallots( contextData );
    deletePropertySet( contextData );
  }

  /**
   * Resolves the ballot manager through the action context, unlike the overload that looks it up
   * as an application component.
   */
  public static void deleteBallots( ContextData contextData ) {
    BallotManager ballotManager = contextData.getContext().getBallotManager();
    Collection<Ballot> ballots = ballotManager.getWorkflowBallots( contextData.getWorkflowId() );
    Iterator<Ballot> i = ballots.iterator();
    while ( i.hasNext() ) {
      Ballot ballot = i.next();
      ballotManager.delete( ballot );
    }
  }

  public static void deleteBallots( Application application, String workflowId ) {
    BallotManager ballotManager = (BallotManager) application.getComponentOfType( BallotManager.class );
    Collection<Ballot> ballots = ballotManager.getWorkflowBallots( workflowId );
    Iterator<Ballot> i = ballots.iterator();
    while ( i.hasNext() ) {
      Ballot ballot = i.next();
      ballotManager.delete( ballot );
    }
  }

  public static void deletePropertySet( ContextData contextData ) {
    deletePropertySet( contextData.getPropertySet() );
  }

  public static void deletePropertySet( Application application, long workflowId ) {
    DatastoreBasedWorkflowStore workflowStore =
        (DatastoreBasedWorkflowStore) application.getComponentOfType( WorkflowStore.class );
    deletePropertySet( workflowStore.getPropertySet( workflowId ) );
  }

  /**
   * Clears the set by removing every key it reports; the set object itself is not deleted.
   */
  public static void deletePropertySet( PropertySet propertySet ) {
    Iterator i = propertySet.getKeys().iterator();
    while ( i.hasNext() )
      propertySet.remove( (String) i.next() );
  }

  public static void deleteWorkflow( ContextData contextData ) {
    // The string workflow id is turned into the numeric id the store needs through Value.toLong.
    deleteWorkflow( contextData.getApplication(), Value.toLong( contextData.getWorkflowId() ) );
  }

  public static void deleteWorkflow( Application application, long workflowId ) {
    DatastoreBasedWorkflowStore workflowStore =
        (DatastoreBasedWorkflowStore) application.getComponentOfType( WorkflowStore.class );
    // The store must be the datastore-backed implementation; another WorkflowStore component fails
    // the cast with ClassCastException.
    workflowStore.deleteWorfklow( workflowId );
  }

  /**
   * Asks the ballot's workflow class whether the workflow still applies. If it does not, the
   * workflow's ballots, entry and property set are deleted and false is returned. The id is parsed
   * before any lookup, so a non-numeric id is only logged and the ballot is treated as valid; a
   * StoreException also leaves everything in place and returns true.
   */
  public static boolean checkIsStillValid( Application application, Ballot ballot ) {
    try {
      String workflowId = ballot.getWorkflowId();
      long workflowNumber = Long.parseLong( workflowId );
      ContextData context = new ContextData( application, workflowId );
      boolean isValid = context.getWorkflowClass().isStillValid( context );
      if ( isValid )
        return true;
      deleteBallots( application, workflowId );
      deleteWorkflow( application, workflowNumber );
      deletePropertySet( application, workflowNumber );
      return false;
    }
    catch ( NumberFormatException ex ) {
      application.log( ex.getMessage() );
      return true;
    }
    catch ( StoreException ex ) {
      application.log( ex.getMessage() );
      return true;
    }
  }

  /**
   * A limit of 0 makes the iterator's return value always true.
   */
  public static int[] checkWorkflowEntries( Application application, boolean delete ) {
    return checkWorkflowEntries( application, delete, 0 );
  }

  /**
   * 
   * @return invalid, deleted
   */
  public static int[] checkWorkflowEntries( Application application, boolean delete, final int limit ) {
    // Scans every WorkflowEntry across all clients, preloading only Id. An entry counts as invalid
    // when no CurrentStep row refers to it; with delete set, invalid entries are removed. Returns
    // a two-element array: index 0 is the invalid count and index 1 the deleted count.
    Query query = Query.create( false, "WorkflowEntry" );
    query.setClientAccess( AllClients.ALL_CLIENTS );
    SQLDatastore.earlyLoad( query, "Id" );

    // Local class that deliberately shares the name of java.util.Iterator; inside this method the
    // name refers to the class, and its counters are read after the query finishes.
    class Iterator implements QueryIterator {
      int invalid = 0;
      int deleted = 0;
      private int limit;
      private int counter = 0;
      public Iterator( int limit ) {
        this.limit = limit;
      }
      public boolean iterate( Document entry, boolean useAccessControl ) {
        counter++;
        Application application = entry.getApplication();
        Value id = entry.getValue( "Id" );
        // If any current step exists, the workflow entry is okay.
        Query query = Query.create( false, "CurrentStep" );
        query.add( Query.exp( "EntryId", "=", id ) );

        CollectionDocument steps = application.perform( query, "Workflow" );
        if ( steps.getDocumentCount() == 0 ) {
          invalid++;
          if ( delete ) {
            try {
              // A failed delete is logged and not counted, so deleted can be lower than invalid.
              entry.delete( "Shredder" );
              deleted++;
            }
            catch ( Exception ex ) {
              application.log( "could not delete workflow: " + id );
            }
          }
        }

        // Logs once when the first invalid entry is found. Progress is logged every 100 checked
        // entries, except on a call where the invalid count is exactly 1.
        if ( invalid == 1 )
          application.log( "Invalid workflow entries found." );

        else if ( counter % 100 == 0 )
          application.log( "Checked: " + counter + " workflows. Found " + invalid
              + " invalid workflow entries, " + deleted + " deleted." );

        if ( limit <= 0 )
          return true;

        // With limit 10, the result is true for entries 1 to 10 and false once counter reaches 11,
        // after the eleventh entry has already been checked; the value is returned to the
        // datastore query.
        return counter <= limit;
      }
    } ;

    Iterator iterator = new Iterator( limit );

    application.getDatastore( "Workflow" ).query( query, iterator );

    // Results are packed in a fixed order: invalid, then deleted.
    int[] result = new int[2];
    result[0] = iterator.invalid;
    result[1] = iterator.deleted;

    return result;
  }

  /**
   * Returns true when at least one ballot config yields a real voter: a BsmWorkflowUser, or a
   * WorkflowUserGroup with at least one user. An empty config collection returns false. Voter sets
   * of later configs are still loaded after a match, so a bad group there still throws.
   */
  public static boolean hasVoters(
      ContextData contextData,
      int level,
      WorkflowConfig workflowConfig,
      Collection<BallotConfig> ballotConfigs
      ) throws WorkflowException {

    boolean votersFound = false;
  
    if ( ballotConfigs.size() > 0 ) {

      Application application = contextData.getApplication();
      // The initiator's underlying user is passed to the workflow class when it resolves each
      // group into voters.
      User initiator = (User) contextData.getInitiator().getRealUser();

      Iterator<BallotConfig> i = ballotConfigs.iterator();
      // Several ballots
      while ( i.hasNext() ) {
        BallotConfig ballotConfig = i.next();
        WorkflowGroup workflowGroup = null;
        try {
          Set<Voter> voters = new HashSet<Voter>();
          workflowGroup = ballotConfig.getVoters();
          voters.addAll(
              contextData.getWorkflowClass().getVoters(
                  workflowGroup,
                  application,
                  initiator,
                  contextData ) );

          // Once a real voter has been seen, later configs are loaded but not inspected.
          if ( ! votersFound ) {

            // Check if at least one "real" voter found
            Iterator<Voter> j = voters.iterator();
            while ( j.hasNext() ) {
              Voter recipient = (Voter) j.next();
              if ( recipient instanceof BsmWorkflowUser ) {
                votersFound = true;
                continue;
              }
              else if ( recipient instanceof WorkflowUserGroup ) {
                Collection<WorkflowUser> users = ( (WorkflowUserGroup) recipient ).getUsers();
                if ( users.size() > 0 )
                  votersFound = true;
              }
            }
          }
        }
        catch ( IllegalArgumentException ex ) {
          // A group the workflow class rejects with IllegalArgumentException aborts the whole
          // check, and the exception names the group's members.
          throw new WorkflowException( "Invalid voter group '" + workflowGroup.getMembers() + "'", ex );
        }
        catch ( DataNotFoundException ex ) {
          // Voters that cannot be loaded are logged and that ballot is skipped, so the check
          // continues with the remaining configs.
          BsmLogger.logger.error( "Cannot load voters for ballot '"
              + ballotConfig.getDescription() + "'" );
        }
      }
    }
    return votersFound;
  }

  /**
   * True when the document has at least one open ballot, which is how this code detects a running
   * workflow for the document.
   */
  public static boolean hasWorkflows( Document document ) {
    BallotManager ballotManager = (BallotManager) document.getApplication().getComponentOfType( BallotManager.class );

    Collection<Ballot> ballots = ballotManager.getOpenBallotsForDocument( document );
    return ballots.size() > 0;
  }

  /**
   * Collects the ids of workflows with open ballots on the document; a set is used because one
   * workflow can have several ballots.
   */
  public static Collection<String> getWorkflows( Document document ) {
    BallotManager ballotManager = (BallotManager) document.getApplication().getComponentOfType( BallotManager.class );

    Collection<Ballot> ballots = ballotManager.getOpenBallotsForDocument( document );
    Set<String> ids = new HashSet<String>();
    for ( Ballot ballot : ballots )
      ids.add( ballot.getWorkflowId() );

    return ids;
  }

  /**
   * Runs the workflow class's cancel actions first, then removes ballots, the entry and the
   * property set. Any exception is only logged; because the id is parsed after the cancel actions,
   * a non-numeric id leaves all stored data in place.
   */
  public static void cancelWorkflow( Application application, String workflowId ) {
    try {
      WorkflowContainer container = application.getComponentOfType( WorkflowContainer.class );
      WorkflowClass workflow = container.getWorkflowClassById( workflowId );

      ContextData contextData = new ContextData( application, workflowId );
      workflow.cancelActions( contextData );

      long workflowNumber = Long.parseLong( workflowId );
      deleteBallots( application, workflowId );
      deleteWorkflow( application, workflowNumber );
      deletePropertySet( application, workflowNumber );
    }
    catch ( Exception ex ) {
      application.log( ex );
    }
  }

  public static void approveWorkflow(
      Application application,
      String workflowId,
      String comment,
      boolean sendNotifications,
      boolean logEvents ) {
    boolean approve = true;
    approveOrRejectWorkflow(
        approve,
        application,
        workflowId,
        comment,
        sendNotifications,
        logEvents );
  }

  public static void rejectWorkflow(
      Application application,
      String workflowId,
      String comment,
      boolean sendNotifications,
      boolean logEvents ) {
    boolean approve = false;
    approveOrRejectWorkflow(
        approve,
        application,
        workflowId,
        comment,
        sendNotifications,
        logEvents );
  }

  /**
   * Shared body of approveWorkflow and rejectWorkflow. It puts the optional comment and the
   * current application user, as "voter", into the transient variables before running the approval
   * or rejection actions, so those actions and the notifications can read them. It then sends the
   * configured notifications and deletes the ballots and the workflow entry. Any exception is
   * logged and not rethrown, which stops the steps that follow it.
   */
  public static void approveOrRejectWorkflow(
      boolean approve,
      Application application,
      String workflowId,
      String comment,
      boolean sendNotifications,
      boolean logEvents ) {

    try {
      WorkflowContainer container = (WorkflowContainer) application.getComponentOfType( WorkflowContainer.class );
      WorkflowClass workflow = container.getWorkflowClassById( workflowId );
      ContextData contextData = new ContextData( application, workflowId );

      if ( comment != null )
        contextData.getTransientVars().put( "comment", comment );
      contextData.getTransientVars().put(
          "voter",
          new BsmWorkflowUser( application.getUser() ) );

      if ( approve )
        workflow.approvalActions( contextData );
      else
        workflow.rejectionActions( contextData );

      // Send notifications
      WorkflowConfig workflowConfig = contextData.getWorkflowConfig();
      // The notification groups are chosen by outcome: those configured for approval or those
      // configured for rejection.
      Collection<WorkflowGroup> notifications =
          approve
              ? workflowConfig.getNotificationsOnApproval()
              : workflowConfig.getNotificationsOnRejection();
      sendNotifications( contextData, notifications, workflowConfig, approve, sendNotifications, logEvents );
      deleteBallots( application, workflowId );
      deleteWorkflow( application, Long.parseLong( workflowId ) );
    }
    catch ( Exception ex ) {
      application.log( ex );
    }
  }

  /**
   * Mail and the log entry are independent: each is gated by its own flag, and a failure in one is
   * logged without stopping the other. The log entry also needs the config flag for the outcome,
   * e.g. a rejection is logged only when logEvents and getLogOnRejection are both true.
   */
  public static void sendNotifications(
      ContextData contextData,
      Collection<WorkflowGroup> notifications,
      WorkflowConfig workflowConfig,
      boolean approve,
      boolean sendMessages,
      boolean logEvents ) {

    if ( sendMessages )
      try {
        BallotsAndMail.sendApprovalRejectionNotifications(
            contextData,
            notifications,
            approve );
      }
      catch ( Exception ex ) {
        BsmLogger.logger.error( "Error while notifying", ex );
      }

    if ( logEvents ) {
      if ( ( approve && workflowConfig.getLogOnApproval() )
          || ( !approve && workflowConfig.getLogOnRejection() ) ) {
        try {
          String type = approve ? "approve" : "reject";
          String description2 = "";
          // The comment put into the transient variables during approval or rejection becomes the
          // third description, or an empty string when none was given.
          String description3 = (String) contextData.getTransientVars().get( "comment" );
          if ( description3 == null )
            description3 = "";
          BallotsAndMail.workflowLogEntry(
              type,
              description2,
              description3,
              contextData );
        }
        catch ( Exception ex ) {
          BsmLogger.logger.error( "Error while notifying", ex );
        }
      }
    }
  }

  /**
   * A workflow counts as running while any of its stored ballots lacks a result; a workflow with
   * no ballots is reported as not running.
   */
  public static boolean isRunning(
      Workflow workflow,
      BallotManager ballotManager,
      UserManager userManager,
      Application application ) throws com.cyteto.v20.workflow.WorkflowException {

    List ballots = getBallotsForWorkflow(
        workflow,
        ballotManager,
        userManager,
        application );

    boolean allBallotsHaveResult = true;
    for ( int b = 0; b < ballots.size(); b++ ) {
      Ballot ballot = (Ballot) ballots.get( b );
      if ( !ballot.hasResult() )
        allBallotsHaveResult = false;
    }

    return !allBallotsHaveResult;
  }

  /**
   * Loads ballot documents directly from the "Ballots" datastore by WorkflowId and wraps each one
   * in a document-backed Ballot, so the results follow the stored documents rather than the
   * BallotManager's own lookup methods.
   */
  public static List<Ballot> getBallotsForWorkflow(
      Workflow workflow,
      BallotManager ballotManager,
      UserManager userManager,
      Application application ) throws com.cyteto.v20.workflow.WorkflowException {

    List<Ballot> ballots = new ArrayList<Ballot>();

    Query query = Query.create( false, "Ballot" );
    query.setDatastore( "Ballots" );
    query.add( Query.exp( "WorkflowId", "=", new Value( workflow.getId() ) ) );

    CollectionDocument result = application.perform( query );
    for ( int i = 0; i < result.getDocumentCount(); i++ ) {
      Ballot ballot = new DocumentBasedBallot(
          ballotManager,
          userManager,
          result.getDocument( i ) );
      ballots.add( ballot );
    }

    return ballots;
  }
}
