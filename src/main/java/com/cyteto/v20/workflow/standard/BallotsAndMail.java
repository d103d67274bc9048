/*
 * Opens ballots for one level of an OSWorkflow run, composes the subjects and bodies of the mails
 * that announce ballots and results, and decides whether a set of ballots was won or lost. create
 * is the main path: it takes the level's ballot configs, resolves voters through the workflow
 * class, builds each Ballot with createBallot and its texts with createMessages, queues mails on
 * the application's CollectedWorkflowMails component, sends them, and finally stores the ballots
 * through the BallotManager. The notification methods build text from workflow properties
 * unpersisted from ContextData, from a StateFlow pattern or from a Velocity template via
 * mergeText, and all end in sendNotifications, which queues one mail per WorkflowGroup and sends
 * once. The remaining helpers write event-log entries and collect the fields, documents and
 * actions shown in the voting view.
 */
package com.cyteto.v20.workflow.standard;

import com.cyteto.v20.J;
import com.cyteto.v20.access.User;
import com.cyteto.v20.access.UserId;
import com.cyteto.v20.access.delegation.DelegationManager;
import com.cyteto.v20.access.model.IndividualAccessRights;
import com.cyteto.v20.application.Action;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.chart.ActionResult;
import com.cyteto.v20.common.constants.BinaryBooleanOperator;
import com.cyteto.v20.common.constants.NotificationType;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.DataItem;
import com.cyteto.v20.document.DatedValue;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.figures.FigureAgeDefinition;
import com.cyteto.v20.figures.FigureParam;
import com.cyteto.v20.figures.base.BasicParam;
import com.cyteto.v20.figures.constants.FigureAgeMode;
import com.cyteto.v20.gui.velocity.util.VelocityUtils;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.stateflow.StateFlow;
import com.cyteto.v20.stateflow.StateWorkflow;
import com.cyteto.v20.util.Fileset;
import com.cyteto.v20.util.HtmlUtils;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.time.PureDate;
import com.cyteto.v20.workflow.Ballot;
import com.cyteto.v20.workflow.BallotConfig;
import com.cyteto.v20.workflow.BallotMode;
import com.cyteto.v20.workflow.CollectedWorkflowMails;
import com.cyteto.v20.workflow.ContextData;
import com.cyteto.v20.workflow.ExecutionContext;
import com.cyteto.v20.workflow.Voter;
import com.cyteto.v20.workflow.VoterResolver;
import com.cyteto.v20.workflow.WorkflowAction;
import com.cyteto.v20.workflow.WorkflowClass;
import com.cyteto.v20.workflow.WorkflowConfig;
import com.cyteto.v20.workflow.WorkflowContainer;
import com.cyteto.v20.workflow.WorkflowField;
import com.cyteto.v20.workflow.WorkflowGroup;
import com.cyteto.v20.workflow.WorkflowProperties;
import com.cyteto.v20.workflow.WorkflowStandards;
import com.cyteto.v20.workflow.WorkflowUser;
import com.cyteto.v20.workflow.WorkflowUserGroup;
import com.cyteto.v20.workflow.ballot.BallotManager;
import com.cyteto.v20.workflow.ballot.gui.VotingViewAction;
import com.cyteto.v20.workflow.base.SimpleWorkflowField;
import com.cyteto.v20.workflow.eventlog.EventLog;
import com.cyteto.v20.workflow.osworkflow.AdapterWorkflowException;
import com.cyteto.v20.workflow.osworkflow.SimpleWorkflowAction;
import com.cyteto.v20.workflow.osworkflow.util.OsWorkflowUtils;
import com.cyteto.v20.workflow.user.BsmWorkflowUser;
import com.cyteto.v20.workflow.user.ExternalWorkflowUser;
import com.opensymphony.workflow.WorkflowException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Standard Workflow conditions, Validators, Pre- and PostFunctions.
 * to be called from OSWorkflow.
 */

