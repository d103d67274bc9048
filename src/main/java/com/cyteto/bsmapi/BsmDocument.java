package com.cyteto.bsmapi;

/**
 * Reference to a document.
 *
 */
public interface BsmDocument {

	/**
	 * The id type declares no methods, so callers can only pass it along or compare it.
	 */
	public BsmDocumentId getId();
	
}
