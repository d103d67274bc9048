package com.cyteto.v20.gui.multiselect;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.ValueList;

/**
 * Supplies the values a multi select offers for a field.
 */
public interface MultiSelectSource {

	/**
	 * The values to choose from.
	 */
	ValueList getValues(Application application) throws Exception;

}
