package com.cyteto.v20.gui.cgi.impl;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.cgi.ViewController;

/**
 * Controller of one view. Its id is the tile id of the view.
 */
public class ViewControllerImpl implements ViewController {

	private Application application;
	private View view;

	public ViewControllerImpl( Application application, View view ) {
		this.application = application;
		this.view = view;
	}

	public String getId() {
		return view.getTileId();
	}

	public View getView() {
		return view;
	}

	public Application getApplication() {
		return application;
	}

}
