/*
 * Presents one value of a Document as a field description by holding the document and a position,
 * and answers each accessor by reading that position from the document on every call, so no field
 * state is copied. The setters for type, default type, size and properties write back to the
 * document, so a change shows at once in the document and in every other wrapper of the same
 * position. Getters inherited from SimpleDocumentField that go through getProperty read the
 * document's field properties. Two wrappers are equal when they hold the same document instance
 * and the same position.
 */
package com.cyteto.v20.document.template.impl;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.properties.FieldProperties;
import com.cyteto.v20.locale.LocalizedString;

import java.util.Map;

/**
 * The description of one field of a document, read from the document itself: its value gives
 * name and type, its field properties everything else. Property changes are written to the
 * document.
 */
public class DocumentBasedField extends SimpleDocumentField {

	private static final long serialVersionUID = 1L;

	/**
	 * Held by reference; every getter reads the document's current state.
	 */
	private Document document;
	/**
	 * Kept as given; the wrapper follows this position, not the field name.
	 */
	private int index;


	public DocumentBasedField( Document document, int index ) {
		this.document = document;
		this.index = index;
	}


	/**
	 * The field with the given name; a name the document does not hold throws a RuntimeException.
	 */
	public DocumentBasedField( Document document, String fieldName ) {
		// The name is resolved to a position once, here; after that the wrapper works only by
		// position.
		this( document, indexOf( document, fieldName ) );
	}


	private static int indexOf( Document document, String fieldName ) {
		// getIndex returns -1 for a name the document does not hold.
		int index = document.getIndex( fieldName );
		if( index == -1 )
			throw new RuntimeException( "Field '" + fieldName + "' not found in document " + document );
		return index;
	}


	public Document getDocument() {
		return document;
	}

	public int getIndex() {
		return index;
	}

	@Override
	public String getName() {
		return document.getName( index );
	}

	@Override
	public void setName( String name ) {
		// The name belongs to the document's value, so renaming through the wrapper is refused.
		throw new UnsupportedOperationException( "The name of a document based field cannot be changed" );
	}

	@Override
	public byte getType() {
		return document.getType( index );
	}

	@Override
	public void setType( byte type ) {
		// Changing the type converts the document's value at this position; no separate type is
		// stored.
		document.getValue( index ).convertTo( type );
	}

	@Override
	public byte getDefaultType() {
		return document.getDefaultType( index );
	}

	@Override
	public void setDefaultType( byte defaultType ) {
		// Stored as the type's name in the DefaultType field property, not as the byte code.
		document.setProperty( index, "DefaultType", new Value( Value.typeName( defaultType ) ) );
	}

	@Override
	public void setSize( Integer size ) {
		// Size lives only in the Size property; the inherited size field stays unset, so the
		// inherited getSize returns the property value or null.
		document.setProperty( index, "Size", size == null ? null : new Value( size.intValue() ) );
	}

	/**
	 * The template type of the document holding this field.
	 */
	@Override
	public String getDocumentType() {
		return document.getType();
	}

	@Override
	public boolean isKey() {
		return document.isKey( index );
	}

	@Override
	public boolean isPersistent() {
		return document.isPersistent( index );
	}

	@Override
	public boolean isEarlyLoad() {
		return document.isEarlyLoad( index );
	}

	@Override
	public boolean isDescriptive() {
		return document.isDescriptive( index );
	}

	@Override
	public boolean isRequired() {
		return document.isRequired( index );
	}

	/**
	 * The document's current value, as templates hold their defaults as values.
	 */
	@Override
	public Value getDefaultValue() {
		return document.getValue( index );
	}

	@Override
	public LocalizedString getCaption() {
		// The caption object comes from the document, not from a Caption property.
		return document.getCaptionObject( index );
	}

	@Override
	public Map<String,Value> getPropertiesMap() {
		return document.getProperties( index );
	}

	@Override
	public Value getProperty( String name ) {
		return document.getProperty( index, name );
	}

	@Override
	public void setProperty( String name, Value value ) {
		document.setProperty( index, name, value );
	}

	@Override
	public void removeProperty( String name ) {
		document.removeProperty( index, name );
	}

	@Override
	public FieldProperties getProperties() {
		return document.getFieldProperties( index );
	}

	@Override
	public boolean equals( Object o ) {
		// Compares the document by identity, not equals, to match the identityHashCode below.
		return o instanceof DocumentBasedField && ( (DocumentBasedField)o ).document == document
				&& ( (DocumentBasedField)o ).index == index;
	}

	@Override
	public int hashCode() {
		// Example: a document with identity hash h and position 2 gives h * 31 + 2.
		return System.identityHashCode( document ) * 31 + index;
	}

}
