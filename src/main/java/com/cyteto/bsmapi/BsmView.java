/*
 * Holds a view's fixed identity (session, GUI, document, view name, instance id, title, icon) and
 * collects components placed by grid geometry. Each add method builds a label, field or button
 * component, stores it under its geometry and returns it to the caller. Only the callback can
 * change after construction.
 */
package com.cyteto.bsmapi;

import com.cyteto.bsmapi.gui.BsmViewComponent;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A whiteboard for components.
 */
public class BsmView {

	protected final BsmSession session;
	protected final BsmGui gui;
	
	
	private final String viewName;
	private final String instanceId;
	
	private final BsmLocalText title;
	private final BsmImageReference icon;
	private final BsmDocument document;
	private BsmCallback callback;
	
	
	/**
	 * Insertion order is kept; adding at a geometry equal to an existing key replaces that
	 * component but keeps its original position.
	 */
	private Map<BsmGeometry, BsmViewComponent> components = 
			new LinkedHashMap<>();
	
	
	public BsmView( 
			BsmSession session,
			BsmGui gui,
			BsmDocument document,
			String viewTypeName, String instanceId, BsmLocalText title, BsmImageReference icon ) {
		this.session = session;
		this.gui = gui;
		this.document = document;
		this.viewName = viewTypeName;
		this.instanceId = instanceId;
		this.title = title;
		this.icon = icon;
	}
	
	
	public BsmViewComponent addLabel( BsmGeometry geometry, BsmLocalText text ) {
		BsmViewComponent label = new BsmViewComponent( text );
		components.put( geometry, label );
		return label;
	}
	
	
	public BsmViewComponent addField( BsmGeometry geometry, String fieldName ) {
		BsmViewComponent field = new BsmViewComponent( fieldName );
		components.put( geometry, field );
		return field;
	}
	
	
	public BsmViewComponent addButton( 
			BsmGeometry geometry, BsmLocalText text, BsmImageReference image, BsmActionReference action ) {
		BsmViewComponent button = new BsmViewComponent( text, image, action );
		components.put( geometry, button );
		return button;
	}

	
	public BsmLocalText getTitle() {
		return title;
	}
	
	
	public BsmImageReference getIcon() {
		return icon;
	}
	
	
	public void setCallback( BsmCallback callback ) {
		this.callback = callback;
	}
	
	
	public BsmCallback getCallback() {
		return callback;
	}
	
	
	/**
	 * Returns the field itself, so changes made through the returned map alter this view.
	 */
	public Map<BsmGeometry, BsmViewComponent> getComponens() {
		return components;
	}

	
	public BsmDocument getDocument() {
		return document;
	}
	
	
	public String getViewName() {
		return viewName;
	}
	
	
	public String getInstanceId() {
		return instanceId;
	}
	
	
	public boolean hasInstances() {
		return false;
	}
	
}
