package com.cyteto.v20.util.json;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Usage:
 * 
 * String json = JsonBuilder
 *   .create()
 *   .set( "hello", "world" )
 *   .add( "one", 1 )
 *   .add( "one", 2 )
 *   .add( "one", 3 )
 *   .toJson();
 * 
 */
public class JsonBuilder {
	
	
	
	private final Map<String, Object> map;
	
	
	
	private JsonBuilder() {
		
		// LinkedHashMap keeps fields in the order their keys were first set; replacing a value
		// keeps its position.
		this.map = new LinkedHashMap<>();
		
	}
	
	
	
	static public JsonBuilder create() {
		
		return new JsonBuilder();
		
	}
	
	
	
	/** Sets the specified key to the specified value
	 */
	public JsonBuilder set( String key, Object value ) {
		
		map.put( key, value );
		return this;
		
	}
	
	
	
	/** Add the specified value to a list contained in <name>. If a field with the given name
	 * does not exist, a new list is created. If a field with the given name exists, but
	 * it is not a list, an exception is thrown.
	 */
	public JsonBuilder add( String name, Object entry ) {
		
		// A key that is present with a null value is not replaced, so adding to it throws.
		if( !map.containsKey( name ) ) {
			map.put( name, new ArrayList<>() );
		}
		if( map.get( name ) instanceof List ) {
			( (List)map.get( name ) ).add( entry );
			return this;
		}
		else {
			throw new IllegalArgumentException( "Field '"+name+"' is not a list." );
		}
		
	}
	
	
	
	/**
	 * Returns the live map, so changes made through it appear in later toJson output.
	 */
	public Map<String,Object> getMap() {
		
		return map;
		
	}
	
	
	public String toJson() {
		
		return Json.toJson( map );
		
	}
	
	
	
	public String toJson( String indentation ) {
		
		return Json.toJson( map, indentation );
		
	}
	
}
