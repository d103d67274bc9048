package com.cyteto.v20.gui;

/**
 * Creates a view again, e.g. when it is reopened from the history.
 */
public interface ViewCreator {

	View createView();

	/**
	 * Remembers the state of the given view for the next {@link #createView()}.
	 */
	void update(View view);

}
