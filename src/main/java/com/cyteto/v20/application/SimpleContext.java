package com.cyteto.v20.application;

import com.cyteto.v20.document.Value;

/**
 * Code "simple:&lt;text&gt;": the text is taken as it is and read as a boolean value each time the
 * context is evaluated ("1", "true", ... apply; anything else does not).
 */
public class SimpleContext extends Context {

	private static final long serialVersionUID = 1L;


	protected String text;


	public SimpleContext( String name, String text ) {
		super( name );
		this.text = text;
	}


	@Override
	public boolean evaluate( Application application ) {
		return text != null && Value.toBoolean( text.trim() );
	}

}
