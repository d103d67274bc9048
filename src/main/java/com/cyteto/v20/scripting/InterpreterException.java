package com.cyteto.v20.scripting;

/**
 * A JavaScript run by the {@link Interpreter} failed.
 */
public class InterpreterException extends ScriptingException {

	private static final long serialVersionUID = 1L;

	public InterpreterException (String message) {
		super (message);
	}
}
