/*
 * Bundles a view, its loaded wiki page and an optional context document so that WikiPage.view can
 * build page content into the view, as WikiView.install does.
 */
package com.cyteto.v20.gui.wiki;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.View;

/**
 * Wrapper for wikis View instance
 *
 */
public class WikiViewWrapper {

	View view;
	WikiPage page;
	Document context;

	public WikiViewWrapper( View view, WikiPage page, Document context ) {
		this.view = view;
		this.page = page;
		this.context = context;
	}

	/**
	 * Variant without a context, passing null for it.
	 */
	public static WikiViewWrapper getInstance( View view, WikiPage page ) {
		return getInstance( view, page, null );
	}

	public static WikiViewWrapper getInstance( View view, WikiPage page, Document context ) {
		return new WikiViewWrapper( view, page, context );
	}

	public View getView() {
		return view;
	}

	public WikiPage getPage() {
		return page;
	}

	public Document getContext() {
		return context;
	}

}
