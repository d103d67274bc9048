/*
 * Writes plain-text server status to an HTTP response or a writer. The checks go from response to
 * logged-in application to administrative access, and only then is the document pool's status
 * written.
 */
package com.cyteto.v20.application;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;

import com.cyteto.v20.cache.DocumentPool;

public class ServerStatus {


	
	/**
	 * Sets content type to text/plain and
	 * writes general status information.
	 */
	public static void status( HttpServletResponse res, Application application )
		throws IOException {
				
		res.setContentType( "text/plain" );
		PrintWriter out = res.getWriter();
		status( out, application );
		
	}




	/**
	 * Writes general status information.
	 */
	public static void status( PrintWriter out, Application application ) {
		
		// A null application counts as not logged in. Each failed check writes a single line and
		// returns.
		if ( application == null || ! application.isLoggedIn() ) {
			out.println( "Not logged in." );
			return;
		}
		if ( ! application.getUser().getAdministrativeAccess() ) {
			out.println( "Need administrative access." );
			return;
		}
		status( out );
		
	}
	
	
	
	
	public static void status( PrintWriter out ) {
				
		DocumentPool.status( out );
		
	}

	
	

}