public class BallotsAndMail
  implements WorkflowStandards {

  /**
   * Used only by workflowLogEntry to report a failed log entry; every other failure in this class
   * goes to BsmLogger.logger.
   */
  private static Logger logger = Logger.getLogger( "bsm.workflow" );

  // -- Worker ------------------------------------------------------------
  
  /**
   * Create all the Ballots for a certain level and perform chart.
   * Todo: add permission/condition perform chart in Ballot
   * @return true
   */
    public static boolean create( int level, ContextData contextData ) 
    throws WorkflowException {
		
	// The same Application serves voter resolution, captions, local time and the shared mail
	// component for every ballot created in this call.
	Application application = contextData.getApplication();
        // Set before any ballot or mail is produced, so the flag covers the whole create run,
        // including the final store step.
        application.currentTransaction().setStoppable( false );

        WorkflowConfig workflowConfig = contextData.getWorkflowConfig();
        Collection<BallotConfig> ballotConfigs = null;
        boolean showAgreeOnly = false;
        
        // Levels 1 and 2 have their own ballot sets and agree-only flags, and every level above 2
        // shares the third set. For example, level 5 reads getBallots3 and getShowAgreeOnly3.
        if ( level==1 ) {
            ballotConfigs = workflowConfig.getBallots1(); 
            showAgreeOnly = workflowConfig.getShowAgreeOnly1();
        }
        else if ( level==2 ) {
            ballotConfigs = workflowConfig.getBallots2(); 
            showAgreeOnly = workflowConfig.getShowAgreeOnly2();
        }
        else if ( level>2 ) {
            ballotConfigs = workflowConfig.getBallots3(); 
            showAgreeOnly = workflowConfig.getShowAgreeOnly3();
        }
        // Ballots are only collected here and are not persisted inside the loop. They are stored
        // together at the end, and only when OsWorkflowUtils.hasVoters agrees.
        List<Ballot> ballotsList = new ArrayList<Ballot>();
        
        // With no configs for the level, no ballot is created and no mail is queued, but the
        // next-level notifications below are still sent.
        if ( ballotConfigs.size()>0 ) {
        
            // The mail component is shared by the application. Mails are queued with add for every
            // ballot and delegate and then go out in one send after the loop, so the internal
            // voting link must be set before the first add.
            CollectedWorkflowMails collectedMails = contextData.getApplication().
            getComponentOfType( CollectedWorkflowMails.class);
            collectedMails.setInternalVotingLink( workflowConfig.
            getInternalVotingLink() );
        
            // The initiator is passed to getVoters so that a voter group can be resolved relative
            // to the person who started the workflow.
            User initiator = (User) contextData.getInitiator().getRealUser();
            // Numbers the ballots in their sub messages. It advances only when a ballot was
            // created and mailed, so a skipped config leaves no gap. For example, configs A (no
            // voters), B and C produce "Ballot 1" for B and "Ballot 2" for C.
            int index = 1;
               
        
            for ( BallotConfig ballotConfig: ballotConfigs ) {

            	// Declared outside the try block so that the IllegalArgumentException handler can
            	// name the group's members in its message.
            	WorkflowGroup workflowGroup = null;
            	
                // now create the Ballot
                try {
                    
                    // Voting links need both the config flag and the workflow class's consent; the
                    // result is passed unchanged to every mail of this ballot.
                    boolean createVotingLinks = createVotingLinks( contextData, workflowConfig );
                    
                    // A HashSet removes voters that the group resolution returns more than once,
                    // so nobody is balloted or mailed twice for the same ballot.
                    Set<Voter> voters = new HashSet<Voter>();
                    workflowGroup = ballotConfig.getVoters();
                    voters.addAll( contextData.getWorkflowClass().getVoters( workflowGroup, 
                    		application, initiator, contextData ) );

                    // These references go with every mail of this ballot, including the delegate
                    // mail. The list holds the related document link only when the config asks for
                    // it.
                    Collection<Value> references = new ArrayList<Value>();
                    if ( workflowConfig.getAddRelatedDocumentLink() ) {
                        Value link = new Value( contextData.getWorkflowClass().getRelatedDocument( contextData ) );
                        references.add( link );
                    }

                    // A config without a voter group, or whose group resolves to nobody, creates
                    // no ballot and sends no mail, and the index is not advanced.
                    if ( (workflowGroup!=null) && (voters.size()>0) ) {
                    	
                        // create the ballot
                        Ballot ballot = createBallot( contextData, voters, ballotConfig, 
                        showAgreeOnly );
                        ballotsList.add( ballot );

                        // createMessages returns the short, long and sub message in that order.
                        // The long message is null when a configured init message has been moved
                        // into the sub message.
                        String[] messages = createMessages( application,
                        	ballot, contextData, workflowConfig, ballotConfig, index );
                        String shortMessage  = messages[0];
                        String longMessage = messages[1];
                        String subMessage = messages[2];
                                               
                        // Switches delivery from one mail for all voters to one mail per voter as
                        // soon as any auto-performed action runs for an external voter.
                        boolean mailForeachVoter = false;

                        // optionally collect file sets from automatic charts
                        List<Fileset> files = new ArrayList<Fileset>();
                        
                        // Holds the file sets produced for each external voter, so that each of
                        // them receives only the charts rendered for them.
                        Map<Voter, List<Fileset>> voterFiles = new HashMap<Voter, List<Fileset>>();
                        
                        // optionally perform chart of class     
                        if ( workflowConfig.getPerformChartInBallot() ) {
                        	           
                    		// The workflow class is looked up by the new ballot's workflow id on
                    		// the WorkflowContainer component rather than taken from contextData.
                    		WorkflowContainer workflowContainer = application.getComponentOfType( WorkflowContainer.class );
                    		WorkflowClass workflowClass =  workflowContainer.
                    			getWorkflowClassById( ballot.getWorkflowId() );

                        	// Each auto-perform action runs once for every external voter, with
                        	// that voter's document link in the transient var "externalVoter", so
                        	// the action can render per-voter output. Only valid results
                        	// contribute files.
                        	for ( Action action: workflowClass.getActions() ) {
                        		if ( action.getAutoPerform() ) {
                        			
                        			for ( Voter voter: voters ) {
                        				if ( voter instanceof ExternalWorkflowUser ) {
                        					
                        					mailForeachVoter = true;
                            				Value externalVoter = ((ExternalWorkflowUser)voter).getDocumentLink();
                            				// The value is overwritten for each external voter and
                            				// is not removed after the loop.
                            				contextData.getTransientVars().put( "externalVoter", externalVoter );
                            				
                                            // The ballot is passed to the action so that its
                                            // output can refer to the ballot being opened.
                                            ActionResult actionResult = workflowClass.performAction( action, ballot, contextData );       
                                            if ( (actionResult!=null) && ( actionResult.getValid() ) ) {
                                            	List<Fileset> f = voterFiles.get( voter );
                                            	if ( f==null ) {
                                            		f = new ArrayList<Fileset>();
                                            		voterFiles.put( voter, f );
                                            	}
                                                f.add( actionResult.getFiles() );
                                            }
                        				}
                        			}
                        			
                        			// Once the flag is true it stays true for every later action
                        			// of this ballot, so from then on actions run only per
                        			// external voter. With internal voters only, each action runs
                        			// once and its files go into the shared list.
                        			if ( !mailForeachVoter ) {

                                        ActionResult actionResult = workflowClass.performAction( action, ballot, contextData );       
                                        if ( (actionResult!=null) && ( actionResult.getValid() ) ) {
                                            files.add( actionResult.getFiles() );
                                        }
                        			}
                        		}
                        	}
                        }
                        
                        // An unknown notification type name makes forName throw
                        // ClassNotFoundException, which is ignored, so DEFAULT is kept.
                        NotificationType notification = NotificationType.DEFAULT;
                        try {
                            notification = NotificationType.forName( 
                            		workflowGroup.getNotificationType() );
                        }
                        catch (ClassNotFoundException ex) {
                            // ignore
                        }
                        
                                                
                        // In per-voter mode every voter gets a separate mail, internal voters
                        // included.
                        if ( mailForeachVoter ) {
                        	               			
                			for ( Voter voter: voters ) {
                				Set<Voter> v = new HashSet<Voter>();
                				v.add( voter );
                				
                            	// Voters without chart output, such as internal voters, get an
                            	// empty list. That list is not stored back into voterFiles.
                            	List<Fileset> f = voterFiles.get( voter );
                            	if ( f==null ) {
                            		f = new ArrayList<Fileset>();
                            	}
                				
                                collectedMails.add( contextData.getApplication(), 
                                		v, references, shortMessage, 
                						subMessage, longMessage, 
                                		notification,
                                		createVotingLinks, 
                                		ballot.getId(),
                                		f
                						);
                			}
                			
                			// Advanced once per ballot, not once per voter mail.
                			index++; // increase index for next ballots
                        }
                        else {
                        	
                            // Without external voters, one mail goes to the whole voter set with
                            // the files shared by all voters.
                            collectedMails.add( contextData.getApplication(), 
                            		voters, references, shortMessage, 
            						subMessage, longMessage, 
                            		notification,
                            		createVotingLinks, 
                            		ballot.getId(),
                            		files
            						);
                            index++; // increase index for next ballots
                        }

          
                        // Delegates of the voters get an extra mail with the same texts, ballot id
                        // and voting-link setting. It carries the shared files list, which stays
                        // empty in per-voter mode.
                        Set<Voter> delegations = getDelegations( application, voters );
                        if ( delegations.isEmpty()==false ) {
                            collectedMails.add( contextData.getApplication(), 
                            		delegations, references, shortMessage, 
                            		subMessage, longMessage,
                            		notification,
                            		createVotingLinks,
                                    ballot.getId(),
                                    files);
                        }                 
                    }
                }

                catch(IllegalArgumentException ex) {
                    // An IllegalArgumentException from voter resolution or ballot creation ends
                    // the whole create call, so no ballot of this level is stored and no queued
                    // mail is sent.
                    throw new WorkflowException( "Invalid voter group '"+workflowGroup.getMembers()+"'", ex );
                }
                catch ( DataNotFoundException ex ) {
                    // A missing voter document skips only this config; the remaining configs are
                    // still processed.
                    BsmLogger.logger.error( "Cannot load voters for ballot '" + ballotConfig.getDescription() + "'" );
                }
            }
            
            try {
                // Send failures are logged and swallowed, so the ballots below are still stored
                // even when no mail went out.
                collectedMails.send( application.getLocalTime() );
            } 
            catch ( Exception ex ) {
                BsmLogger.logger.error( "Error while notifying", ex );
            }
        }
        
        
        // send optional additional notification
        try {
            // Level notifications are independent of ballots and are attempted even when the level
            // has no ballot configs; their failures are only logged.
            sendNextLevelNotifications( contextData, level );
        } 
        catch ( Exception ex ) {
            BsmLogger.logger.error( "Error while notifying", ex );
        }


        // persist ballots for which there are votes
        if ( OsWorkflowUtils.hasVoters( 
        		contextData, level, workflowConfig, ballotConfigs ) ) {

            // The BallotManager comes from the execution context of this workflow step rather than
            // from the application.
            BallotManager ballotManager = contextData.getContext().getBallotManager();

            for ( Iterator<Ballot> i = ballotsList.iterator(); i.hasNext(); ) {
                try {
                    // Ballots are stored in creation order.
                    ballotManager.store( i.next() );
                }
                catch (com.cyteto.v20.workflow.WorkflowException ex ) {
                    // A failed store stops the loop, so the remaining ballots stay unstored and
                    // the engine receives the failure as a WorkflowException.
                    throw new AdapterWorkflowException( ex );
                }
            }
        }
        
        // Returns true in every case that does not throw, so the workflow condition or function
        // calling it never fails on its result.
        return true;
    }

  
  // -- Helper ------------------------------------------------------------
  
  /**
   * Find all valid delegations for person to vote for persons in voters.
   * @param application
   * @param voters
   * @return
   */
  private static Set<Voter> getDelegations( Application application, Set<Voter> voters ) {
      
      // Expands the voters into real users, asks the DelegationManager for the ids of those
      // delegating ballot notifications to others on today's date, resolves each id to a user, and
      // wraps each delegate that is not already a voter as a BsmWorkflowUser.
      DelegationManager delegationManager = DelegationManager.getInstance();
      // Only the date part of the application's local time is used, so a delegation is judged by
      // the calendar day, not the time of day.
      PureDate today = new PureDate( application.getLocalTime().today().getTime() );
      
      Set<Voter> delegations = new HashSet<Voter>();
      
      Set<WorkflowUser> workflowUsers = new HashSet<WorkflowUser>();
      
      for ( Voter voter: voters ) {
    	  
    	  // A group voter contributes all of its member users. Voters that are neither groups nor
    	  // WorkflowUsers are not considered for delegation.
    	  if ( voter instanceof WorkflowUserGroup ) {
    		  workflowUsers.addAll( ((WorkflowUserGroup)voter).getUsers() );
    	  }
    	
    	  else if ( voter instanceof WorkflowUser ) {
    		workflowUsers.add( (WorkflowUser)voter );
    	  }    	
      }

      // This set is both the source of delegation lookups and the exclusion list for delegates.
      Set<User> users = new HashSet<User>();
      
      for ( WorkflowUser workflowUser: workflowUsers ) {
      	users.add( (User) workflowUser.getRealUser() );
      }      
      
      Iterator<User> i = users.iterator();
      while ( i.hasNext() ) {
          User user = i.next();
          Iterator<UserId> j = delegationManager.getDelegationsForBallotNotification( 
        		  user, today ).iterator();
          while ( j.hasNext() ) {
              UserId id = j.next();
              // The id is resolved within its own client id, so a delegate can belong to another
              // client than the voter.
              User delegation = application.getAccessManager().getUserById( id.getClientId(), id.getId() );
              
              // Unknown ids are skipped, and a delegate who is a voter already is skipped too, so
              // they are not mailed twice. For example, if A delegates to B and B is also a voter,
              // only the voter mail reaches B.
              if ( (delegation!=null) && (!users.contains( delegation ))) {
                  delegations.add( new BsmWorkflowUser( delegation ) );
              }
          }
      }
      
      return delegations;
  }

  
  /**
   * Builds the long ballot message. State workflows with a long pattern in the StateFlow under
   * "stateFlowConfig" get that pattern with its $name placeholders filled from the document linked
   * under "genericDocument". All others get the standard text: workflow description, ballot
   * description, fields flagged for the long message, and a non-blank persisted comment, on
   * separate lines.
   */
  public static String createWorkflowLongMessage( ContextData contextData, BallotConfig ballotConfig )
  throws WorkflowException {

	  Application application = contextData.getApplication();

	  StringBuffer result = new StringBuffer();

	  boolean useStandardMessage = true;

	  WorkflowClass workflowClass = contextData.getWorkflowClass();
	  // Only StateWorkflow classes look at a StateFlow; without one, or without a long pattern,
	  // the standard message is built.
	  if ( workflowClass instanceof StateWorkflow ) {		  
		  Map<?, ?> transientVars = contextData.getTransientVars();
		  StateFlow stateFlow = (StateFlow) transientVars.get( "stateFlowConfig" );
		  
		  if ( (stateFlow!=null) && (stateFlow.getLongMessagePattern()!=null) ) {

			  useStandardMessage = false;

			  String message = stateFlow.getLongMessagePattern().toString( application );

			  // replace placeholders with values      

			  DocumentLink link = (DocumentLink) transientVars.get( "genericDocument" );
			  Document document = null;
			  try {
				  document = application.load( link );
			  } catch ( DataNotFoundException e ) {
				  application.log( e, "Error loading StateFlow document" );
			  }

			  // Each field of the document becomes the regex "\$name" and is replaced by its
			  // localized value. Fields are handled in document order and names are matched as
			  // plain text, so "$Amount" also matches the start of "$AmountNet". For example,
			  // "Order $Amount" with Amount shown as "1,000.00" becomes "Order 1,000.00".
			  for ( int i = 0; i < document.size(); i++ ) {
				  String name = document.getName( i );
				  String value = document.getLocalizedValue( i );
				  Matcher matcher = Pattern.compile("\\$"+name ).matcher( message );
				  message = matcher.replaceAll( value );
			  }

			  result.append( message );
		  }	  
	  }	  


	  if ( useStandardMessage ) {

		  // The first line combines the localized "Workflow" caption with the workflow description
		  // translated through the "Event" caption group.
		  result.append( application.getCaption( "Workflow", "Workflow" ) + 
				  		": " + application.getCaption( "Event", 
				  		contextData.getWorkflowConfig().getDescription() ) );
		  

		  result.append( "\n" );
		  result.append( application.getCaption( "Workflow", "Ballot" ) + 
		  		": " + application.getCaption( "Workflow",
			  			ballotConfig.getDescription() ) );

		  // add top level workflow field values

		  for ( int i = 0; i < workflowClass.getWorkflowProperties().size(); i++ ) {
			  
			  // Only fields flagged for the long message are listed. Each value is unpersisted
			  // from the workflow state and formatted by the field's DocumentField, one "Caption:
			  // value" line per field.
			  WorkflowField field = workflowClass.getWorkflowProperties().get( i );

			  if ( field.getShowInLongMessage() ) {
				  Value value = contextData.unpersist( field.getPropertyName() );
				  result.append( "\n" + field.getDocumentField().getCaption().toString( application ) +
						  ": " + field.getDocumentField().formatAndLocalize( application, value ) );
			  }
		  }


		  Value comment = contextData.unpersist( "comments" );
		  // Only the persisted "comments" value is used here, and a blank comment adds no line.
		  if ( (comment!=null) && (comment.stringValue().trim().length() > 0 ) ) {
				  result.append( "\n" + application.getCaption( "Document", "Comment" ) +
						  ": " + comment );
		  }
	  }

	  return result.toString();
  }

  /**
   * Builds the long message for approval, rejection and level notifications. It never uses a
   * StateFlow pattern or a ballot line. The description is optional, field lines follow as in the
   * standard long message, and the comment may come from transient vars.
   */
  public static String createLongMessage( ContextData contextData, boolean addWorkflowDescription )
  throws WorkflowException { 
	  
	  Application application = contextData.getApplication();
	  
	  StringBuffer result = new StringBuffer();

	  if ( addWorkflowDescription ) {
		  result.append( application.getCaption( "Workflow", "Workflow" ) + 
		  		": " + application.getCaption( "Event", 
			  			contextData.getWorkflowConfig().getDescription() ) );
		  result.append( "\n" );
	  }
	  
	  // add top level workflow field values
	  
	  for ( int i = 0; i < contextData.getWorkflowClass().getWorkflowProperties().size(); i++ ) {
		  WorkflowField field = contextData.getWorkflowClass().getWorkflowProperties().get( i );
		  if ( field.getShowInLongMessage() ) {
			  Value value = contextData.unpersist( field.getPropertyName() );
			  result.append( "\n" + field.getDocumentField().getCaption().toString( application ) +
					": " + field.getDocumentField().formatAndLocalize( application, value ) );
		  }
	  }

	  // The comment is taken from the persisted value first. The transient var is read only when
	  // nothing was persisted.
	  String comment = null;
	  
	  Value value = contextData.unpersist( "comments" );
	  if ( value!=null  ) {
		  comment = value.stringValue();
	  }
	  // A persisted but empty comment is not null, so it does not fall back to the transient var.
	  if ( comment==null ) {
		  // comment not persisted, take it from transient vars
		  // only do this on request
		  if ( Value.toBoolean(
			     System.getProperty( "bsm.workflow.ballot_message_with_comment", "0" )) ) {
			  // The fallback is off unless the system property
			  // bsm.workflow.ballot_message_with_comment reads as true; its default "0" keeps it
			  // off.
			  Object obj = contextData.getTransientVars().get( "comments" );
			  if ( obj!=null ) {
				  comment = (String)obj;
			  }
		  }
	  }
	  
	  // A blank comment from either source adds no line.
	  if ( (comment!=null) && (comment.trim().length() > 0 ) ) {		  
		  result.append( "\n" + application.getCaption( "Document", "Comment" ) +
				  ": " + comment );
	  }
	  
	  return result.toString();
  }

  /**
   * Builds the short message used as subject and description. State workflows with a short
   * StateFlow pattern get it filled from the generic document as in the long message. Otherwise
   * the single-line event description is optionally followed either by the workflow class's
   * message pattern filled with field values, or by the values of fields flagged for the short
   * message.
   */
  public static String createWorkflowShortMessage( ContextData contextData, boolean addWorkflowDescription )
  throws WorkflowException { 
	  
	  Application application = contextData.getApplication();
	  
	  StringBuffer result = new StringBuffer();
	  
	  boolean useStandardMessage = true;

	  WorkflowClass workflowClass = contextData.getWorkflowClass();
	  if ( workflowClass instanceof StateWorkflow ) {
		  
		  Map<?,?> transientVars = contextData.getTransientVars();
		  StateFlow stateFlow = (StateFlow) transientVars.get( "stateFlowConfig" );
		  
		  if ( (stateFlow!=null) && (stateFlow.getShortMessagePattern()!=null) ) {

			  useStandardMessage = false;

			  String message = stateFlow.getShortMessagePattern().toString( application );

			  // replace placeholders with values      

			  DocumentLink link = (DocumentLink) transientVars.get( "genericDocument" );
			  Document document = null;
			  try {
				  document = application.load( link );
			  } catch ( DataNotFoundException e ) {
				  application.log( e, "Error loading StateFlow document" );
			  }

			  for ( int i = 0; i < document.size(); i++ ) {
				  String name = document.getName( i );
				  String value = document.getLocalizedValue( i );
				  Matcher matcher = Pattern.compile("\\$"+name ).matcher( message );
				  message = matcher.replaceAll( value );
			  }

			  result.append( message );
		  }	  
	  }	  
		  
	  
	  if ( useStandardMessage ) {
	  
		  // sep puts exactly one space between parts and none in front of the first. For example,
		  // the description "Leave request" with the fields "Smith" and "3 days" gives "Leave
		  // request Smith 3 days"; without the description it gives "Smith 3 days".
		  String sep = "";
		  
		  if ( addWorkflowDescription ) {
			  // The description is passed through HtmlUtils.singleLine before it becomes the first
			  // part.
			  result.append( HtmlUtils.singleLine( application.getCaption( "Event", 
					  contextData.getWorkflowConfig().getDescription() ) ) );
			  
			  sep = " ";
		  }
		  
		  LocalizedString messagePattern = contextData.getWorkflowClass().getMessagePattern();
		  String message = (messagePattern==null) ? 
			  null : messagePattern.toString( application );
		  
		  // if workflow defines a message pattern, replace all field names
		  // in pattern with the field value and create the short message
		  // this way the entire workflow class can control the short message
		  
		  Map<String,String> values = new HashMap<String,String>();
		  
		  // Every property is unpersisted and formatted, even those not shown. With a pattern, all
		  // of them become placeholder values whatever their show-in-short-message flag says.
		  for ( int i = 0; i < contextData.getWorkflowClass().getWorkflowProperties().size(); i++ ) {
			  WorkflowField field = contextData.getWorkflowClass().getWorkflowProperties().get( i );
			  Value value = contextData.unpersist( field.getPropertyName() );
			  String stringValue = field.getDocumentField().formatAndLocalize( application, value );
			  
			  if ( message!=null ) {
				  values.put( field.getPropertyName(), stringValue );
			  }
			  else {
				  // no message -> short message contains field if show in short message == true
				  if ( field.getShowInShortMessage() ) { 
					  result.append( sep + stringValue );
					  sep = " ";
				  }
			  }
		  }
		  
		  if ( message!=null ) {
			  // HashMap iteration order is not defined, so placeholders are replaced in no fixed
			  // order.
			  Iterator<Map.Entry<String, String>> i = values.entrySet().iterator();
			  while ( i.hasNext() ) {
				  Map.Entry<String, String> entry = i.next();
				  String name = entry.getKey();
				  String value = entry.getValue();
			   	  Matcher matcher = Pattern.compile("\\$"+name ).matcher( message );
			   	  message = matcher.replaceAll( value );
			  }
			  
			  // The filled pattern follows the description with one space.
			  result.append( sep + message );	  
			  sep = " ";
		  }
	  }
	  
	  return result.toString();
  }
  
  /**
   * True only when the workflow config asks for voting links and the workflow class accepts them
   * for that config.
   */
  private static boolean createVotingLinks( ContextData contextData,  WorkflowConfig workflowConfig ) {
	 return workflowConfig.getCreateVotingLinks() &&
	 contextData.getWorkflowClass().getCreateVotingLinks( workflowConfig );  
  }
  
  /**
   * Returns the short, long and sub message in that order. A configured init subject replaces the
   * default short message, and a configured init message replaces the standard long text and then
   * moves into the sub message, leaving the long message null. Without it the sub message is the
   * "Ballot" caption plus index, for example "Ballot 2".
   */
  private static String[] createMessages( 
		  Application application, Ballot ballot, ContextData contextData, 
		  WorkflowConfig  workflowConfig, BallotConfig ballotConfig, int index )
  throws WorkflowException {
      
      String shortMessage =
              createWorkflowShortMessage( contextData, true );
         
      // check for init notification message and subject
      
      String subject = workflowConfig.getInitNotificationSubject();
      String message = workflowConfig.getInitNotificationMessage();
      
      if ( subject!=null ) {
    	  // The configured subject is merged with this ballot, so its template can use ballotId.
    	  shortMessage = mergeText( ballot, contextData, subject );
      }
      
      if ( message!=null ) {
    	  message = mergeText( ballot, contextData, message );
      }

      String longMessage = message;
      if ( longMessage==null ) {
    	  longMessage = createWorkflowLongMessage( contextData, ballotConfig );
      }
      
      // When the config asks for voting links but the class refuses them, a localized note is
      // appended after a blank line. This happens before the swap below, so with a configured
      // message the note ends up in the sub message.
      if ( workflowConfig.getCreateVotingLinks() && !createVotingLinks( contextData, workflowConfig ) ) {
          longMessage += "\n\n" + Loc.local( "Workflow", "External voting is not supported" ).
          toString( application );
      }

      String subMessage = contextData.getApplication().getCaption( "Workflow", "Ballot" ) +
                      " " + index;
      
      // a configured message replaces the sub message
      if ( message!=null ) {
    	  // The configured message is sent as the sub message, and the null long message signals
    	  // that there is no separate body.
    	  subMessage = longMessage;
    	  longMessage = null;
      }
      
      String[] messages = new String[3];
      messages[0] = shortMessage;
      messages[1] = longMessage;
      messages[2] = subMessage;
      
      return messages;
  }

  /**
   * Merges a Velocity template with a context map. The map holds the application, the related
   * document, the client id, the short message as "description", the initiation date, the
   * initiator's document and name when found, the ballot id when a ballot is given, every workflow
   * property as a formatted string, and a non-blank comment.
   */
  private static String mergeText( Ballot ballot, ContextData contextData, String text )
  throws WorkflowException {

	  Application application = contextData.getApplication();

	  WorkflowProperties workflowProperties = contextData.getWorkflowClass().getWorkflowProperties();      

	  // create context map

	  Map<String,Object>data = new HashMap<String, Object>();
	  // The map contains itself under "context", so a template can reach every entry through that
	  // key.
	  data.put( "context", data );
	  data.put( "application", application );
	  data.put( "document", contextData.getWorkflowClass().loadRelatedDocument( contextData ) );
	  data.put( "clientId", application.getClientId() );
	  data.put( "description", createWorkflowShortMessage( contextData, true ) );
	  data.put( "initiation_date", contextData.getInitiationDate() );

	  // provide initiator

	  Document initiator = getInitiator(contextData);
	  if ( initiator!=null ) {
		  data.put( "initiator", initiator );
		  data.put( "initiator_name", getInitiatorName( initiator ) );
	  }

	  if ( ballot!=null ) {
		  data.put( "ballotId", ballot.getId() );
	  }

	  // add workflow field values

	  for ( int i = 0; i < workflowProperties.size(); i++ ) {
		  WorkflowField field = workflowProperties.get( i );
		  String name = field.getPropertyName();
		  // Reserved keys are set first and win over same-named properties. For example, a
		  // property named "description" does not replace the short message under that key.
		  if ( !data.containsKey( name ) ) {
			  Value value = contextData.unpersist( name );
			  String localizedValue = 
				  field.getDocumentField().formatAndLocalize( application, value ); 
			  data.put( name,
					  localizedValue );

		  }
	  }

	  // add comment if provided

	  Value value = contextData.unpersist( "comments" );
	  if ( value!=null  ) {
		  if ( value.stringValue().trim().length() > 0 ) {		  
			  // The raw string value is put here, not one formatted by a field, and only when it
			  // is not blank.
			  data.put( "comments", value.stringValue() );
		  }
	  }

	  return VelocityUtils.mergeString( application, text, data );
  }

  /**
   * Loads the initiator's "Employee" document from the "Default" store, keyed by the user name.
   * Returns null when the initiator has no real user, and callers check the result for null before
   * use.
   */
  private static Document getInitiator( ContextData contextData ) throws WorkflowException {

	  Application application = contextData.getApplication();

	  User user = (User) contextData.getInitiator().getRealUser();
	  if ( user!=null ) {

		  DocumentLink link = new DocumentLink( "Default", "Employee", 
				  new Value( user.getName() ) );

		  Document employee = application.loadSilent( link );
		  return employee;
	  }      
	  return null;
  }

  /**
   * Joins the non-blank FirstName and Name values with one space. For example, a blank first name
   * and "Smith" give "Smith", and two blank values give an empty string.
   */
  private static String getInitiatorName( Document initiator ) {
	  String firstName = initiator.stringValue( "FirstName" );
	  String lastName = initiator.stringValue( "Name" );
	  StringBuilder name = new StringBuilder();
	  if( ( firstName != null ) && !firstName.trim().isEmpty() ) {
		  name.append( firstName );
	  }
	  if( ( lastName != null ) && !lastName.trim().isEmpty() ) {
		  if( name.length() > 0 ) {
			  name.append( " " );
		  }
		  name.append( lastName );
	  }
	  return name.toString();
  }

  
  // -- Help Methods for Validator ---------------------------------------
  
  public static boolean isWon( Collection<Ballot> ballots, BinaryBooleanOperator agreementsCombined,
  BinaryBooleanOperator disagreementsCombined )
  throws com.cyteto.v20.workflow.WorkflowException {
    // Delegates to isWonOrLost with won true and the agreement combination.
    return isWonOrLost( ballots, agreementsCombined, true );
  }

  public static boolean isLost( Collection<Ballot> ballots, BinaryBooleanOperator agreementsCombined,
  BinaryBooleanOperator disagreementsCombined )
  throws com.cyteto.v20.workflow.WorkflowException {
      // Delegates to isWonOrLost with won false and the disagreement combination.
      return isWonOrLost( ballots, disagreementsCombined, false );
  }
  
  /**
   * Evaluates the ballots against a wanted outcome, won or lost, under the given combination. For
   * example, with one ballot won and one still open, OR asking for won gives true, while any other
   * operator gives false because the open ballot has no result.
   */
  public static boolean isWonOrLost( Collection<Ballot> ballots, BinaryBooleanOperator ballotsCombined,
  boolean won )
  throws com.cyteto.v20.workflow.WorkflowException {
      

      // With OR, ballots without a result are skipped, and an empty or all-open collection gives
      // false.
      if ( ballotsCombined==BinaryBooleanOperator.OR ) {
          
          // validator is met if it is true for any ballot with a result
          // (i.e. ignore ballots with no result)
          
          boolean isWonOrLost = false;
          
          for ( Ballot ballot: ballots ) {
              if ( ballot.hasResult() ) {
                  isWonOrLost = isWonOrLost || (ballot.isWon()==won);
              }
          }
          return isWonOrLost;
      }
      else {
        
          // Any operator other than OR requires every ballot to have a result matching the wanted
          // outcome, so an empty collection gives true.
          for ( Ballot ballot: ballots ) {
              if ( ballot.hasResult()==false ) {
                  // Ballot had no result
                  return false;
              }
              if ( won && !ballot.isWon() ) {
                  return false;
              }
              else if ( !won && ballot.isWon() ) {
                  return false;
              }
          }
          return true;
      }
  }  
  
  // -- Help Methods -----------------------------------------------------
  
  private static Ballot createBallot( 
		  ContextData contextData, Set<Voter> voters,
          BallotConfig ballotConfig, boolean showAgreeOnly ) throws WorkflowException {
	  
	  // Builds an unsaved Ballot from the config: the optional post-vote action, the pro and
	  // contra modes and the start time. In SOME mode the minimum agree and disagree counts are
	  // passed too.
	  Ballot ballot = null;
      
      // get the post vote action if set up (none is ok, too)
      WorkflowAction postVoteAction = null;
      
      // The post-vote action id comes from the persisted "post_vote_action". Any failure leaves
      // the action null, and a ballot without one is valid.
      try {
          postVoteAction = new SimpleWorkflowAction( 
                  contextData.unpersist( "post_vote_action" ).intValue(),
                  "noname" );           
      } catch (Exception ex) {
          // just ignore, un persisting the action can create exceptions in
          // various circumstances, which can be ignored safely in this particular case
      }

      // The manager is handed to the Ballot but nothing is stored here; create stores the ballot
      // later.
      BallotManager ballotManager = contextData.getContext().getBallotManager();
      WorkflowUser initiator = contextData.getInitiator();

      BallotMode proMode = null;
      BallotMode contraMode;
      try {
          // Mode names are parsed with BallotMode.forName. An unknown pro or contra name aborts
          // ballot creation with a WorkflowException that names the bad value.
          proMode = BallotMode.forName( ballotConfig.getProMode() );
          contraMode = null;
      }
      catch (ClassNotFoundException ex) {
          throw new WorkflowException( "Invalid ballot pro mode '" + ballotConfig.getProMode() + "'", ex ); 
      }
      try {
          contraMode = BallotMode.forName( ballotConfig.getContraMode() );                
      }
      catch (ClassNotFoundException ex) {
          throw new WorkflowException( "Invalid ballot contra mode '" + ballotConfig.getContraMode() + "'", ex ); 
      }

      // create always passes a non-null set, so this check cannot fail on that path.
      if ( voters==null ) {
          throw new WorkflowException( "No voters found in transientVars for name '" +
                          ballotConfig.getName() +
                          "'" );
      }
      
      // The ballot's start time is the application's local time, not the server clock.
      Date now = contextData.getApplication().getLocalTime().now().getTime();
      
      boolean logOnVote = ballotConfig.getLogOnVote();
      
	  // Only SOME mode takes the minimum agree and disagree thresholds; the other modes use the
	  // constructor without them.
	  if ( proMode==BallotMode.SOME ) {
		  ballot = new Ballot( ballotManager, 
				  contextData.getWorkflowId(),
				  ballotConfig.getName(), ballotConfig.getDescription(),
				  voters, proMode, contraMode, 
				  initiator, postVoteAction,
				  ballotConfig.getMinAgree(),
				  ballotConfig.getMinDisagree(),
				  now, logOnVote, showAgreeOnly 
		  );
	  }
	  else {         
		  ballot = new Ballot( ballotManager, 
				  contextData.getWorkflowId(),
				  ballotConfig.getName(), ballotConfig.getDescription(),
				  voters, proMode, contraMode, 
				  initiator, postVoteAction,
				  now, logOnVote, showAgreeOnly 
		  );	      
	  }
	  
	  return ballot;
  }
  
  /**
   * Send mail notification that ballot was approved or rejected.
   * Notification is always sent to all notifications per config
   */
  public static void sendApprovalRejectionNotifications(
          ContextData contextData, 
          Collection<WorkflowGroup>notifications, 
          String subject ) 
  throws WorkflowException, ClassNotFoundException {
      
      // The caller's subject prefixes the short message in the main subject and is passed alone as
      // the sub subject. No charts are run, so files are null.
      Application application = contextData.getApplication();

      String mainSubject = 
    	  subject + ": " + 
    	  createWorkflowShortMessage( contextData, true );
      
      // The body is the generic long message with the workflow description and without a ballot
      // line.
      String message = createLongMessage( contextData, true );

      User initiator = (User) contextData.getInitiator().getRealUser();
          
      sendNotifications( application, notifications, mainSubject, subject, message,
              contextData.getWorkflowClass(), initiator, contextData, null );
  }    

  
  /**
   * Send mail notification that ballot was approved or rejected.
   * Notification is always sent to all notifications per config
   */
  public static void sendApprovalRejectionNotifications(
          ContextData contextData, 
          Collection<WorkflowGroup>notifications, 
          boolean approve ) 
  throws WorkflowException, ClassNotFoundException {
          

          // Texts are built in the initiator's language: the current language is saved here and
          // restored in the finally block even when building or sending fails.
          Application application = contextData.getApplication();      
          String language = application.getLanguage();
          try{
                  User initiator = (User) contextData.getInitiator().getRealUser();
                  application.setLanguage( initiator.getLanguage() );

                  // Stays empty when a configured subject is used. sendNotifications replaces only
                  // a null sub subject, so those mails get an empty sub subject.
                  String subject = "";

                  WorkflowConfig config = contextData.getWorkflowConfig();
                  
                  String approvalSubject = config.getApprovalNotificationSubject();
                  String rejectionSubject = config.getRejectionNotificationSubject();

                  String approvalMessage = config.getApprovalNotificationMessage();
                  String rejectionMessage = config.getRejectionNotificationMessage();

                  boolean performChartInApprovalNotification = config.getPerformChartInApprovalNotification();
                  boolean performChartInRejectionNotification = config.getPerformChartInRejectionNotification();

                  
                  String mainSubject = approve ? 
                                  approvalSubject : rejectionSubject;

                  // Without a configured subject for this outcome, the main subject becomes the
                  // "Approved" or "Rejected" caption plus the short message, and the sub subject
                  // gets a suffix describing the decision.
                  if ( (approve && (approvalSubject==null)) || 
                                  (!approve && (rejectionSubject==null)) ) {

                          subject = application.getCaption( "Workflow", approve ? "Approved" : "Rejected" );

                          mainSubject = subject + ": " +
                                  createWorkflowShortMessage( contextData, true );

                          // When the workflow holds no voter, a localized "No voters found" is
                          // appended. On rejection, the rejecting voter's description is appended,
                          // as in "Rejected: " followed by that description.
                          User voter = contextData.getVoter();      
                          if ( voter==null ) {
                                  subject += ": " + Loc.local( 
                                          "Value.EventTypes", "No voters found" ).
                                          toString( application );
                          }	
                          else if ( !approve ) {		    	      
                                  // add description of voter which rejected workflow
                                  subject += ": " + voter.getDescription();
                          }
                  }
                  else {
                          // A configured subject is merged without a ballot, so the ballotId key
                          // is absent from its template context.
                          mainSubject = mergeText( null, contextData, mainSubject );
                  }

                  
                  String message = approve ? 
                                  approvalMessage : rejectionMessage;

                  if ( (approve && (approvalMessage==null)) || 
                                  (!approve && (rejectionMessage==null)) ) {

                          // Without a configured message for this outcome, the generic long
                          // message with the workflow description is used.
                          message = createLongMessage( contextData, true );
                          
                  } else {
                          message = mergeText( null, contextData, message );
                  }
                  
                  // perform chart of class

                  List<Fileset> files = new ArrayList<Fileset>();
                  // Auto-perform actions run only when the chart flag for this outcome is set, and
                  // only valid results add files to the mails.
                  if ( (approve && performChartInApprovalNotification) || 
                                  (!approve && performChartInRejectionNotification) ) {

                          WorkflowClass workflowClass = contextData.getWorkflowClass();

                          for ( Action action: contextData.getWorkflowClass().getActions() ) {
                                  if ( action.getAutoPerform() ) {

                                          // No ballot exists at this point, so the action is
                                          // performed with a null ballot.
                                          ActionResult actionResult = workflowClass.performAction( action, null, contextData );

                                          if ( (actionResult!=null) && ( actionResult.getValid() ) ) {
                                                  files.add( actionResult.getFiles() );
                                          }
                                  }
                          }
                  }                                               

                  // The workflow class resolves the notification groups into recipients.
                  sendNotifications( application, notifications, mainSubject, subject, message,
                                 contextData.getWorkflowClass(), initiator,
                                 contextData, files );	    	

          }
          finally {
                  application.setLanguage( language );
          }
    }    
  
  
  /**
   * Notifies all users in 
   * bsm.domain.notifications.on_init | on_init_2 | on_init_3.
   */
  public static void sendNextLevelNotifications( 
          ContextData contextData, int level )
  throws WorkflowException, ClassNotFoundException {

      // Sends the notifications for a level. The groups, subject and message come from the config
      // set for that level: 1, 2, or 3 for any higher level. Configured texts are merged through
      // Velocity, and missing ones fall back to built-in captions and messages.
      Application application = contextData.getApplication();
      WorkflowConfig workflowConfig = contextData.getWorkflowConfig();
      User initiator = (User) contextData.getInitiator().getRealUser();
      
      Collection<WorkflowGroup> notifications = new ArrayList<WorkflowGroup>();
      String mainSubject = null;
      String message = null;
      String subSubject = "";
      
      // For levels below 1 nothing matches, the group list stays empty and no mail is queued.
      if ( level==1 ) {
          notifications = workflowConfig.getNotificationsOnInit(); 
          mainSubject = workflowConfig.getNotificationSubject();
          message = workflowConfig.getNotificationMessage();
      }

      // Levels above 2 share the third set of notification groups, subject and message.
      if ( level==2 ) {
          notifications = workflowConfig.getNotificationsOnInit2();
          mainSubject = workflowConfig.getNotificationSubject2();
          message = workflowConfig.getNotificationMessage2();
      }
      else if ( level>2 ) {
          notifications = workflowConfig.getNotificationsOnInit3();
          mainSubject = workflowConfig.getNotificationSubject3();
          message = workflowConfig.getNotificationMessage3();
      }
      
      // build subject if not configured
      if ( mainSubject!=null ) {
    	  // A configured subject is used as merged, and the sub subject stays empty.
    	  mainSubject = mergeText( null, contextData, mainSubject );
      }
      else {
	      // Example of the default subject at level 3: the "Application" caption, the "Round"
	      // caption and 3, then ": " and the short message. At level 1 the round part is left out,
	      // and the short message alone becomes the sub subject.
	      mainSubject = application.getCaption( "Workflow", "Application" );
	      
	      if ( level>1 ) {
	          mainSubject += " " + application.getCaption( "Document", "Round" ) + " " + level; 
	      }
	      
	      String shortMessage =
	          createWorkflowShortMessage( contextData, true );
	   
	      mainSubject += ": " + shortMessage;
	      subSubject = shortMessage;
      }
      
      if ( message!=null ) {
    	  message = mergeText( null, contextData, message );
      }
      else {
    	   // Without a configured message, the generic long message with the workflow description
    	   // is sent.
    	   message = createLongMessage( contextData, true );
      }
      
      // A null file list means no chart output is attached.
      sendNotifications( application, notifications, mainSubject, subSubject, message,
              contextData.getWorkflowClass(), initiator, contextData, null );
  }
  
  
  /**
   * Send notification emails with optional short and long message body
   * @param application
   * @param notifications
   * @param mainSubject
   * @param subSubject
   * @param message
   * @param voterResolver
   * @param initiator
   * @param context
   * @param files
   * @throws WorkflowException
   * @throws ClassNotFoundException
   */
  public static void sendNotifications( 
          Application application, Collection<WorkflowGroup> notifications, 
          String mainSubject, String subSubject, String message,
          VoterResolver voterResolver, User initiator, 
          ExecutionContext context, List<Fileset> files ) 
  throws WorkflowException, ClassNotFoundException {
      
      // Only a null sub subject falls back to the main subject; an empty string is kept.
      if ( subSubject==null ) {
          subSubject = mainSubject;
      }
      
      // These references go with every group's mail. They may hold the related document link and
      // the link of the context item.
      Collection<Value> references = new ArrayList<Value>();
      
      // add link of this document
      if ( context instanceof ContextData ) {
          // The related document link needs a ContextData context and the config's add-link flag.
          ContextData contextData = (ContextData) context;
          if ( contextData.getWorkflowConfig().getAddRelatedDocumentLink() ) {
              Value link = new Value( contextData.getWorkflowClass().
                              getRelatedDocument( contextData ) );
              references.add( link );
          }
      }
      DataItem contextItem = context.getContextItem();
      // A context item that is a Document adds its own link, in addition to the related document
      // link.
      if ( contextItem!=null && contextItem instanceof Document ) {
          references.add( new Value( ((Document)contextItem).createDocumentLink() ) );
      }
      
      CollectedWorkflowMails collectedMails = 
              application.getComponentOfType( CollectedWorkflowMails.class);

      
      // Queues one mail per group; recipients are resolved separately for each group.
      Iterator<WorkflowGroup> i = notifications.iterator();
      while ( i.hasNext() ) {
          WorkflowGroup group = i.next();
          
          Set<Voter> recipients = new HashSet<Voter>();
          recipients.addAll( voterResolver.getVoters( group, application, 
                                          initiator, context ) );
          
          // An unknown notification type name is ignored and DEFAULT is kept, as in create.
          NotificationType notification = NotificationType.DEFAULT;
          try {
              notification = NotificationType.forName( 
                      			group.getNotificationType() );
          }
          catch (ClassNotFoundException ex) {
              // ignore
          }
          
          // These mails never carry voting links or a ballot id.
          collectedMails.add( application, recipients, 
          references, mainSubject, subSubject, 
          message, notification, false, null, files );
      }

      // Sends all queued mails once, even when no group was given.
      collectedMails.send( application.getLocalTime() );
   }

  /**
   * Helper method to write a custom log entry to
   * the workflow log. Use this method to write log entries
   * from custom pre-, post-functions or from 
   * custom actions.
   * @param type the type to display
   * @param description2 optional extra description
   * @param description3 optional description to display
   * @param contextData
   */
  public static void workflowLogEntry( 
          String type, String description2, String description3,
          ContextData contextData ) {
      
      // Passes a null document link, so the entry refers to the workflow class's related document.
      workflowLogEntry( null, type, description2, description3, contextData );
  }
  
  
  /**
   * Helper method to write a custom log entry to
   * the workflow log. Use this method to write log entries
   * from custom pre-, post-functions or from 
   * custom actions.
   * @param relatedDocumentLink
   * @param type
   * @param description2
   * @param description3
   * @param contextData
   */
  public static void workflowLogEntry( 
          DocumentLink relatedDocumentLink, String type,
          String description2, String description3, ContextData contextData ) {
      
      // Writes a workflow event-log entry for the calling user. Any failure while building or
      // writing it is logged and swallowed, so logging never interrupts a workflow step.
      Application application = contextData.getApplication();
      
      try { 
          String name = contextData.getWorkflowConfig().getDescription();          
          // The short message is built without the workflow description, because the description
          // goes into the entry's name.
          String description = createWorkflowShortMessage( contextData, false );
          
          EventLog eventLog = application.getComponentOfType( EventLog.class );
          
          User user = (User) contextData.getContext().getCallingUser().getRealUser();
          
          if ( relatedDocumentLink==null ) {
              relatedDocumentLink = contextData.getWorkflowClass().
                              getRelatedDocument( contextData );
          }
          
          // When the related document cannot be loaded, the entry is written with null access
          // rights.
          IndividualAccessRights accessRights = null;
          
          if ( relatedDocumentLink!=null ) {
              try {
                  Document relatedDocument = application.getDocument( relatedDocumentLink );
                  accessRights = relatedDocument.getAccessRights();
              }
              catch (Exception ignore) {                
              }   
          }
          
          // The level is read from the persisted "level" value. If it is missing, the resulting
          // exception means no entry is written.
          int level = contextData.unpersist( "level" ).intValue();
          String workflowId = contextData.getWorkflowId();
          
         // Example of the id text: "Workflow:" plus the config name, " Id:" plus the workflow id,
         // " Level:1", and " Extra:" plus description2 when that is not empty.
         String workflowIdMessage = "Workflow:" +
                      contextData.getWorkflowConfig().getName() +
                      " Id:" + workflowId +
                      " Level:" + level;

         if ( J.notEmpty( description2 ) ) {
             workflowIdMessage += " Extra:" + description2; 
         }
         
         eventLog.log( user, user.getDescription(), 
                 type, 
                 name, description,  
                 workflowIdMessage,                                 
                 description3,
                 relatedDocumentLink, accessRights );
    }
    catch ( Exception ex )  {
            logger.error( "Error generating log entry after", ex );
    }
  }
  
  
  /**
   * Loads each document referenced by a document-link workflow property. Null values, missing
   * documents and unpersist failures are skipped without a message.
   */
  public static Collection<Document> getAvailableDocuments( ContextData contextData ) {
	  
	  Application application = contextData.getApplication();
	  
	  // Documents appear in property order; two properties pointing to the same document yield it
	  // twice.
	  Collection<Document> documents = new ArrayList<Document>();      
      WorkflowProperties workflowProperties = contextData.getWorkflowClass().getWorkflowProperties();

      for ( int i = 0; i < workflowProperties.size(); i++ ) {
    	  
          WorkflowField field = workflowProperties.get( i );
          
          // type 8: document link
          if( field.getDocumentField().getType() == 8 ) {
              try {
                  Value link = contextData.unpersist( field.getPropertyName() );
                  if ( link != null ) {
                    documents.add( application.load( link.documentLinkValue() ) );
                  }
              } catch( DataNotFoundException e ) {
            	  // ignore
              } catch ( WorkflowException e ) {
            	  // ignore
              }
          }

      }
      return documents;
  }
  
  /**
   * Collects the DocumentFields for a named workflow config. Linked additional fields are given as
   * full names, and workflow field documents name their field in "Field". Unresolvable names and
   * missing documents are skipped.
   */
  public static List<DocumentField> getAdditionalFields( Application application, String workflowName )
          throws Exception {
      
      List<DocumentField> fields = new ArrayList<DocumentField>();
      
      WorkflowContainer workflowContainer = WorkflowContainer.getInstance();
      WorkflowConfig workflowConfig = workflowContainer.
                      getWorkflowConfig( application.getClientId(), workflowName );
      
      // Linked additional fields come first, then the fields of the workflow field documents, each
      // in config order.
      Collection<Value> linkedAdditionalFields = workflowConfig.getLinkedAdditionalFields();

      Iterator<Value> li = linkedAdditionalFields.iterator();
      while ( li.hasNext() ) {
          Value linkedField = li.next();
          
          String name = linkedField.stringValue();
          DocumentField field = getField(application, name);
          if ( field != null ) {
              fields.add( field );          
          }                 
      }
      
      Collection<Value> workflowFields = workflowConfig.getWorkflowFields();
        
      for ( Value workflowField: workflowFields ) {
          // loadSilent is used and a null result is skipped, so a deleted workflow field document
          // just drops out.
          Document wfField = application.loadSilent( workflowField.documentLinkValue() );
          
          if ( wfField!=null ) {
              String name = wfField.stringValue( "Field" );
              DocumentField field = getField(application, name);
              if ( field != null ) {
                  fields.add( field );          
              }                 
          }
      }
      
      return fields;
  }

  /**
   * Get the DocumentField object to the given string
   * 
   * @param application the application
   * @param name the full field name (type.account.field)
   * @return DocumentField
   */
  private static DocumentField getField( Application application, String name ) {
	// Resolves a full name of the form type.path.field to a DocumentField. For example,
	// "Order.Customer.City" opens the Order template, follows its "Customer" link and reads
	// "City"; "Order.Amount" reads Amount from the Order template directly.
	DocumentField field = null;
	
	// A null or empty name gives null without touching any template.
	if ( name != null && !name.isEmpty() ) {
	    String documentType = StringUtils.beforeFirst( name, "." );
	    String path = StringUtils.afterFirst( name, "." );
	    String fieldName = StringUtils.afterLast( name, ".");
	    
	    DocumentTemplate template = application.getTemplate( documentType );
	    if ( template == null ) {
	    	return null;
	    }
	    // Only a path with a dot needs link following; every part except the last is followed.
	    if ( path != null && path.indexOf(".") != -1 ) {
	    	String[] parts = path.split("\\.");
	    	try {
	       	   // If following a link throws, the loop stops and the field is looked up in the
	       	   // template reached so far.
	       	   for ( int i=0; i < parts.length - 1; i++ ) {
	    		    int index = template.getIndex( parts[i] );
	    			template = template.followLink( index );
	    	   }
	    	} catch (Exception e) {
	    		// ignore
	    	}
	    }
	    if ( template != null && fieldName != null ) {
	    	field = template.getField(fieldName);
	    }
	}
	return field;
  }
  
  /**
   * Builds the WorkflowFields shown in the voting view from the documents reachable through this
   * workflow's properties. Linked additional fields are always shown, and workflow field documents
   * add their show, edit and manager-view flags.
   */
  public static List<WorkflowField> getAdditionalFields( ContextData contextData )
          throws Exception {
      
	  List<WorkflowField> fields = new ArrayList<WorkflowField>();
	  Application application = contextData.getApplication();
	  
	  Collection<Document> documents = getAvailableDocuments(contextData);
	  
	  // One age definition in view-display mode is used to read every field value.
	  FigureAgeDefinition maxAge = new FigureAgeDefinition(
	    FigureAgeMode.VIEW_DISPLAY );
	  
	  
	  Collection<Value> linkedAdditionalFields = contextData.getWorkflowConfig().getLinkedAdditionalFields();
	
	  Iterator<Value> li = linkedAdditionalFields.iterator();
	  while (li.hasNext()) {
	      Value linkedField = li.next();
	      
	      String name = linkedField.stringValue();
	
	      // A null workflow field document marks the field as a plain linked field, which getField
	      // always shows and never makes editable.
	      WorkflowField field = getField( application, documents, 
	        maxAge,  name, null ); 
	      if ( field != null ) {
	    	  fields.add( field );          
	      }                 
	  }
	  
	  Collection<Value> workflowFields = contextData.getWorkflowConfig().getWorkflowFields();
	  
	  for ( Value workflowField: workflowFields ) {
	      // A missing workflow field document or field makes load or getField throw; that entry is
	      // skipped.
	      try {
	          Document wfField = application.load( workflowField.documentLinkValue() );
	          
	          String name = wfField.stringValue( "Field" );
	          SimpleWorkflowField field = getField( application, documents, 
	            maxAge, name, wfField );
	          
	          if ( field != null ) {
	              fields.add( field );
	          }
	      } catch ( Exception e ) {
	          // ignore, field or document link donot exists any more     
	      }
	  }
	  return fields;
  }
  
  
  /**
   * Takes the first available document whose type equals the leading name segment, follows the
   * path from it, and wraps the target field with its current value. The ballot-view flags come
   * from the workflow field document. Only documents of the matching type are tried, and the next
   * one only if the previous one threw.
   */
  private static SimpleWorkflowField getField(
    Application application, 
    Collection<Document> documents,
    FigureAgeDefinition maxAge,
    String name, 
    Document workflowField ) {
    
    // A null or empty name gives null, so callers skip the entry.
    if ( name == null || name.isEmpty() ) return null;
	    SimpleWorkflowField field = null;
	    
	    String documentName = StringUtils.beforeFirst( name, "." ); 
	    String path = StringUtils.afterFirst( name, "." );
	    String fieldName = StringUtils.afterLast( name, ".");
		    
	    if (documentName != null && path != null && fieldName != null) {
	    	for ( Document document: documents ) {
		        if ( document.getType().equals( documentName ) ) {
		            try {
		                Document linkedDoc = document.followLinks( 
		                        path, false, false, false, false );
		                // When the target document lacks the field, null is returned at once
		                // without trying other documents of the same type.
		                if ( linkedDoc != null && linkedDoc.hasValue( fieldName ) ) {
		                    field = new SimpleWorkflowField( linkedDoc, fieldName );
		
		                    int fieldIndex = linkedDoc.getIndex( fieldName );
		                    // The value is read with a total figure parameter and the caller's age
		                    // limit; a null result leaves the field's value unset.
		                    FigureParam figureParam = BasicParam.total( linkedDoc, false );
		                    DatedValue result = linkedDoc
		                    .getValue( fieldIndex, figureParam, maxAge, true );
		                    if ( result != null )  {
		                        field.setValue( result.getValue() );
		                    }
		                    
		                    if ( workflowField == null  ) {
	    	                    field.setShowInBallotView( true );
		                    	return field; 
		                    }
		                    
		                    // Key fields and collection fields (type 7, see below) may be shown
		                    // but are never editable.
		                    boolean isKey = linkedDoc.isKey( fieldName );
		                    // type 7: collection
		                    boolean isCollection = linkedDoc.getType( fieldName ) == 7;
		                    boolean forceDisable = isKey || isCollection;
		                    
		                    
		                    boolean showInBallotView = workflowField.booleanValue( "VotingView" );
		                    boolean editInBallotView = workflowField.booleanValue( "EditInVotingView" );
		                    boolean showInBallotManagerView = workflowField.booleanValue( "BallotManagerView");
		                    
		                    // Without the edit flag, a condition linked through
		                    // "EditCondition.Name" can still make the field editable, evaluated
		                    // against the linked document.
		                    if ( !editInBallotView ) {
		                        Value conditionName = workflowField.getLinked("EditCondition.Name",false);  
		                        if ( conditionName != null ) {
		                            editInBallotView = application.getConditionManager().
		                              isTrue(conditionName.stringValue(),linkedDoc );
		                        }
		                    }
		                    
		                    // An editable field is always shown. For example, VotingView false,
		                    // EditInVotingView true, on a key field: it is shown but not editable.
		                    if ( editInBallotView ) {
		                        showInBallotView = true;
		                        if ( forceDisable ) {
		                            editInBallotView = false;
		                        }
		                    }

		                    field.setShowInBallotView( showInBallotView );
		                    field.setEditInBallotView( editInBallotView );
		                    field.setShowInBallotManagerView( showInBallotManagerView );
		                }
		                // Returns after the first document of the matching type that did not
		                // throw, even when field is still null.
		                return field;
		            } catch (Exception e) {
		                // ignore, field or document link donot exists any more
		            }
		        }
		    }
	    }
	    return field;
  }
  
  /**
   * Builds a VotingViewAction for every configured workflow action document that names both an
   * "Action" and a "Table". Documents that cannot be loaded or read are skipped.
   */
  public static List<VotingViewAction> getActions( ContextData contextData ) throws Exception {
	  List<VotingViewAction> actions = new ArrayList<VotingViewAction>();
	  Application application = contextData.getApplication();
	  
	  Collection<Value> workflowActions = contextData.getWorkflowConfig().getWorkflowActions();
	  for ( Value workflowAction: workflowActions ) {
		  try {
			  Document wfAction = application.load( workflowAction.documentLinkValue() );
			  String name = wfAction.stringValue( "Action" );
			  String table = wfAction.stringValue( "Table" );
			  
			  // An entry missing either value is left out, so the list can be shorter than the
			  // config's action list.
			  if ( name != null && table != null ) {
				  actions.add( new VotingViewAction( name, table ) );
			  }
		  } catch (Exception ignore) {
			  // ignore
		  }
	  }
	  return actions;
  }
}
