package com.cyteto.v20.util.json;

import java.lang.reflect.Array;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Converts between JSON text and plain Java objects: maps for objects, lists for arrays,
 * strings, numbers, booleans and null.
 */
public class Json {
	
	
	
	/**
	 * Writes the object compactly. Maps keep their iteration order. Collections and arrays become
	 * arrays, numbers and booleans literals, a JsonBuilder its map, and anything else the string
	 * of toString().
	 */
	static public String toJson( Object object ) {
		
		return toJson( object, null );
		
	}
	
	
	
	/**
	 * Like toJson(Object), but puts every member and element on its own line, indented by the
	 * given string once per level. A null or empty indentation writes compactly.
	 */
	static public String toJson( Object object, String indentation ) {
		
		StringBuilder out = new StringBuilder();
		write( out, object, indentation == null || indentation.isEmpty() ? null : indentation, 0 );
		return out.toString();
		
	}
	
	
	
	/**
	 * Parses JSON text. An object gives a Map, an array a List, and JSON null gives null.
	 * 
	 * @throws org.json.JSONException if the text is not valid JSON
	 */
	static public Object fromJson( String json ) {
		
		JSONTokener tokener = new JSONTokener( json );
		Object value = tokener.nextValue();
		if( tokener.nextClean() != 0 ) {
			throw tokener.syntaxError( "Unexpected text after JSON value" );
		}
		if( value instanceof JSONObject ) {
			return ( (JSONObject)value ).toMap();
		}
		if( value instanceof JSONArray ) {
			return ( (JSONArray)value ).toList();
		}
		if( JSONObject.NULL.equals( value ) ) {
			return null;
		}
		return value;
		
	}
	
	
	
	static private void write( StringBuilder out, Object value, String indentation, int level ) {
		
		if( value instanceof JsonBuilder ) {
			value = ( (JsonBuilder)value ).getMap();
		}
		
		if( value == null ) {
			out.append( "null" );
		}
		else if( value instanceof Number || value instanceof Boolean ) {
			String text = value.toString();
			// NaN and infinity have no JSON form
			if( text.equals( "NaN" ) || text.endsWith( "Infinity" ) ) {
				out.append( "null" );
			}
			else {
				out.append( text );
			}
		}
		else if( value instanceof Map ) {
			out.append( '{' );
			boolean first = true;
			for( Map.Entry<?, ?> entry : ( (Map<?, ?>)value ).entrySet() ) {
				if( !first ) {
					out.append( ',' );
				}
				first = false;
				newLine( out, indentation, level + 1 );
				out.append( JSONObject.quote( String.valueOf( entry.getKey() ) ) );
				out.append( indentation == null ? ":" : ": " );
				write( out, entry.getValue(), indentation, level + 1 );
			}
			if( !first ) {
				newLine( out, indentation, level );
			}
			out.append( '}' );
		}
		else if( value instanceof Iterable || value.getClass().isArray() ) {
			out.append( '[' );
			boolean first = true;
			Iterator<?> iterator = value instanceof Iterable ? ( (Iterable<?>)value ).iterator() : null;
			int length = iterator == null ? Array.getLength( value ) : -1;
			for( int i = 0; iterator == null ? i < length : iterator.hasNext(); i++ ) {
				Object element = iterator == null ? Array.get( value, i ) : iterator.next();
				if( !first ) {
					out.append( ',' );
				}
				first = false;
				newLine( out, indentation, level + 1 );
				write( out, element, indentation, level + 1 );
			}
			if( !first ) {
				newLine( out, indentation, level );
			}
			out.append( ']' );
		}
		else {
			out.append( JSONObject.quote( value.toString() ) );
		}
		
	}
	
	
	
	static private void newLine( StringBuilder out, String indentation, int level ) {
		
		if( indentation == null ) {
			return;
		}
		out.append( '\n' );
		for( int i = 0; i < level; i++ ) {
			out.append( indentation );
		}
		
	}
	
	
	
}
