package com.cyteto.v20.datastore;

/**
 * The persistence step after which a document is put into the document pool.
 */
public enum PersistenceAction {

	/**
	 * The document was inserted.
	 */
	Insert,

	/**
	 * The document was updated or loaded.
	 */
	Update,

	/**
	 * The document was deleted; its link is pooled without the document.
	 */
	Delete

}
