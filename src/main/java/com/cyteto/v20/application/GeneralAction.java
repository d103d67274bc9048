package com.cyteto.v20.application;

import com.cyteto.v20.scripting.bsh.ContextParameters;

/**
 * <p>
 * Actions which are triggered according to general events. {@link #init(Application)} sets
 * the application, {@link #setContext(ContextParameters)} the context for this action.
 * 
 */

public abstract class GeneralAction {

	
	/**
	 * Application of this action.
	 */
	
	protected Application application;
	
	
	/**
	 * Context set by the creator code.
	 */
	
	protected ContextParameters context;

	
	public void init (
			Application application) {
		
		this.application = application;
		
	}
	
	
	public void setContext (
			ContextParameters context) {
		
		this.context = context;
		
	}
	
	
	/**
	 * Runs only after init and setContext have been called. Until then, application and context
	 * are null.
	 */
	public abstract void perform (Object id);
	
}
