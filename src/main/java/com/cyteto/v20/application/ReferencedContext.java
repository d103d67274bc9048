package com.cyteto.v20.application;

/**
 * Code "context:&lt;name&gt;": applies when the context registered under that name in the
 * session's ContextManager applies. An unknown name does not apply.
 */
public class ReferencedContext extends Context {

	private static final long serialVersionUID = 1L;


	protected String reference;


	public ReferencedContext( String name, String reference ) {
		super( name );
		this.reference = reference == null ? null : reference.trim();
	}


	@Override
	public boolean evaluate( Application application ) {
		Context context = application.getContextManager().getContext( reference );
		return context != null && context.evaluate( application );
	}

}
