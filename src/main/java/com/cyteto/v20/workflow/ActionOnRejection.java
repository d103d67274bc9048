package com.cyteto.v20.workflow;

import com.cyteto.v20.application.ServerCollectionManager;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.application.components.SimpleServerCollection;
import com.cyteto.v20.document.Value;

import org.picocontainer.Startable;

/**
 * What a round does when one of its ballots is lost: the choices of the workflow configuration.
 */
public class ActionOnRejection
extends SimpleServerCollection implements Startable, ServerComponent {

	public static enum Action {

		/**
		 * The constant names themselves are the collection values.
		 */
		Reject, ForwardOneRound, BackOneRound, BackToFirstRound;

	}

	public final static String COLLECTION_NAME = "ActionOnRejection";



	public ActionOnRejection( ServerCollectionManager serverCollectionManager ) {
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
