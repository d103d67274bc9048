package com.cyteto.v20.util;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.openoffice.templating.SimpleContextData;

/**
 * Supplies the data an office template is filled with: the document, the placeholder values and
 * the table rows. The template processor adds values for placeholders it resolves itself.
 */
public interface TemplateReplacer
{

	/**
	 * The document the template is filled from, or null.
	 */
	Document getDocument();



	/**
	 * The placeholder values and table rows.
	 */
	SimpleContextData getContext();



	/**
	 * Sets the value of a single placeholder.
	 */
	void replace( String placeholder, String value );



	/**
	 * Adds the value of a placeholder to the next row of the table.
	 */
	void replacePosition( String tableName, String placeholder, String value );

}
