package com.cyteto.v20.gui.editlist;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.View;

/**
 * Sub view showing the entries of a collection as an editable list. The selection is the one of
 * the collection.
 */
public class EditListView extends View {

	private final ValueList entries;

	public EditListView(Application application, ValueList entries) {
		super(application);
		this.entries = entries;
	}

	public ValueList getEntries() {
		return entries;
	}

	public int size() {
		return entries.size();
	}

	public boolean isSelected(int index) {
		return entries.isSelected(index);
	}

	/**
	 * The selected entries.
	 */
	public ValueList getSelection() {
		return entries.getSelected();
	}

	/**
	 * The document of the entry: the entry itself if it links a document, loaded from the
	 * application. Null if the entry is no link or cannot be loaded.
	 *
	 * @param showErrors whether a failure to load is shown to the user; it is logged either way
	 */
	public Document getDocument(int index, boolean showErrors) {
		Value entry = entries.get(index);
		// type 8: document link
		if (entry == null || entry.getType() != 8) {
			return null;
		}
		try {
			return application.getDocument(entry.documentLinkValue());
		} catch (Exception ex) {
			application.log(ex);
			if (showErrors) {
				application.show(ex);
			}
			return null;
		}
	}

	/**
	 * Removes the first entry equal to the value.
	 */
	public boolean remove(Value value) {
		return entries.remove(value);
	}
}
