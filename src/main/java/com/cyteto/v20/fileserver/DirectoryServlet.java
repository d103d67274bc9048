/*
 * Serves files from configured mount points to a logged-in web user. doGet resolves the request
 * URI through getFile, which takes the path segment after "dirs" as a mount point name and looks
 * up a MountPoint document in the "Clients" datastore. The rest of the path is mapped under the
 * mount point's directory, and getFile returns null when the target's canonical path leaves that
 * directory or the target does not exist. A resolved file is streamed back with a MIME type chosen
 * from its name. If there is no logged-in application or no file, the response is left untouched.
 */
package com.cyteto.v20.fileserver;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.HtmlUtils;
import com.cyteto.v20.util.MimeTypes;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DirectoryServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	protected void doGet(
		HttpServletRequest request, HttpServletResponse response )
		throws ServletException, IOException {

		WebBasedApplication application = WebBasedApplication.getInstance( request, null );
		
		if( application == null || ! application.isLoggedIn() ) {
			return;
		}
		
		File file = getFile( request.getRequestURI(), application );
		
		if( file != null ) {
			
			response.setContentType( MimeTypes.getMimeType( file.getName() ) );
			// Type and length are set before the output stream is taken, while headers can still
			// be changed.
			response.setContentLength( (int)file.length() );
	    	
			FileInputStream in = new FileInputStream( file );
			OutputStream   out = response.getOutputStream();
			
	    	byte[]   buf = new byte[ 4096 ];
	    	int      l   = 0;
	    	
	    	// Copies in 4096-byte chunks until read signals end of stream with -1.
	    	while( ( l = in.read( buf ) ) > 0 ) {
				out.write( buf, 0, l );
			}
	    	
	    	in.close();
	    	
	      	out.flush();
	      	out.close();
	      	
		}

	}
	
	private File getFile( String uri, Application application ) {

		try {
			
			uri = HtmlUtils.unfixSpecialCharsInUrl( uri );
			// For "/app/dirs/docs/a/b.txt", the offset past "dirs/" gives "docs/a/b.txt", so path
			// becomes "/a/b.txt" and baseDir becomes "docs". Without a slash after the mount name,
			// indexOf returns -1 and substring throws, which ends in the catch below.
			String baseDir = uri.substring( uri.indexOf( "dirs" ) + 5 );
			String path    = baseDir.substring( baseDir.indexOf( "/" ) );
			
			baseDir = baseDir.substring( 0, baseDir.indexOf( "/" ) );

			MountPoint config = getMountPoint( baseDir, application );
			
			if( config == null ) {
				return null;
			}
			
			String dir = Fullname.fullname( config.getUrl() );
			File   file = new File( dir, path );
			
			// Compared canonically, so "..", "." and links in path cannot resolve to a file
			// outside the mount directory.
			if( ! isInside( new File( dir ), file ) ) {
				return null;
			}
			
			if( ! file.exists() ) {
				return null;
			}
			
			return file;
			
		} catch( Exception ex ) {
			application.log( ex );
			return null;
		}
		
	}
	
	private boolean isInside( File base, File file ) throws IOException {
		
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		// The separator is appended so that base "/data/docs" does not accept "/data/docs2/x" on a
		// plain prefix match.
		String prefix   = basePath.endsWith( File.separator ) ? basePath : basePath + File.separator;
		
		return filePath.equals( basePath ) || filePath.startsWith( prefix );
		
	}
	
	private MountPoint getMountPoint( String name, Application application ) {

		try {
			
			DocumentLink link = new DocumentLink( "Clients", "MountPoint", new Value( name ) );
			Document     doc  = application.getDocument( link );
			MountPoint   mp   = MountPoint.fromDocument( doc );
			
			return mp;
			
		} catch( BsmException e ) {
			// A failed lookup becomes null, which getFile treats as an unknown mount point.
			return null;
		}
		
	}
	
}
