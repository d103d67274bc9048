/*
 * Serves as the default view creator that opens a document in a wiki view with no context.
 */
package com.cyteto.v20.gui.wiki;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.DefaultViewCreator;
import com.cyteto.v20.gui.View;

public class WikiViewCreator implements DefaultViewCreator {

	@Override
	public View createView( Application application, Document document ) {
		return WikiView.create( application, document, null );
	}

}
