/*
 * Header lookups check a map of added headers first, under the lower-cased name, and fall back to
 * the wrapped request only when no added header matches.
 */
package com.cyteto.resthelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * A request with extra headers. An added header hides a header of the same name (ignoring case)
 * of the wrapped request.
 */
public class RequestWithAddedHeaders extends HttpServletRequestWrapper {

	/**
	 * Keys are lower-cased when stored, so every lookup lower-cases too; insertion order sets the
	 * order of added names.
	 */
	private final Map<String, String> addedHeaders = new LinkedHashMap<String, String>();

	public RequestWithAddedHeaders( HttpServletRequest request ) {
		super( request );
	}

	public void addHeader( String name, String value ) {
		// Adding a name again, in any case, replaces the earlier value.
		addedHeaders.put( name.toLowerCase(), value );
	}

	@Override
	public String getHeader( String name ) {
		String key = name.toLowerCase();
		if ( addedHeaders.containsKey( key ) ) {
			return addedHeaders.get( key );
		}
		return super.getHeader( name );
	}

	@Override
	public Enumeration<String> getHeaders( String name ) {
		String key = name.toLowerCase();
		if ( addedHeaders.containsKey( key ) ) {
			// An added header yields exactly one value, even if the wrapped request has several.
			return Collections.enumeration( Collections.singletonList( addedHeaders.get( key ) ) );
		}
		return super.getHeaders( name );
	}

	@Override
	public Enumeration<String> getHeaderNames() {
		List<String> names = new ArrayList<String>( addedHeaders.keySet() );
		// Lower-cased added names come first; a null enumeration from the wrapped request adds
		// nothing.
		for ( Enumeration<String> e = super.getHeaderNames(); e != null && e.hasMoreElements(); ) {
			String name = e.nextElement();
			if ( !addedHeaders.containsKey( name.toLowerCase() ) ) {
				names.add( name );
			}
		}
		return Collections.enumeration( names );
	}

}
