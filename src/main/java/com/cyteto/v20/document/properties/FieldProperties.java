package com.cyteto.v20.document.properties;

import java.util.Set;

/**
 * The field properties that decide which values a collection or link field accepts (see
 * DocumentUtils.checkAdd).
 */
public interface FieldProperties {

	/**
	 * True if the same value may be added to a collection more than once.
	 */
	boolean getAllowDuplicates();

	/**
	 * True if a collection may hold links that lead back to its own document.
	 */
	boolean getAllowCircles();

	/**
	 * True if the field holds URLs (files) rather than documents.
	 */
	boolean getPreferUrl();

	/**
	 * "Type" or "Datastore.Type" of the documents that may be linked, or null for any type.
	 */
	String getAllowedDocumentType();

	boolean hasAllowedDocumentType();

	/**
	 * File extensions a URL may have; null or empty for any.
	 */
	Set<String> getAllowedExtensions();

}
