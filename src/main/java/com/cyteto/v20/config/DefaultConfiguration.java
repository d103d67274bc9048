/*
 * Builds a set of named default values: create starts empty, each addField returns a new copy with
 * one more entry and leaves the receiver unchanged, and createInstance hands this set to a new
 * Configuration as its fallback. Field names keep insertion order.
 */
package com.cyteto.v20.config;

import com.cyteto.v20.document.Value;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Default configuration
 * 
 */
public class DefaultConfiguration {
	
	private final Map<String, Value> defaults;
	
	public static DefaultConfiguration create() {
		return new DefaultConfiguration( new LinkedHashMap<String, Value>() );
	}
	
	private DefaultConfiguration( Map<String, Value> defaults ) {
		this.defaults = defaults;
	}

	public DefaultConfiguration addField( String name, Value defaultValue ) {
		Map<String, Value> defaults = new LinkedHashMap<String, Value>( this.defaults );
		defaults.put( name, defaultValue );
		return new DefaultConfiguration( defaults );
	}
	
	public Configuration createInstance() {
		return new Configuration( this );
	}

	public Value getValue( String name ) {
		return defaults.get( name );
	}

	public Iterable<String> getFieldNames() {
		return defaults.keySet();
	}
	
}
