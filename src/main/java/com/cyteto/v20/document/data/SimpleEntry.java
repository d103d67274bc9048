/*
 * Wraps one field of a SimpleDocumentData as a DocumentEntry, addressed either by name or by
 * index, and reads the field's value once when it is built. Field settings, key and persistence
 * flags and properties are all delegated to the data object, mostly by index. Whichever of name or
 * index was not given is looked up from the data object on first use and kept for later calls.
 */
package com.cyteto.v20.document.data;

import com.cyteto.v20.document.EarlyLoadException;
import com.cyteto.v20.document.SimpleDocumentData;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.properties.FieldProperties;

import java.util.Map;
import java.util.Set;

public class SimpleEntry implements DocumentEntry {


	private SimpleDocumentData data;
	private String name;
	/**
	 * Boxed so that null can mean "not yet resolved"; getIndex fills it when the entry was created
	 * by name.
	 */
	private Integer index;
	private Value value;


	/**
	 * Creates the entry for the given field.
	 * @throws EarlyLoadException 
	 */
	public SimpleEntry( SimpleDocumentData data, String name ) throws EarlyLoadException {
		this.data = data;
		this.name = name;
		// The value is fetched only here, and value() returns this reference rather than asking
		// data again.
		this.value = data.getS( name );
	}
	
	/**
	 * Creates the entry for the given field index.
	 * @throws EarlyLoadException 
	 */
	public SimpleEntry( SimpleDocumentData data, int index ) throws EarlyLoadException {
		this.data = data;
		this.index = index;
		this.value = data.getI( index );
	}


	
	@Override
	public boolean getAllowCircles() {
		return getFieldProperties().getAllowCircles();
	}
	

	@Override
	public boolean getAllowDuplicates() {
		return getFieldProperties().getAllowDuplicates();
	}
	

	@Override
	public String getAllowedDocumentType() {
		return getFieldProperties().getAllowedDocumentType();
	}
	

	@Override
	public Set<String> getAllowedExtensions() {
		return getFieldProperties().getAllowedExtensions();
	}
	

	@Override
	public String getName() {
		// When the entry was created by index, name starts as null and is resolved from data once,
		// then cached.
		if( name == null ) name = data.getName( index );
		return name;
	}
	
	
	@Override
	public boolean getPreferUrl() {
		return getFieldProperties().getPreferUrl();
	}


	@Override
	public Value getProperty( String name ) {
		// Unlike the other property methods, this one addresses the field by name rather than by
		// index.
		return data.getProperty( getName(), name );
	}
	

	@Override
	public boolean hasAllowedDocumentType() {
		return getFieldProperties().hasAllowedDocumentType();
	}
	
	
	@Override
	public boolean isKey() {
		return data.isIKey( getIndex() );
	}
	

	@Override
	public boolean isPersistent() {
		return data.isPersistent( getIndex() );
	}


	@Override
	public Map<String, Value> properties() {
		return data.getIProperties( getIndex() );
	}


	@Override
	public void removeProperty( String key ) {
		data.removeProperty( getIndex(), key );
	}


	@Override
	public void setProperty( String key, Value value ) {
		data.setIProperty( getIndex(), key, value );
	}
	
	
	@Override
	public Value value() {
		return value;
	}
	
	
	private int getIndex() {
		// Resolves the name to an index once and caches it, so later calls skip the lookup.
		if( index == null ) index = data.getIndex( name );
		return index;
	}
	
	
	private FieldProperties getFieldProperties() {
		// Every allow and prefer getter above goes through this lookup of the field's settings by
		// index.
		return data.getFieldProperties( getIndex() );
	}
	
}
