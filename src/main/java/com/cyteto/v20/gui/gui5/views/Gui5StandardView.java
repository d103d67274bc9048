package com.cyteto.v20.gui.gui5.views;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.buffer.DocumentSnapshot;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Base of the views written for gui5. Besides its document, such a view has a non-persistent
 * document for work fields that are shown but never saved; fields missing in the document are
 * read and written there.
 */
public class Gui5StandardView extends View {

	private Document nonPersistentDocument;


	public Gui5StandardView( Application application, Gui5Ref ref ) {
		super( application, ref );
	}


	public Gui5StandardView( Application application ) {
		super( application );
	}


	public Gui5StandardView( Document document ) {
		super( document );
	}


	public Gui5StandardView( Application application, Document document ) {
		super( application, document );
	}


	/**
	 * The document of the work fields, created on first use.
	 */
	public Document getNonPersistentDocument() {
		if ( nonPersistentDocument == null ) {
			nonPersistentDocument = new Document( application );
		}
		return nonPersistentDocument;
	}


	/**
	 * The names of the fields marked ShowAsOverview, or null when there are none.
	 */
	public Set<String> getOverviewFieldNames() {
		Set<String> names = new LinkedHashSet<>();
		Document document = getDocument();
		for ( String name : document.names() ) {
			Value property = document.getProperty( name, "ShowAsOverview" );
			if ( property != null && !property.isNull() && property.booleanValue() ) {
				names.add( name );
			}
		}
		return names.isEmpty() ? null : names;
	}


	/**
	 * Called before a snapshot of the document is taken, so subclasses can write pending state
	 * into the document first.
	 */
	protected void beforeSnapshot() {
	}


	@Override
	public DocumentSnapshot makeSnapshot() {
		beforeSnapshot();
		return super.makeSnapshot();
	}


	@Override
	public boolean hasField( String fieldName ) {
		return super.hasField( fieldName ) || isNonPersistentField( fieldName );
	}


	@Override
	public Value getFieldValue( String fieldName ) {
		if ( isNonPersistentField( fieldName ) ) {
			return nonPersistentDocument.getValue( fieldName );
		}
		return super.getFieldValue( fieldName );
	}


	@Override
	public void setFieldValue( String fieldName, Value value ) {
		if ( isNonPersistentField( fieldName ) ) {
			nonPersistentDocument.set( fieldName, value );
		} else {
			super.setFieldValue( fieldName, value );
		}
	}


	private boolean isNonPersistentField( String fieldName ) {
		return nonPersistentDocument != null && !getDocument().has( fieldName )
			&& nonPersistentDocument.has( fieldName );
	}

}
