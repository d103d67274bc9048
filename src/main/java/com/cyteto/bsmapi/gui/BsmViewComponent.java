/*
 * Describes one component of a view, whose kind is fixed by the constructor used: text or an image
 * alone gives a label, a field name gives a field, and text with image and action gives a button.
 * Fields that do not apply to the chosen kind are left null.
 */
package com.cyteto.bsmapi.gui;

import com.cyteto.bsmapi.BsmActionReference;
import com.cyteto.bsmapi.BsmImageReference;
import com.cyteto.bsmapi.BsmLocalText;

public class BsmViewComponent {

	
	public static enum Type {
		LABEL, FIELD, BUTTON
	}
	
	
	private final Type type;
	private final BsmLocalText text;
	private final String fieldName;
	private final BsmImageReference image;
	private final BsmActionReference action;
	
	
	public BsmViewComponent( BsmLocalText text ) {
		this.type = Type.LABEL;
		this.text = text;
		this.fieldName = null;
		this.image = null;
		this.action = null;
	}
	
	
	/**
	 * A label that shows only an image, so its text is null.
	 */
	public BsmViewComponent( BsmImageReference image ) {
		this.type = Type.LABEL;
		this.text = null;
		this.fieldName = null;
		this.image = image;
		this.action = null;
	}
	
	
	public BsmViewComponent( String fieldName ) {
		this.type = Type.FIELD;
		this.text = null;
		this.fieldName = fieldName;
		this.image = null;
		this.action = null;
	}
	
	
	/**
	 * All three arguments are stored as given, with only the field name set to null.
	 */
	public BsmViewComponent( BsmLocalText text, BsmImageReference image, BsmActionReference action ) {
		this.type = Type.BUTTON;
		this.text = text;
		this.image = image;
		this.action = action;
		this.fieldName = null;
	}
	
	
	public Type getType() {
		return type;
	}
	
	
	public String getFieldName() {
		return fieldName;
	}
	
	
	public BsmImageReference getImage() {
		return image;
	}

	
	public BsmLocalText getText() {
		return text;
	}
	
	
	public BsmActionReference getAction() {
		return action;
	}
	
}
