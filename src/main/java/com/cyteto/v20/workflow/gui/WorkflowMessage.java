package com.cyteto.v20.workflow.gui;

import com.cyteto.v20.access.User;
import com.cyteto.v20.access.delegation.DelegationManager;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.util.time.PureDate;
import com.cyteto.v20.workflow.ActionContext;
import com.cyteto.v20.workflow.WorkflowContainer;
import com.cyteto.v20.workflow.WorkflowUser;
import com.cyteto.v20.workflow.ballot.BallotManager;
import com.cyteto.v20.workflow.ballot.gui.BallotManagerView;
import com.cyteto.v20.workflow.user.BsmWorkflowUser;

import java.util.HashMap;
import java.util.Map;

/**
 * Opens the voting dialog of one ballot directly, e.g. from a link in a workflow mail (ref
 * "BallotManager/&lt;ballot id&gt;"), without the ballot manager screen.
 */
public class WorkflowMessage implements ApplicationComponent {

	private final Application application;


	public WorkflowMessage( Application application ) {
		this.application = application;
	}


	public static WorkflowMessage getInstance( Application application ) {
		return application.getWorkflowMessage();
	}


	/**
	 * The voting dialog; a message view when the workflow has ended; null when it cannot be built.
	 * When the ballot is open for someone who delegated to the user, the user votes for him.
	 */
	public View getVotingDialog( String ballotId ) {
		BallotManager manager = BallotManager.getInstance( application );
		Map<String, WorkflowUser> delegatedBallots = new HashMap<String, WorkflowUser>();
		if ( !manager.getOpenBallots().contains( ballotId ) ) {
			DelegationManager delegationManager = application.getComponentOfType( DelegationManager.class );
			for ( User delegator : delegationManager.getDelegators( application.getUser(),
					new PureDate( application.getLocalTime().today() ) ) ) {
				if ( manager.getOpenBallots( delegator ).contains( ballotId ) ) {
					delegatedBallots.put( ballotId, new BsmWorkflowUser( delegator ) );
				}
			}
		}
		return BallotManagerView.getConfirmDialog( ballotId, manager,
				application.getComponentOfType( WorkflowContainer.class ), delegatedBallots, application,
				application.getComponentOfType( ActionContext.class ), null );
	}

}
