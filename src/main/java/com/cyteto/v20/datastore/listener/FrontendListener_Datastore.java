/*
 * A view action listener whose admin action opens a datastore administration view for the
 * datastore named by the current view's document.
 */
package com.cyteto.v20.datastore.listener;

import com.cyteto.v20.action.listener.DefaultViewActionListener;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.admin.DatastoreAdminView;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.View;

import java.awt.event.ActionEvent;

public class FrontendListener_Datastore extends DefaultViewActionListener {
	
	
	private static final long serialVersionUID = 1L;
	
	
	public void admin(ActionEvent actionEvent, View view) throws Exception {
		
		Application application = view.getApplication();
		
		Document document = view.getDocument();
		
		// The document's "Name" field must hold the datastore name that is passed to the new admin
		// view.
		String datastoreName = document.stringValue("Name");
		
		application.show(new DatastoreAdminView(application, datastoreName));
	}
	
}
