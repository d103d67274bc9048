package com.cyteto.v20.application;

import com.cyteto.v20.document.Value;

/**
 * Code without a known prefix: a script run with the session's interpreter each time the context
 * is evaluated. It applies when the script returns true (or a text read as true, e.g. "1").
 */
public class ScriptedContext extends Context {

	private static final long serialVersionUID = 1L;


	protected String code;


	public ScriptedContext( String name, String code ) {
		super( name );
		this.code = code;
	}


	@Override
	public boolean evaluate( Application application ) {
		Object result = application.performScript( code );
		if ( result instanceof Boolean )
			return (Boolean) result;
		return result != null && Value.toBoolean( result.toString() );
	}

}
