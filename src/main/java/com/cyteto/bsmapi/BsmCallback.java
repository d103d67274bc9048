/*
 * Single-method callback that receives the action reference of an event.
 */
package com.cyteto.bsmapi;

public interface BsmCallback {

	
	public void execute( BsmActionReference event );
	
	
}
