/*
 * Registers a named server collection whose entries are the names of the Criterion constants, so
 * the ways a workflow configuration can be judged applicable are available as Values. The
 * constructor fills the collection once, and start and stop do nothing.
 */
package com.cyteto.v20.workflow;

import com.cyteto.v20.application.ServerCollectionManager;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.application.components.SimpleServerCollection;
import com.cyteto.v20.document.Value;

import org.picocontainer.Startable;

/**
 * Possible applicability criteria of workflow configurations
 * */
public class IsWorkflowConfigApplicable
extends SimpleServerCollection implements Startable, ServerComponent {

	/**
	 * Declaration order sets the order in which entries are added, and each entry's text is
	 * exactly the constant's name.
	 */
	public static enum Criterion {
		
		None, Unit, Group, ContextDocument, Custom;
		
	}
	
	public final static String COLLECTION_NAME = "IsWorkflowConfigApplicable";
	
	
	
	public IsWorkflowConfigApplicable( ServerCollectionManager serverCollectionManager ) {
		super( serverCollectionManager, COLLECTION_NAME );
		
		for ( Criterion value : Criterion.values() ) {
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
