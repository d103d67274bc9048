package com.cyteto.v20.rest.entity;

import com.cyteto.v20.bean.TwoWayConverter;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of the API beans: the values of the properties of the API interface T live in a map.
 * Subclasses name the properties kept under another name (renames) and those converted to
 * another type (retypes) on the way to and from the server's own objects.
 */
public abstract class EntityBean<T> implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The API interface whose properties this bean carries. */
	private final Class<T> entityInterface;

	private final Map<String, Object> properties = new HashMap<String, Object>();

	protected EntityBean( Class<T> entityInterface ) {
		this.entityInterface = entityInterface;
	}

	/**
	 * The value of the property, null if it was never set.
	 */
	protected Object get( String name ) {
		return properties.get( storedName( name ) );
	}

	protected void set( String name, Object value ) {
		properties.put( storedName( name ), value );
	}

	private String storedName( String name ) {
		String renamed = getRenames().get( name );
		return renamed == null ? name : renamed;
	}

	/**
	 * Property name to the name it is kept under.
	 */
	protected abstract Map<String, String> getRenames();

	/**
	 * Property name to the converter between the API type and the server's type.
	 */
	protected abstract Map<String, TwoWayConverter> getRetypes();

}
