package com.cyteto.v20.openoffice.templating;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.TemplateReplacer;

/**
 * Collects the placeholder values and table rows for one office template in memory.
 */
public class SimpleTemplateReplacer implements TemplateReplacer {

	private Document document;
	private SimpleContextData context = new SimpleContextData();

	/**
	 * @param document the document the template is filled from, or null
	 */
	public SimpleTemplateReplacer(Document document) {
		this.document = document;
	}

	@Override
	public Document getDocument() {
		return document;
	}

	@Override
	public SimpleContextData getContext() {
		return context;
	}

	@Override
	public void replace(String placeholder, String value) {
		context.setValue(placeholder, new Value(value));
	}

	@Override
	public void replacePosition(String tableName, String placeholder, String value) {
		context.addTableValue(tableName, placeholder, new Value(value));
	}

}
