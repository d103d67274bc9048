package com.cyteto.v20.application;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.View;

import java.util.Collections;
import java.util.List;

/**
 * A session without a user interface, for web services and server side jobs that need an
 * Application of their own (with user, rights and transactions) inside the running server. It
 * has no documents open and no views: view actions do nothing.
 */
public class ShellApplication extends Application
{
	public ShellApplication ()
	{
		super( Server.getServer().getServerConfig(),
			   Server.getServer().getContainer(),
			   BsmVersion.getSystemGuiLevel() );
	}


	@Override
	public Document getCurrentDocument ()
	{
		return null;
	}

	@Override
	public List<Document> getOpenDocuments ()
	{
		return Collections.emptyList();
	}

	@Override
	public List<View> getViews ()
	{
		return Collections.emptyList();
	}

	@Override
	public void showNavigator ( Document document )
	{
	}

	@Override
	public View getCurrentView ()
	{
		return null;
	}

	@Override
	public void showView ( View view, boolean newTab )
	{
	}

	@Override
	public void replace ( View oldView, View newView )
	{
	}
}
