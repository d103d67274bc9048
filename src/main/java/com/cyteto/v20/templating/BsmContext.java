/*
 * Velocity context that serves template variables from a local map, an optional parent context and
 * values computed on demand from a document. The full constructor seeds the map with the field
 * name, document and application. get resolves "document_" keys through the document's linked
 * values and "system_" keys through JVM system properties, storing them in the map. Any other key
 * goes to the parent first, then to the local map.
 */
package com.cyteto.v20.templating;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

import java.util.HashMap;
import java.util.Map;

import org.apache.velocity.context.Context;

public class BsmContext
			implements org.apache.velocity.context.Context
{


	private Application application;
	private Context parent;
	private Map<String,Object> values = new HashMap<>();


	public BsmContext() {

	}


	public BsmContext( Document document ) {
		this( document.getApplication(), document, null, null );
	}


	public BsmContext( Document document, String field ) {
		this( document.getApplication(), document, field, null );
	}


	public BsmContext( Document document, String field, Context parent ) {
		this( document.getApplication(), document, field, parent );
	}


	public BsmContext( Application application, Document document, String field, Context parent ) {
		this.parent = parent;
		this.application = application;

		values.put( "field", field );
		values.put( "document", document );
		values.put( "application", application );
	}


	/**
	 * Non-String keys are matched by their toString form; a null key is never present.
	 */
	public boolean containsKey(Object key) {
		return key != null && containsKey( key.toString() );
	}


	@Override
	public boolean containsKey( String key ) {

		if( parent != null && parent.containsKey( key ) ) {
			return true;
		}

		return values.containsKey( key );
	}


	@Override
	public Object get( String key ) {

		Document document = getDocument();

		// A key such as document_Title looks up the linked value at the path after the prefix and
		// stores it in the map; any failure is logged and returns an empty string, which is not
		// stored.
		if( document != null && key.startsWith( "document_" ) ) {
			try {
				Value linkedValue = document.getLinkedValue( document, J.after( key, "document_" ), false, false );
				values.put( key, linkedValue );
				return linkedValue;
			} catch( Exception ex ) {
				application.log( ex );
				return "";
			}
		}

		// Resolves to the JVM system property named after the prefix; a missing property gives
		// null, and that null is stored as well.
		if( key.startsWith( "system_" ) ) {
			String systemProperty = System.getProperty( J.after( key, "system_" ) );
			values.put( key, systemProperty );
			return systemProperty;
		}


	  // Parent values win over local ones, but a null from the parent falls through to the local
	  // map.
	  if( parent != null ) {
			Object value = parent.get( key );
			if( value != null ) {
				return value;
			}
		}

		// Refreshes the "value" entry from the document's current field before each local lookup,
		// so reading "value" reflects the document at that moment.
		if( document != null ) {
			values.put( "value", document.get( getField() ) );
		}

		return values.get( key );
	}


	private Document getDocument() {
		return (Document) values.get( "document" );
	}


	private String getField() {
		return (String) values.get( "field" );
	}


	public String[] getKeys() {
		return values.keySet().toArray( new String[ 0 ] );
	}


	@Override
	public Object put( String key, Object value ) {
		return values.put( key, value );
	}


	public Object remove( Object key ) {
		return values.remove( key );
	}


	public Object remove( String key ) {
		return values.remove( key );
	}


}
