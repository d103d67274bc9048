package com.cyteto.v20.gui.selectfield;

import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;

import java.util.List;

/**
 * The options of a {@link Selectfield} and which of them is selected.
 */
public interface SelectfieldModel {

	void setSelected(int index);

	/**
	 * The selected value, perhaps null.
	 */
	Value getSelected();

	/**
	 * The index of the selected value, -1 for none.
	 */
	int getSelectedIndex();

	Value get(int index);

	int size();

	/**
	 * Adds an option.
	 *
	 * @return its index, or -1 if the model takes no new options
	 */
	int add(Object value);

	/**
	 * The icon of the option, perhaps null.
	 */
	String getIcon(int index);

	List<SelectFilter> getFilters();

	boolean getShowFilters();

	/**
	 * Replaces the options.
	 */
	void setSelection(ValueList collection);

}
