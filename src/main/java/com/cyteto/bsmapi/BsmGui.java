package com.cyteto.bsmapi;

/**
 * Interface to the server-side of a GUI implementation.
 *
 */
public interface BsmGui {

	/**
	 * Show a view to the end user.
	 * @param view The view to display.
	 */
	public void show( BsmView view );
	
	
	/**
	 * Have something displayed as a popup bubble.
	 * @param text - the text to display
	 */
	public void bubble( BsmLocalText text );
	
	
}
