package com.cyteto.v20.util.exception;

/**
 * Decides what happens with an exception caught on the caller's behalf, e.g. one thrown by an
 * action listener while a document is saved.
 */
public interface ExceptionHandler {


	/**
	 * Handles the exception, or rethrows it (or another one) to abort the caller.
	 */
	public void catchException( Throwable ex ) throws Throwable;


}
