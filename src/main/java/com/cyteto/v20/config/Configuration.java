/*
 * Holds per-instance overrides on top of a shared DefaultConfiguration: getValue answers from the
 * overrides first and falls back to the defaults, loadFromDocumemt copies present document fields
 * into the overrides, and storeToDocument writes the defaults and then the overrides into a
 * document.
 */
package com.cyteto.v20.config;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

import java.util.HashMap;
import java.util.Map;

/**
 * A configuration
 * 
 * Configuration itself does not validate, whether the fields are valid.
 * 
 */
public class Configuration {
	
	private final DefaultConfiguration defaults;
	private final Map<String, Value> values = new HashMap<String, Value>();
	
	public Configuration( DefaultConfiguration defaults ) {
		this.defaults = defaults;
	}
	
	public DefaultConfiguration getDefaults() {
		return this.defaults;
	}

	public Value getValue( String name ) {
		Value value = values.get( name );
		// A name that is neither overridden nor a default gets what the defaults map returns for a
		// missing key, which is null.
		return value==null?defaults.getValue( name ):value; 
	}
	
	public void setValue( String name, Value value ) {
		values.put( name, value );
	}
	
	public void loadFromDocumemt( Document document ) {
		for( String field : document.getFieldNames() ) {
			if( document.has( field ) ) {
				setValue( field, document.getValue( field ) );
			}
		}
	}
	
	
	public void storeToDocument( Document document ) {
		// Defaults are written first so that the override loop below replaces them field by field.
		for( String field : defaults.getFieldNames() ) {
			document.setValue( field, defaults.getValue( field ) );
		}
		for( String field : values.keySet() ) {
			document.setValue( field, values.get( field ) );
		}
	}
	
	
}
