package com.cyteto.v20.gui.cgi.list;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.template.DocumentTemplate;

/**
 * Server wide source of the column configurations of list fields. A column configuration is
 * the "ColumnConfig" property of a list field; after it has been changed, it is reloaded here.
 */
public interface ColumnConfigContainer {

	/**
	 * Reads the column configuration of the field from the template again.
	 */
	public void reloadColumnConfiguration( DocumentTemplate template, String fieldName );

	/**
	 * Reads the column configuration of the field from the document's template again and hands
	 * it to the document, replacing the configuration the document carried.
	 */
	public void reloadColumnConfiguration( Document document, String fieldName );

}
