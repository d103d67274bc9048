package com.cyteto.v20.gui.constants;

/**
 * Events of a view that {@link com.cyteto.v20.gui.ViewCallback}s are told about.
 */
public enum ViewCallbackType {

	/**
	 * The document of the view was inserted.
	 */
	AFTER_INSERT,

	/**
	 * The document of the view was updated.
	 */
	AFTER_UPDATE,

	/**
	 * The document of the view was deleted.
	 */
	AFTER_DELETE

}
