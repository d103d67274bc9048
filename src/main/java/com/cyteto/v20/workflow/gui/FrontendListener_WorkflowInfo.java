/*
 * Handles commands from the workflow overview screen, arriving either as a single action event or
 * as a multi-selection action. Both entry points reduce their input to a parameter map with a
 * "cmd" entry and hand it to one private execute. A "MultiAction_" command loads each selected row
 * of the "Workflows" collection to collect its workflow id and count the running ones, then asks
 * for confirmation before deleting, approving or rejecting every id. "Debug" describes the
 * workflow of the current document. After a confirmed action, the current view is refreshed if it
 * is a WorkflowManager.
 */
package com.cyteto.v20.workflow.gui;

import com.cyteto.v20.BSM;
import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.dialog.AnswerListener;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableChain;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.scripting.bsh.ContextParameters;
import com.cyteto.v20.workflow.admin.WorkflowAdministrator2;
import com.cyteto.v20.workflow.osworkflow.util.OsWorkflowUtils;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FrontendListener_WorkflowInfo implements ExtendedActionListener {
	
	
	@Override
	public void actionPerformed(ActionEvent e) throws Exception {
		// The event source is taken to be the View that fired the command.
		View view = (View) e.getSource();

		Application application = view.getApplication();

		Map<String,String> params = new HashMap<String,String>();
		// Only the action command is forwarded, giving the same map shape that multiAction builds,
		// so execute handles both sources alike.
		params.put( "cmd", e.getActionCommand() );

		execute( application, view, params );
	}


	/**
	 * selectedIds is not read; the selection comes from the view's "Workflows" collection inside
	 * execute.
	 */
	public void multiAction( List<Value> selectedIds, ContextParameters parameters ) 
			throws Exception {
		
		View view = parameters.getView();
		Application application = view.getApplication();
		
		Map<String,String> params = new HashMap<String,String>();
		
		// Copies every context parameter, cast to String, so a "cmd" parameter drives the same
		// dispatch as an action event.
		for( String key: parameters ) {
			 params.put( key, (String) parameters.get( key ) );
		}
		
		
		execute( application, view, params );
		
	}
	
	private void execute( final Application application, View view, Map<String,String> params ) throws DataNotFoundException {
		
		String cmd = params.get( "cmd" );
		
		// Without a "cmd" entry nothing happens.
		if( cmd != null ) {
			if( cmd.startsWith( "MultiAction_" ) ) {

				// The suffix names the action. For example, "MultiAction_ApproveQuietly" gives
				// item "ApproveQuietly", so approve and quietly are true and no mails are sent.
				String item = J.afterFirst( cmd, "MultiAction_" );

				ValueList workflowLinks = view.getDocument().collectionValue("Workflows").getSelected();
				
				
				final List<String> workflowIds = new ArrayList<String>();
				// Fills workflowIds as a side effect; the returned count is used only to block
				// deletion.
				int numRunning = loadWorkflowIdsAndCountRunning( application, workflowLinks, workflowIds );
				
	    		final boolean delete = item.equals("Delete");

	    		// APPROVE, REJECT
	    		final boolean approve = item.startsWith("Approve");
	    		final boolean reject = item.startsWith("Reject");
	    		final boolean quietly = item.endsWith("Quietly");

	    		// Deletion is refused outright if any selected workflow is still running; approve
	    		// and reject proceed regardless of running state.
	    		if (delete && 
	    				numRunning > 0 ) {

	    			application.showMessage( 
	    					Loc.system("$0 workflows are still running and cannot be deleted.", Integer.valueOf( numRunning ) ) );

	    		} else {

	    			// The default text asks to confirm deleting the selected workflows; for
	    			// approve or reject it is replaced below.
	    			LocalizeableChain message = 
	    				Phrase.reallyDelete(
	    						Loc.name( workflowLinks.size(), "workflow" ) 
	    				).prepend(
	    						Integer.valueOf(workflowIds.size()) );

	    			// Customize message for approve/reject
	    			if( approve || reject ) {

	    				message = 
	    					Loc.local("Workflow", "When you approve or reject workflows, the related documents will be updated like in a normal workflow.");

	    				if (!quietly) {
	    					message.append("\n");
	    					message.append( Loc.local("Workflow", "Also emails will be sent to the appopriate users.") );
	    				}

	    				message.append("\n");
	    				message.append( Phrase.reallyContinue() );

	    			}

	    			// The actions run only inside the listener once the answer is YES; NO leaves
	    			// all workflows unchanged.
	    			BSM.answer( 
	    					application, 
	    					message, 
	    					new AnswerListener () {

	    						public void afterAnswer( BSM.Answer answer ) {
	    							if( answer == BSM.Answer.YES ) {

	    								// Execute selected action for each workflow
	    								String comment = application.getCaption("Workflow", "Workflow was manually stopped");
	    								// One shared comment is passed to every approve and
	    								// reject; cancelWorkflow takes none.
	    								for (String workflowId : workflowIds) {

	    									if (delete) {

	    										// Delete
	    										OsWorkflowUtils.cancelWorkflow( application, workflowId );

	    									} else if (approve) {

	    										// Mails are sent unless the command ended in
	    										// "Quietly".
	    										OsWorkflowUtils.approveWorkflow(
	    												application, 
	    												workflowId, 
	    												comment, 
	    												!quietly, // sendMails, 
	    												true);

	    									} else if (reject) {
	    										OsWorkflowUtils.rejectWorkflow(
	    												application,
	    												workflowId,
	    												comment,
	    												!quietly, // sendMails
	    												true);
	    									}

	    								}

	    								// Refresh GUI
	    								View view = application.getCurrentView();
	    								// Only a WorkflowManager view can reload its list; a
	    								// failure there is shown to the user instead of escaping
	    								// the callback.
	    								if( view instanceof WorkflowManager ) {
	    									try {
	    										((WorkflowManager) view).findWorkflows();
	    									} catch( Exception e ) {
	    										application.show( e );
	    									}
	    								}

	    							}
	    						}

	    					},

	    					new BSM.Answer[] {BSM.Answer.YES, BSM.Answer.NO}
	    					);

	    		}

	    		// Runs on both branches, whether the refusal message or the confirmation question
	    		// was shown.
	    		view.redisplay( true, true );
			} else if( cmd.equals( "Debug") ) {
				
				// Uses the "WorkflowId" field of the view's own document, not the multi-selection.
				WorkflowAdministrator2.describeWorkflow(
						application, 
						view
							.getDocument()
							.stringValue( "WorkflowId" ) );
				
				
			}
		}
			
	}
	
	
	/**
	 * Loads each linked workflow document; a missing one raises DataNotFoundException and aborts
	 * the command before any confirmation. Ids are added for running and stopped workflows alike,
	 * in selection order.
	 */
	private int loadWorkflowIdsAndCountRunning( 
			Application application, 
			ValueList workflowLinks, 
			List<String> workflowIds ) 
					throws DataNotFoundException {
		
		int numRunning = 0;
		
		// Loop, find running ones
		for (Value link : workflowLinks) {

			Document wfd = application.load( link.documentLinkValue() );

			if (wfd.booleanValue("Running")) {
				numRunning++;
			}

			workflowIds.add(wfd.stringValue("WorkflowId"));

		}
		
		return numRunning;
				
	}
	
}
