/*
 * Writes HTML fragments through a PrintWriter with chainable calls that print start tags, text and
 * end tags in call order, so tags nest correctly only if the caller closes them in reverse order.
 * Output goes either to a writer the caller supplies or, with the no-argument constructor, to an
 * internal StringWriter that toString returns.
 */
package com.cyteto.v20.util.html;

import com.cyteto.v20.J;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

public class Html {



	private PrintWriter out;

	private Writer stringWriter;



	public Html( PrintWriter out ) {

		this.out = out;

	}



	public Html() {

		stringWriter = new StringWriter();
		out = new PrintWriter( stringWriter );

	}



	public Writer getStringWriter() {

		return stringWriter;

	}



	/**
	 * Returns null when the caller supplied the writer, because only the no-argument constructor
	 * creates stringWriter.
	 */
	@Override
	public String toString() {

		if( stringWriter != null ) {
			return stringWriter.toString();
		}
		else {
			return null;
		}

	}



	public Html s( String name ) {

		return s( name, new String[ 0 ] );

	}



	public Html s( String name, String... attributes ) {

		print( new Tag( null, null, name, attributes ).toStringStart() );
		return this;

	}



	public Html titleRow( Object... cells ) {

		s( "tr" );
		for( Object cell : cells ) {
			s( "th" ).print( cell.toString() ).e( "th" );
		}
		e( "tr" );

		return this;

	}



	/**
	 * Unlike titleRow, ends the row with a newline.
	 */
	public Html row( Object... cells ) {

		s( "tr" );
		for( Object cell : cells ) {
			s( "td" ).print( cell.toString() ).e( "td" );
		}
		e( "tr" );
		cr();

		return this;

	}



	public Html e( String name ) {

		print( "</" + name + ">" );
		return this;

	}



	public Html print( String text ) {

		out.print( text );
		return this;

	}



	public Html empty( String name, String... attributes ) {

		return s( name, attributes ).e( name );

	}



	public Html cr() {

		print( "\n" );
		return this;

	}



	public Html br() {

		print( "<br>" );
		cr();
		return this;

	}



	public Tag tag( String name ) {

		return new Tag( this, null, name );
		
	}
	
	
	
	public Tag tag( String name, String... attributes ) {
		
		return new Tag( this, null, name, attributes );
		
	}
	
	

	/**
	 * The level becomes part of the tag name, so h(2, "Intro") writes an h2 element with two
	 * newlines before and after it.
	 */
	public Html h( int i, String title ) {

		cr().cr();
		tag( "h"+i ).add( title ).end();
		cr().cr();
        return this;
		
	}
	
	
	
	public Html text( String text ) {
		
		print( text );
		return this;
		
	}
	
	
	
	public Html link( String url, String text ) {
		
		tag( "a", "href="+url ).add( text ).end();
		return this;
		
	}
	
	
	
	public Html link( String url, String text, String target ) {
		
		tag( "a", "href="+url, target == null ? null : "target="+target ).add( text ).end();
		return this;
		
	}



	public void p( String text ) {

		s( "p" );
		text( text );
		e( "p" );

	}
	
	
	
	public Tag p() {
		
		return tag( "p" );
		
	}
	
	
	
	public Html nbsp() {
		
		return text( "&nbsp" );
		
	}
	
	
	
	/**
	 * Trims each argument, passes any that ends in "/" through J.beforeLast, and joins the pieces
	 * with "/" without checking for empty ones. So url("a", "", "b") gives "a//b", and no
	 * arguments give "".
	 */
	static public String url( String... args ) {
		
		String url = "";
		String sep = "";
		for( String arg : args ) {
			
			arg = arg.trim();
			if( arg.endsWith( "/" ) ) {
				arg = J.beforeLast( arg, "/" );
			}
			url += sep + arg;
			sep = "/";
			
		}
		return url;
		
	}
	
}
