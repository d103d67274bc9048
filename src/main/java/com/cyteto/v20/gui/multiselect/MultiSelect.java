package com.cyteto.v20.gui.multiselect;

import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.locale.LocalizeableObject;

/**
 * A selection of values offered to the user. The selected values are handed to the include
 * target.
 */
public class MultiSelect {

	private final LocalizeableObject caption;

	private final ValueList options;

	private final IncludeTarget includeTarget;

	public MultiSelect(LocalizeableObject caption, ValueList options, IncludeTarget includeTarget) {
		this.caption = caption;
		this.options = options;
		this.includeTarget = includeTarget;
	}

	public LocalizeableObject getCaption() {
		return caption;
	}

	public ValueList getOptions() {
		return options;
	}

	/**
	 * Hands the selected values to the include target, if there is one.
	 */
	public void select(ValueList selection) throws Exception {
		if (includeTarget != null) {
			includeTarget.include(selection);
		}
	}
}
