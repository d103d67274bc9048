package com.cyteto.v20.gui;

import com.cyteto.v20.application.Application;

/**
 * Action that runs on a view, named in a view action or a "DefaultView" property as
 * "java:&lt;class name&gt;". The class is instantiated with its default constructor, then
 * {@link #init(View)} and {@link #perform()} are called.
 */
public abstract class ViewAction {

	/**
	 * The view this action runs on.
	 */
	protected View view;

	/**
	 * The application of the view.
	 */
	protected Application application;

	public void init(View view) {
		this.view = view;
		this.application = view.getApplication();
	}

	public abstract void perform() throws Exception;

}
