package com.cyteto.v20.application;

import com.cyteto.v20.access.User;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A session without user interface, for components, daemons and servlets that work for a client
 * when no user session is at hand. It runs in the server's container and is logged in as the
 * superuser of the client, so the application start (components, root component) runs as for any
 * session.
 * <p>
 * Requests to show something are logged and ignored; there is no current view or document.
 */
public class ComponentApplication extends Application {


	/**
	 * @param clientId the client (aka tenant) to work for, "0" or null for the default client
	 */
	public ComponentApplication( String clientId ) {
		super( Server.getServer().getServerConfig(), Server.getServer().getContainer(), BsmVersion.getSystemGuiLevel() );
		loginAsSuperuser( clientId == null ? "0" : clientId );
	}


	/**
	 * Works for the given user instead of the superuser, without password check.
	 */
	protected ComponentApplication( User user ) {
		super( Server.getServer().getServerConfig(), Server.getServer().getContainer(), BsmVersion.getSystemGuiLevel() );
		login( user );
	}


	@Override
	public Document getCurrentDocument() {
		return null;
	}


	@Override
	public List<Document> getOpenDocuments() {
		return new ArrayList<Document>();
	}


	@Override
	public List<View> getViews() {
		return new ArrayList<View>();
	}


	@Override
	public void showNavigator( Document document ) {
		logWarn( "Request 'showNavigator( " + document + " )' was ignored, no user interface" );
	}


	@Override
	public View getCurrentView() {
		return null;
	}


	@Override
	public void showView( View view, boolean newTab ) {
		logWarn( "Request 'showView( " + ( view == null ? null : view.getDocument() ) + " )' was ignored, no user interface" );
	}


	@Override
	public void replace( View oldView, View newView ) {
		logWarn( "Request 'replace( " + ( newView == null ? null : newView.getDocument() ) + " )' was ignored, no user interface" );
	}


}
