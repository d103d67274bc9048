package com.cyteto.v20.gui.portal;

import com.cyteto.v20.document.Document;

/**
 * Configuration of a portlet: the document that is linked as "PortletConfig" from the portlet.
 */
public class PortletConfig {

	private final Document document;

	public PortletConfig(Document document) {
		this.document = document;
	}

	public Document getDocument() {
		return document;
	}
}
