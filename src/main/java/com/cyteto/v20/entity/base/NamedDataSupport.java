package com.cyteto.v20.entity.base;

import com.cyteto.v20.datastore.DataNotFoundException;

import java.util.Collection;

/**
 * The values of an entity, by key (the field name).
 */
public interface NamedDataSupport {


	boolean has( String key );


	/**
	 * Whether the key has no value.
	 */
	boolean getNull( String key );


	void setNull( String key );


	String stringValue( String key );


	boolean booleanValue( String key );


	int intValue( String key );


	/**
	 * The entity the key links to, or null if it links to none.
	 */
	Object entityValue( String key ) throws DataNotFoundException;


	/**
	 * The entries of a list; linked entities are given as entities. Empty if the key has none.
	 */
	Collection<?> collectionValue( String key );


	/**
	 * Sets a string, boolean or number, an entity or a collection of them.
	 */
	void setValue( String key, Object value );

}
