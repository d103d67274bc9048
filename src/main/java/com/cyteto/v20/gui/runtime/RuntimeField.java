package com.cyteto.v20.gui.runtime;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.view.FieldComponent;

/**
 * A field of a document as shown at runtime by a field component: its properties are read from
 * the document itself, not from the template.
 */
public class RuntimeField {

	private final Document document;

	private final int index;

	private final FieldComponent component;

	public RuntimeField(Document document, int index, FieldComponent component) {
		this.document = document;
		this.index = index;
		this.component = component;
	}

	public FieldComponent getComponent() {
		return component;
	}

	/**
	 * The "Unit" property of the field, perhaps null.
	 */
	public String getUnit() {
		if (index < 0) {
			return null;
		}
		Value unit = document.getProperty(index, "Unit");
		return unit == null ? null : unit.stringValue();
	}
}
