/*
 * An HttpHandler that serves files from a fixed root directory. It maps the request URI onto a
 * path under that root and answers 404 for anything that is not an existing regular file inside
 * it.
 */
package com.cyteto.v20.util.http;

import com.cyteto.v20.util.FileUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

public class FileHandler implements HttpHandler {



	private final File rootDir;



	public FileHandler( File rootDir ) {

		this.rootDir = rootDir;

	}



	@Override
	public void handle( HttpExchange httpExchange ) throws IOException {

		// The whole URI string is used, so a query string becomes part of the file name and such
		// requests get 404.
		String filename = ""+httpExchange.getRequestURI();

		File file = new File( rootDir, filename );

		// only serve files that lie below the root directory
		boolean insideRoot = file.getCanonicalPath().startsWith(
				rootDir.getCanonicalPath() + File.separator );

		// Closing the response body here ends the exchange in both branches.
		try( OutputStream out = httpExchange.getResponseBody() ) {

			if( insideRoot && file.exists() && file.isFile() ) {
				httpExchange.sendResponseHeaders( 200, file.length() );
				FileInputStream in = new FileInputStream( file );
				FileUtils.pipe( in, out );
			}
			else {
				httpExchange.sendResponseHeaders( 404, 0 );
			}

		}

	}



}
