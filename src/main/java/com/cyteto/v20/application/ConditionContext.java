package com.cyteto.v20.application;

/**
 * Code "condition:&lt;condition name&gt;": applies when the named condition of the session's client
 * is true for the current document. An unknown or undecided condition does not apply.
 */
public class ConditionContext extends Context {

	private static final long serialVersionUID = 1L;


	protected String condition;


	public ConditionContext( String name, String condition ) {
		super( name );
		this.condition = condition == null ? null : condition.trim();
	}


	@Override
	public boolean evaluate( Application application ) {
		return application.getConditionManager().isTrue( condition, application.getCurrentDocument(), application );
	}

}
