package com.cyteto.v20.gui;

/**
 * Listener of a {@link View} that receives redisplay and validity requests.
 */
public interface ViewListener {

	/**
	 * Shows the view again.
	 */
	void redisplay();

	/**
	 * Forgets the validity of the view, without calculating it again.
	 */
	void clearValidity();

}
