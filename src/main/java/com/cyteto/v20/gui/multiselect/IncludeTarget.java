package com.cyteto.v20.gui.multiselect;

import com.cyteto.v20.document.ValueList;

/**
 * What is modified once the user has selected values in a multi select, e.g. a collection the
 * selected documents are added to.
 */
public interface IncludeTarget {

	/**
	 * Includes the selected values into the target.
	 */
	void include(ValueList selection) throws Exception;

}
