package com.cyteto.v20.gui;

/**
 * How a collection field is shown in a document view. The names are stored in the field property
 * "ListStyle".
 */
public enum ListStyle {

	/**
	 * The classic collection field without a list.
	 */
	Classic,

	/**
	 * A read-only list configured by column configs.
	 */
	List,

	/**
	 * An editable list configured by the "List" property.
	 */
	Editable,

	/**
	 * An editable grid.
	 */
	EditorGrid;

	/**
	 * True for the styles whose entries are edited in place.
	 */
	public boolean isEditable() {
		return this == Editable || this == EditorGrid;
	}
}
