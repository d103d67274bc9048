/*
 * Configuration of the events module backed by a document; all behaviour is inherited from the
 * default document-based module config, which receives that document.
 */
package com.cyteto.v20.event2;

import com.cyteto.v20.application.components.impl.DefaultDocumentBasedModuleConfig;
import com.cyteto.v20.document.Document;

public class DocumentBasedEventsConfig extends DefaultDocumentBasedModuleConfig {


	private static final long serialVersionUID = 1L;


	public DocumentBasedEventsConfig(Document document) {
		super(document);
	}

}
