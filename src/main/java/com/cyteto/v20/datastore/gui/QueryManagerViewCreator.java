/*
 * Supplies the application's QueryManagerView for a document, and decides through the access list
 * whether the query manager may be opened.
 */
package com.cyteto.v20.datastore.gui;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.QueryManagerView;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.DefaultViewCreator;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.access.MenuEntryKey;

public class QueryManagerViewCreator implements DefaultViewCreator {

	public View createView( Application application, Document document ) {
		// Reuses the application's existing QueryManagerView component instead of creating a new
		// one, so the given document is loaded into that shared instance.
		QueryManagerView queryManagerView =
				application.getComponentOfType( QueryManagerView.class );
		queryManagerView.load( document );
		return queryManagerView;
	}

	public boolean getAccess( Application application ) {
		// Access is looked up for the "QueryManager" menu entry key, with true passed as the
		// second argument.
		return application.getAcl().enabledOrNull(
				new MenuEntryKey( "QueryManager" ), true );
	}

}
