package com.cyteto.v20.document.template;

/**
 * Looks up the template of a document type in a datastore.
 */
public interface TemplateResolver {

	/**
	 * Returns the template of the given document type in the named datastore, or null if there is
	 * none.
	 *
	 * @param datastoreName the name of the datastore where to search
	 * @param name the name of the template (i.e., the document type name)
	 */
	public DocumentTemplate getTemplate( String datastoreName, String name );

}
