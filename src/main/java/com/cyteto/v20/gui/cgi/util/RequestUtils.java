/*
 * Reads request data for the CGI GUI. It collects the parameters addressed to one interactive tag,
 * trimming the tag prefix from each name and handling the .x and .y suffixes, and it detects
 * Internet Explorer from the User-Agent header.
 */
package com.cyteto.v20.gui.cgi.util;

import com.cyteto.v20.gui.cgi.InteractiveTag;
import com.cyteto.v20.gui.cgi.Request;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

public class RequestUtils {


	/**
	 * Returns the request of a GUI component of a given client
	 * for a controller.
	 */
	public static Map getParametersForController( Request request, InteractiveTag client ) {

		Map result = new HashMap();

		Iterator i = request.getParameterNames().iterator();
		while( i.hasNext() )
		{
			String name = (String)i.next();

			if( name.indexOf( "." ) != -1 )
			{
				String id = name.substring( 3, name.indexOf( "." ) );

				if( id.equals( client.getId() ) )
				{
					String value = request.get( name );
					name = name.substring( name.indexOf( "." ) + 1 );

					int len = name.length();
					char xy = name.charAt( len - 1 );
					boolean dot = name.charAt( len - 2 ) == '.';

					// The test reduces to a dot followed by y or Y in the last two characters, so
					// "ok.y" is skipped.
					if( dot && ( ! dot || xy == 'y' || xy == 'Y' ) )
					{
						//ignore y Coordinate
					}
					else
					{
						// A trailing ".x" or ".X" is cut off, so "ok.x" is stored under "ok" with
						// that parameter's value.
						if( dot && ( xy == 'x' || xy == 'X' ) )
							name = name.substring( 0, len - 2 );

						result.put( name, value );
					}
				}
			}
		}

		return result;
	}


	/**
	 * Matches "IE" or "MSIE" followed by whitespace at a word boundary, or the token
	 * "Trident/7.0;".
	 */
	private static final Pattern internetExplorerRegex =
			Pattern.compile( "(\\b(MS)?IE\\s+|\\bTrident/7\\.0;)" );


	/**
	 * A missing User-Agent header counts as not Internet Explorer.
	 */
	public static boolean isInternetExplorer( HttpServletRequest request ) {

		boolean isInternetExplorer = false;
		String userAgent = request.getHeader( "User-Agent" );

		if( userAgent != null ) {
			Matcher matcher = internetExplorerRegex.matcher( userAgent );
			isInternetExplorer = matcher.find();
		}

		return isInternetExplorer;
	}
}
