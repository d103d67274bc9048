package com.cyteto.v20.gui.impl;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewCreator;

import java.util.Map;

/**
 * We don't assume, that the document instance is the same. It is loaded from
 * the application each time a view is created.
 */
public class DefaultDocumentViewCreator implements ViewCreator {

	private Application application;

	private DocumentLink link;

	private Map<String,Object> dataCache;

	public DefaultDocumentViewCreator( Application application,
			DocumentLink link ) {
		this.application = application;
		// Only the link is kept. createView loads the document from the application again on every
		// call.
		this.link = link.unlink();
	}

	@Override
	public View createView() {
		// On any failure the error is shown to the user and the current view is returned instead
		// of throwing.
		try {
			Document document = application.getDocument( link );
			View view = application.createDocumentView( document );
			// dataCache stays null until update has seen a view that has a document.
			if( dataCache != null ) {
				for( Map.Entry<String, Object> e : dataCache.entrySet() ) {
					view.putData( e.getKey(), e.getValue() );
				}
			}
			return view;
		} catch( Exception e ) {
			application.show( e );
		}

		return application.getCurrentView();
	}

	/*
	 * Remembers the document and the data cache of the given view.
	 */
	@Override
	public void update( View view ) {
		// A null view or a view without a document leaves the previous link and cache unchanged.
		if( view != null && view.getDocument() != null ) {
			this.link = new DocumentLink( view.getDocument() ).unlink();
			this.dataCache = view.getDataCache();
		}
	}

	@Override
	public boolean equals( Object other ) {
		// Two creators are equal when their links are equal, whatever their data caches hold.
		if( other instanceof DefaultDocumentViewCreator ) {
			return J.equal( link, ( (DefaultDocumentViewCreator) other ).link );
		}
		return false;
	}
}
