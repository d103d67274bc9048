package com.cyteto.v20.scripting;

/**
 * Base of the errors raised when a script cannot be run.
 */
public class ScriptingException extends Exception {

	private static final long serialVersionUID = 1L;

	public ScriptingException (String message) {
		super (message);
	}
}
