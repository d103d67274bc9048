package com.cyteto.v20.application;

import java.io.Serializable;

/**
 * A named rule that decides for a session whether something applies, e.g. whether a menu action
 * is enabled or visible. Contexts are created from their code by ContextManager.createContext and
 * registered in the ContextManager under their name.
 */
public abstract class Context implements Serializable {

	private static final long serialVersionUID = 1L;


	protected String name;


	public Context( String name ) {
		this.name = name;
	}


	public String getName() {
		return name;
	}


	/**
	 * @return true if the context applies in the given session
	 */
	public abstract boolean evaluate( Application application );

}
