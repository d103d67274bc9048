package com.cyteto.v20.datastore;

/**
 * Tells a datastore which parts of a document an update writes.
 */
public enum UpdateHints {

	/**
	 * Every field and the access rights.
	 */
	ALL,

	/**
	 * Only the fields that have changed; the access rights if they have changed.
	 */
	CHANGED_ONLY,

	/**
	 * The access rights.
	 */
	RIGHTS_ONLY

}
