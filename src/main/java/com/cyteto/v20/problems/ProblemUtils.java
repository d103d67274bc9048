/*
 * Helpers for problems: rendering every registered problem as HTML, and building the dotted paths
 * the registry stores.
 */
package com.cyteto.v20.problems;

import com.cyteto.v20.J;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.exception.ExceptionUtils;
import com.cyteto.v20.util.html.Html;

import java.util.SortedSet;

public class ProblemUtils {

	
	public static String listProblemsAsHtml() {
		Html html = new Html();
		SortedSet<Problem> problems = ProblemRegistry.getInstance().getProblems();
		// With no problems the result is plain text rather than markup.
		if ( problems.isEmpty() ) {
			return "No problems found.";
		}
		else {
			for ( Problem problem : problems ) {
				html.h( 3, problem.getPath() );
				html.s( "div" );
				html.s( "ul" );
				html.tag( "li" ).add( new DateTime( problem.getTime() ).toString() ).end();
				html.tag( "li" ).add( problem.getName() ).end();
				html.tag( "li" ).add( problem.getMessage() ).end();
				if ( problem.getException() != null ) {
					html.s( "li" );
					html.tag( "pre" ).add(
							ExceptionUtils.getFullStackTrace( problem.getException() ) ).end();
					html.e( "li" );
				}
				html.e( "ul" );
				html.e( "div" );
			}
			return html.toString();
		}
	}
	
	
	
	/**
	 * Joins a parent path and name parts, replacing dots inside each part so it stays a single
	 * path segment; for example makePath("bsm.demo", "disk.full") gives "bsm.demo.disk_full".
	 */
	public static String makePath( String parenPath, String... pathElements ) {
		String path = endWithDot( parenPath );
		for ( String element : J.iterable( pathElements) ) {
			path += replaceDot( element );
		}
		return path;
	}
	
	
	public static String endWithDot( String path ) {
		// Adds a trailing dot only when missing: "a" becomes "a." while "a." is returned as is.
		if ( ! path.endsWith( "." ) ) {
			path = path + ".";
		}
		return path;
	}
	
	
	public static String replaceDot( String name ) {
		return name.replace( '.', '_' );
	}


}
