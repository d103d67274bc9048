package com.cyteto.v20.workflow;

import com.cyteto.v20.application.ServerCollectionManager;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.application.components.SimpleServerCollection;
import com.cyteto.v20.document.Value;

import org.picocontainer.Startable;

/**
 * What a round does when none of its ballots has a voter: the choices of the workflow configuration.
 */
public class ActionOnNoVoters
extends SimpleServerCollection implements Startable, ServerComponent {

	public static enum Action {

		/**
		 * The constant names themselves are the collection values.
		 */
		Approve, ApproveIfAnotherRoundExists, Reject;

	}

	public final static String COLLECTION_NAME = "ActionOnNoVoters";



	public ActionOnNoVoters( ServerCollectionManager serverCollectionManager ) {
		super( serverCollectionManager, COLLECTION_NAME );

		for ( Action value : Action.values() ) {
			add( new Value( value.name() ) );
		}

	}



	@Override
	public void start() {
		// nothing to do
	}



	@Override
	public void stop() {
		// nothing to do
	}

}
