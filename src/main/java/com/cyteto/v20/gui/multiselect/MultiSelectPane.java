package com.cyteto.v20.gui.multiselect;

import com.cyteto.v20.gui.cgi.html.PaneImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * Pane of a servlet session that shows the open multi selects. It is shown while it has some.
 */
public class MultiSelectPane extends PaneImpl {

	private final List<MultiSelect> multiSelects = new ArrayList<MultiSelect>();

	public MultiSelectPane() {
		setVisible(false);
	}

	/**
	 * Adds a multi select and shows the pane.
	 */
	public void add(MultiSelect multiSelect) {
		multiSelects.add(multiSelect);
		setVisible(true);
	}

	/**
	 * Removes a multi select; the pane is hidden when none is left.
	 */
	public void remove(MultiSelect multiSelect) {
		multiSelects.remove(multiSelect);
		if (multiSelects.isEmpty()) {
			hide();
		}
	}

	public List<MultiSelect> getMultiSelects() {
		return multiSelects;
	}

	public void hide() {
		setVisible(false);
	}
}
