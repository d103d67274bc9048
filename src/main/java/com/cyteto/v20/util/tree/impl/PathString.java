package com.cyteto.v20.util.tree.impl;

import com.cyteto.v20.util.tree.Path;

import java.util.ArrayList;
import java.util.List;

/**
 * A Path given as text with a separator, e.g. "a.b.c" with '.' gives the segments a, b and c.
 * Empty segments are kept, so "a..b" has three segments.
 */
public class PathString implements Path {


	private final List<String> segments = new ArrayList<>();


	public PathString( String path, String separator ) {
		if ( path == null || path.isEmpty() ) {
			return;
		}
		int start = 0;
		int index;
		while ( ( index = path.indexOf( separator, start ) ) != -1 ) {
			segments.add( path.substring( start, index ) );
			start = index + separator.length();
		}
		segments.add( path.substring( start ) );
	}


	public PathString( String path, char separator ) {
		this( path, String.valueOf( separator ) );
	}


	@Override
	public int size() {
		return segments.size();
	}


	@Override
	public String get( int index ) {
		return segments.get( index );
	}


}
