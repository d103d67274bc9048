package com.cyteto.v20.document.data;

import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.properties.FieldProperties;

import java.util.Map;

/**
 * One field of a document's data: its name, value, key and persistence flags and its field
 * properties.
 */
public interface DocumentEntry extends FieldProperties {

	String getName();

	Value value();

	boolean isKey();

	boolean isPersistent();

	/**
	 * The field's own property, without template fallback; null if not set.
	 */
	Value getProperty( String name );

	void setProperty( String key, Value value );

	void removeProperty( String key );

	/**
	 * The field's own properties; may be null when none are set.
	 */
	Map<String,Value> properties();

}
