/*
 * Keeps an entity's values in a hash map by key, storing each object exactly as it is set. Readers
 * convert on demand: text is parsed into booleans and ints, and entities and collections are
 * returned as they were stored.
 */
package com.cyteto.v20.entity.base;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Values of an entity kept in memory only.
 */
public class SimpleNamedDataSupport implements NamedDataSupport {

	private final Map<String, Object> values = new HashMap<String, Object>();


	@Override
	public boolean has( String key ) {
		return values.containsKey( key );
	}


	@Override
	public boolean getNull( String key ) {
		// A missing key and a key set to null both read as null.
		return values.get( key ) == null;
	}


	@Override
	public void setNull( String key ) {
		// The key stays in the map with a null value, so has still returns true afterward.
		values.put( key, null );
	}


	@Override
	public String stringValue( String key ) {
		Object value = values.get( key );
		return value == null ? null : value.toString();
	}


	@Override
	public boolean booleanValue( String key ) {
		Object value = values.get( key );
		// A Boolean is returned as is; other values are parsed from their text, so "TRUE" gives
		// true, "yes" false, and null false.
		return value instanceof Boolean ? (Boolean) value : value != null && Boolean.parseBoolean( value.toString() );
	}


	@Override
	public int intValue( String key ) {
		Object value = values.get( key );
		if ( value instanceof Number ) {
			return ( (Number) value ).intValue();
		}
		// Numbers are truncated (3.9 gives 3); text is trimmed and parsed (" 42 " gives 42), and
		// text that is not a number throws NumberFormatException.
		return value == null ? 0 : Integer.parseInt( value.toString().trim() );
	}


	@Override
	public Object entityValue( String key ) {
		return values.get( key );
	}


	@Override
	public Collection<?> collectionValue( String key ) {
		Object value = values.get( key );
		// The stored collection itself is returned, not copied; a stored value that is not a
		// collection throws ClassCastException.
		return value == null ? new ArrayList<Object>() : (Collection<?>) value;
	}


	@Override
	public void setValue( String key, Object value ) {
		values.put( key, value );
	}

}
