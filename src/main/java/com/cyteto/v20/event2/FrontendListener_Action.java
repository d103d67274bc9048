/*
 * View action listener that builds the collection of selectable queries for the view's application
 * before the view is created.
 */
package com.cyteto.v20.event2;

import com.cyteto.v20.action.listener.DefaultViewActionListener;
import com.cyteto.v20.datastore.QueryManager;
import com.cyteto.v20.gui.View;

import java.awt.event.ActionEvent;

public class FrontendListener_Action extends DefaultViewActionListener {

	private static final long serialVersionUID = 1L;
	
	
	
	/**
	 * Runs ahead of view creation, so the selectable queries exist before the view is built.
	 */
	public void beforeViewCreation( ActionEvent actionEvent, View view ) {
		QueryManager.createSelectableQueriesCollection( view.getApplication() );
	}
	
}
