/*
 * Scans every available workflow type that has an open-reminder threshold, builds a status for
 * each of its workflow instances, and sorts them into running-past-threshold and no-longer-running
 * lists. For each type it writes one summary, grouped by not-voted voter and followed by the
 * deletable workflows. When reminders are enabled, it queues that summary to the configured groups
 * through CollectedWorkflowMails and sends it. Each not-voted employee also gets a personal
 * reminder through sendReminderToOpenVoters. All summaries are concatenated into one page, which
 * is shown only when the application has a GUI.
 */
package com.cyteto.v20.workflow;

import com.cyteto.bsmcommons.StringList;
import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ComponentApplication;
import com.cyteto.v20.common.constants.NotificationType;
import com.cyteto.v20.cron.base.AbstractCronJob;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.Fileset;
import com.cyteto.v20.workflow.ballot.BallotManager;
import com.cyteto.v20.workflow.standard.BallotsAndMail;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class OpenWorkflowReminder extends AbstractCronJob {

	@Override
	protected void executeImpl(JobExecutionContext jec) throws JobExecutionException {

		// The scheduled run always sends reminders, using its own application instance built with
		// the identifier "0".
		Application ap = new ComponentApplication( "0" );
		checkAndSendReminders( ap );

	}
	
	public static void checkOnly( Application ap ) {
		checkImpl( ap, false );
	}
	
	public static void checkAndSendReminders( Application ap ) {
		checkImpl( ap, true );
	}
	
	/**
	 * With sendReminders false, the full summary text is still built for display, but no mail is
	 * queued and no personal reminders are collected.
	 */
	public static void checkImpl( Application ap, boolean sendReminders ) {
		
		WorkflowContainer container = WorkflowContainer.getInstance();
		BallotManager ballots = BallotManager.getInstance( ap );
		UserManager users = ap.getComponentOfType( UserManager.class );
		DateTime today = ap.today();
		// This link to the workflow manager view is appended at the end of every per-type summary.
		String managerLink = "<a href=\"" + ap.createExternalViewURL( ap.getClientId(), "WorkflowManager" )
				+ "\">" + Phrase.load( Loc.local( "Workflow", "WorkflowManager" ) )
						.toString( ap ) + "</a>";
		
		DirectoryService directoryService = ap.getComponentOfType( DirectoryService.class );

		// Collects the summaries of all types, and is only displayed, never mailed.
		LocalizedString allMessages = Loc.local( "", "<h2>" );
		allMessages.append( Loc.plural( "Workflows" ) );
		allMessages.append( Loc.local( "", "</h3><hr>" ) );
		
		for ( WorkflowConfig config : container.getAvailableWorkflowConfigs() ) {
			
			// These collections are recreated for each type, so summaries and personal reminders
			// never mix workflow types.
			Map<DocumentLink,List<WorkflowStatus>> openWorkflowsByEmployee = new HashMap<>();
			List<WorkflowStatus> openWorkflows = new ArrayList<WorkflowStatus>();
			List<WorkflowStatus> deadWorkflows = new ArrayList<WorkflowStatus>();
			
			Integer reminderAfterDays = config.getOpenReminderAfterDays();
			// A type without a threshold, or without a factory, leaves all three collections empty
			// and produces no output at all.
			if ( reminderAfterDays != null ) {
				WorkflowFactory factory = container.getWorkflowFactory( config.getName() );
				if ( factory != null ) {
					for ( Workflow workflow : factory.getWorkflowInstances() ) {
						// A failure while building one workflow's status is logged and the
						// remaining instances are still processed.
						try {
							WorkflowStatus status = WorkflowStatus.create( workflow, ballots, container, users,
																  directoryService, ap, today );
							if ( status.isRunning() ) {
								int days = status.getDaysRunning();
								// With a threshold of 7, a workflow running 7 days is included and
								// one running 6 days is not.
								if ( days >= reminderAfterDays ) {
									
									// Open workflows enter the summary only when recipient groups
									// are configured, while deadWorkflows is filled regardless.
									if ( config.getSendReminderToOthers() != null ) {
										openWorkflows.add( status );
									}
									
									if ( sendReminders && config.getSendReminderToOpenVoters() ) {
										// getOrDefault followed by put merges the workflows of any
										// not-voted employee whose links are equal map keys.
										for ( Value employee : status.getNotVoted() ) {
											List<WorkflowStatus> openWorkflowStatusesForEmployee
												= openWorkflowsByEmployee.getOrDefault( employee.documentLinkValue(),
																						new ArrayList<>() );
											openWorkflowStatusesForEmployee.add( status );
											openWorkflowsByEmployee.put( employee.documentLinkValue(),
																		openWorkflowStatusesForEmployee );
										}
									}
									
								}
							} else {
								// Non-running workflows are collected whatever their age, because
								// the threshold check applies only to running ones.
								deadWorkflows.add( status );
							}
						} catch ( Exception e ) {
							ap.log( e );
						}
					}
				}
			}
			
			if ( !openWorkflows.isEmpty() || !deadWorkflows.isEmpty() ) {
				VoterResolver voterResolver = ap.getComponentOfType( SingletonVoterResolver.class );
				LocalizedString subject = Loc.local( "Workflow", "Status open workflows" );
				subject.append( ": ", Loc.local( "WorkflowType", config.getName() ) );
				LocalizedString header = Loc.local( "Workflow", "$0 open workflows for $1", openWorkflows.size(),
												  Loc.local( "WorkflowType", config.getName() ) );
				
				// TreeMap keys of the form "key - caption" list voters sorted by that text, and
				// voters producing the same text share one entry.
				SortedMap<String,List<DocumentLink>> relatedDocumentsByVoter = new TreeMap<String,List<DocumentLink>>();
				SortedMap<String,Set<String>> workflowDescriptionsByVoter = new TreeMap<String,Set<String>>();
					
				for ( WorkflowStatus status : openWorkflows ) {
					
					for ( Value voter : status.getNotVoted() ) {
						
						String voterName = voter.documentLinkValue().getKey( 0 ) + " - " + ap.getCaption( voter.documentLinkValue() );
						List<DocumentLink> relatedDocuments = relatedDocumentsByVoter.getOrDefault( voterName, new ArrayList<DocumentLink>() );
						relatedDocuments.add( status.getRelatedDocumentLink() );
						relatedDocumentsByVoter.put( voterName, relatedDocuments );
						
						// The set drops duplicate descriptions when a voter is pending in several
						// workflows.
						Set<String> workflowDescriptions = workflowDescriptionsByVoter.getOrDefault( voterName, new HashSet<String>() );
						for ( BallotStatus ballotStatus : status.getBallotStatuses() ) {
							workflowDescriptions.add( ballotStatus.getWorkflowDescription() );	
						}
						workflowDescriptions.add( status.getWorkflowName() );
						workflowDescriptionsByVoter.put( voterName, workflowDescriptions );
						
					}

				}
				
				// The open section is omitted when no open workflow has a not-voted voter, for
				// example when every voter of every open workflow has already voted.
				LocalizedString message = new LocalizedString( "", "" );
				if ( !relatedDocumentsByVoter.isEmpty() ) {
					message.append( header );
					message.append( ":\n\n" );
					for ( String voter : relatedDocumentsByVoter.keySet() ) {
						List<DocumentLink> relatedDocuments = relatedDocumentsByVoter.get( voter );
						int count = relatedDocuments.size();
						StringList workflowDescriptions = new StringList( workflowDescriptionsByVoter.get( voter ), ", " );
						// count is the number of related document links, one for each open
						// workflow in which this voter has not voted.
						message.append( voter + ": " + count + " ", Loc.name( count, "Workflow" ) + " :\n" );
						message.append( workflowDescriptions );
						for ( DocumentLink relatedDocument : relatedDocuments ) {
							message.append( "\n -> <a href=\"" + ap.createExternalDocumentURL( relatedDocument ) + "\" >"
											+ ap.getCaption( relatedDocument ) + "</a>" );
						}
						message.append( "\n\n" );
					}
				}
	
				if ( !deadWorkflows.isEmpty() ) {
					LocalizedString subMessage = new LocalizedString( "Workflow", "$0 deletable workflows for $1", deadWorkflows.size(),
																	  Loc.local( "WorkflowType", config.getName() ) );
					message.append( subMessage );
					message.append( ":\n\n" );
					header.append( ", ", subMessage );
					for ( WorkflowStatus status : deadWorkflows ) {
						StringList workflowDescription = new StringList( ", " );
						for ( BallotStatus ballotStatus : status.getBallotStatuses() ) {
							workflowDescription.add( ballotStatus.getWorkflowDescription() );
						}
						message.append( workflowDescription.toString() + "\n" );
					}
				}
						
	
				// The manager link footer is added whichever of the two sections are present.
				message.append( "\n", Loc.local( "Workflow", "To manage workflows" ) );
				message.append( ": " + managerLink );
				message.append( "\n\n<hr>" );
				
				if ( sendReminders ) {
	
					CollectedWorkflowMails collectedMails = ap.getComponentOfType( CollectedWorkflowMails.class );
					Collection<WorkflowGroup> workflowGroups = config.getSendReminderToOthers();
					// Dead workflows are collected even when no other recipients are configured
					if ( workflowGroups != null ) {
						// Recipients are resolved per group, and a failure for one group is logged
						// without stopping the others.
						for ( WorkflowGroup group : workflowGroups ) {
							
							// A null initiator and execution context are passed because no user or
							// running workflow triggers this reminder.
							User initiator = null;
							ExecutionContext executionContext = null;
							try {
								Set<Voter> recipients = new HashSet<Voter>(
										voterResolver.getVoters( group, ap, initiator, executionContext ) );
								
								NotificationType notification = NotificationType.forName( group.getNotificationType() );
								
								collectedMails.add( ap, recipients, null, subject.toString( ap ), null,
													message.toString( ap ), notification, false, null, null );
							} catch ( Exception e ) {
								ap.log( e );
							}
							
						}
					}
					// Sends whatever has been collected, once for each type that has something to
					// report, even when no group was configured.
					collectedMails.send( ap.getLocalTime() );
				
				}
				
				// The summary is kept for display whether or not mail was sent.
				allMessages.append( message );

			}
			
			// This map is only filled when sendReminders is on and the type asks for open-voter
			// reminders. Each employee is handled separately, and failures are logged.
			if ( !openWorkflowsByEmployee.isEmpty() ) {
				
				for ( DocumentLink employeeLink : openWorkflowsByEmployee.keySet() ) {
					
					List<WorkflowStatus> employeeWorkflows = openWorkflowsByEmployee.get( employeeLink );
					try {
						sendReminderToOpenVoters( employeeLink, employeeWorkflows, config, ap );
					} catch ( Exception e ) {
						ap.log( e );
					}
					
				}
					
			}
			
		}
		
		if ( ap.hasGui() ) {
			// Newlines become <br> because the text is shown as HTML.
			ap.showHtml( Loc.plural( "Workflow" ).toString( ap ), allMessages.toString( ap ).replaceAll( "\n", "<br>" ) );
		}
		
	}
	

	/**
	 * Sends one personal reminder listing all of this employee's overdue open ballots for one
	 * workflow type. It targets the employee through a synthetic group document, and uses the
	 * first workflow's context as the main mail.
	 */
	private static void sendReminderToOpenVoters( DocumentLink employeeLink, List<WorkflowStatus> employeeWorkflows,
					WorkflowConfig config, Application ap ) throws com.opensymphony.workflow.WorkflowException,
					ClassNotFoundException {

		// The application language is the fallback, replaced by the employee's Language field once
		// the document loads.
		String employeeLanguage = ap.getLanguage();
		
		try {
			Document employee = ap.load( employeeLink );
			employeeLanguage = employee.stringValue( "Language" );
			// A missing or inactive employee silently gets no reminder.
			if ( !employee.booleanValue( "Active" ) ) {
				return;
			}
		} catch ( DataNotFoundException e ) {
			return;
		}
		
		Integer reminderAfterDays = config.getOpenReminderAfterDays();		
		
		Collection<WorkflowGroup> notifications = new ArrayList<WorkflowGroup>();
		
		// This in-memory document is shaped like a group definition: its members resolve through
		// the context field "Employees", which holds only this employee, and it uses the
		// notification type configured for open voters.
		Document member = new Document( ap );
		member.addValue( "Members", new Value( "ContextRelated" ) );	
		ValueList employees = new ValueList();
		employees.add( employeeLink );
		member.addValue( "ContextField", "Employees" );
		member.addValue( "Employees", new Value( employees ) );
		member.addValue( "NotificationType", config.getRemindOpenVotersWith() );
		member.addValue( "ExcludeInitiator", new Value( false ) );

		WorkflowGroup workflowGroup = new WorkflowGroup( null, member );
		notifications.add( workflowGroup );
		
		ContextData mail;
		ContextData mainMail = null;
		LocalizedString mainSubject = Loc.local( "Workflow", "Reminder that you have $0 open ballots for \"$1\"",
				  								 employeeWorkflows.size(), config.getDescription() );
		LocalizedString message = new LocalizedString( "", "\n" );
		for ( WorkflowStatus employeeWorkflow : employeeWorkflows ) {
			String workflowId = employeeWorkflow.getWorkflowId();
			// A context is created for every workflow, but only the first one is kept as mainMail
			// and handed to sendNotifications.
			mail = new ContextData( ap, workflowId );
			mail.setFixedRelatedDocument( member );
			StringList workflowDescription = new StringList( ", " );
			for ( BallotStatus ballotStatus : employeeWorkflow.getBallotStatuses() ) {
				workflowDescription.add( ballotStatus.getWorkflowDescription() );
			}
			// With a threshold of 7 and a workflow running 10 days, the line reads roughly
			// "Workflow <descriptions> is open for more than 7 days (10 days)".
			message.append( new LocalizedString( "Workflow", "Workflow $0 is open for more than $1 days ($2 days)",
												workflowDescription, reminderAfterDays, employeeWorkflow.getDaysRunning() ) );
			message.append( "\n" );
			if ( mainMail == null ) {
				mainMail = mail;
			}		
		}
		
		String subSubject = null;
		VoterResolver voterResolver = ap.getComponentOfType( SingletonVoterResolver.class );
		
		List<Fileset> files = new ArrayList<>();
		
		User user = null;
		
		// Subject and body are rendered in the employee's language, with no sub-subject, no acting
		// user and an empty file list.
		BallotsAndMail.sendNotifications( ap, notifications, mainSubject.toString( employeeLanguage ), subSubject,
				message.toString( employeeLanguage ), voterResolver, user, mainMail, files );
		
	}

	
}
