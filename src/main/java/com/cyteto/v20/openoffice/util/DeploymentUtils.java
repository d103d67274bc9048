/*
 * Finds the office suite's program directory and executable on disk, and runs a round-trip test
 * that writes a text document through a pooled connection. findOOExecutableDir first tries the
 * openoffice.home system property, then a fixed list of install directories for the current
 * platform. Each candidate goes through testOpenOffice, which accepts either the program directory
 * itself or a parent that contains it. findOOExecutableFile builds on that result, and
 * testConnection uses the directory only for its log message before it fetches a connection from
 * the pool.
 */
package com.cyteto.v20.openoffice.util;

import com.cyteto.bsmcommons.StringList;
import com.cyteto.v20.openoffice.OOConnection;
import com.cyteto.v20.openoffice.OOException;
import com.cyteto.v20.openoffice.pool.OOConnectionPool;
import com.cyteto.v20.util.TimeoutException;
import com.cyteto.v20.util.os.OsUtils;
import com.sun.star.beans.PropertyValue;
import com.sun.star.frame.XDesktop;
import com.sun.star.frame.XStorable;
import com.sun.star.lang.XComponent;
import com.sun.star.text.XText;
import com.sun.star.text.XTextCursor;
import com.sun.star.text.XTextDocument;
import com.sun.star.uno.UnoRuntime;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DeploymentUtils {
	
	
	/**
	 * On macOS the executable sits in "MacOS" inside the app bundle's Contents directory; on other
	 * systems it sits in "program".
	 */
	private static final String PROGRAM = 
		OsUtils.MAC ? "MacOS" : "program";

	
	private static final String EXECUTABLE =
			OsUtils.WINDOWS ? "soffice.exe" : "soffice";

	
	/**
	 * Returns the directory that directly holds the executable, or null if no candidate qualifies.
	 * Example: on Linux with the property unset, /usr/lib/openoffice yields
	 * /usr/lib/openoffice/program if that folder contains a regular file named soffice.
	 */
	public static File findOOExecutableDir() {
		
		String openOfficeHomeVar = System.getProperty( "openoffice.home" );
		
		// A property that points to a directory without the executable is not fatal; the search
		// falls through to the default locations.
		if ( openOfficeHomeVar != null ) {

			File openOfficeHome = testOpenOffice( new File( openOfficeHomeVar ) );
			if ( openOfficeHome != null ) {
				return openOfficeHome;
			}

		}

		
		List<File> dirs = new ArrayList<>();
		if ( OsUtils.WINDOWS ) {

			dirs.add( new File( "C:/Programme/OpenOffice.org 2.0" ) );
			dirs.add( new File( "C:/Program Files/OpenOffice.org 2.0" ) );

		} else if ( OsUtils.MAC ) {

			dirs.add( new File( "/Applications/LibreOffice.app/Contents/" ) );

		} else {

			dirs.add( new File( "/usr/lib/openoffice" ) );
			dirs.add( new File( "/opt/openoffice.org2.2" ) );

		}
		
		
		// Candidates are tried in list order and the first match wins.
		for ( File dir : dirs ) {

			File programDir = testOpenOffice( dir );
			if ( programDir != null ) {
				return programDir;
			}

		}
		
		return null;

	}
	
	
	/**
	 * Accepts dir if its own name equals PROGRAM and it holds a regular file named EXECUTABLE.
	 * Otherwise it descends into dir/PROGRAM when that subdirectory exists, and returns null when
	 * it doesn't.
	 */
	private static File testOpenOffice( File dir ) {
		
		if ( dir.getName().equals( PROGRAM ) ) {

			File executableFile = new File( dir, EXECUTABLE );

			if ( executableFile.exists() && executableFile.isFile() ) {
				return dir;
			}

		}

		File programDir = new File( dir, PROGRAM );
		if ( programDir.exists() && programDir.isDirectory() ) {
			return testOpenOffice( programDir );
		}

		return null;

	}

	
	/**
	 * Returns the executable file inside the directory found by findOOExecutableDir, or null if no
	 * directory is found or the file is not a regular file there.
	 */
	public static File findOOExecutableFile() {
		
		File dir = findOOExecutableDir();
		if ( dir != null ) {
			
			if ( !dir.getName().equals( PROGRAM ) ) {
				dir = new File( dir, PROGRAM );
			}

			File executableFile = new File( dir, EXECUTABLE );
			if ( executableFile.exists() && executableFile.isFile() ) {
				return executableFile;
			}

		}
		
		return null;
		
	}
	
	
    /**
     * Fetches a pooled connection, creates a new text document, inserts a short string and stores
     * the document to a temporary .odt file. result.ok becomes true only after the store succeeds;
     * any failure propagates as an exception instead of returning a result. messages collects
     * progress lines for the caller.
     */
    public static ConnectionTestResult testConnection( StringList messages ) throws 
    	OOException, IOException, com.sun.star.io.IOException, TimeoutException, InterruptedException {

    	ConnectionTestResult result = new ConnectionTestResult();
    	
    	File ooPath = DeploymentUtils.findOOExecutableDir();
    	messages.add( "ooPath found: " + ooPath );
    	
    	OOConnectionPool ooConnectionPool = OOConnectionPool.getInstance();
    	
		OOConnection connection = null;
		XDesktop xDesktop = null;
    	XTextDocument xTextDocument = null;
    	try {
	
	    	connection = ooConnectionPool.fetch();
			connection.connect();
				
			// The temp file is created before the document so that its name can go into the
			// inserted text; deleteOnExit removes the file when the JVM exits.
			result.fileCreated = File.createTempFile( "testOOConnection-", ".odt" );
			result.fileCreated.deleteOnExit();
			
			xDesktop = connection.getDesktop();
			XComponent xComponent = connection.newTextDocument( xDesktop );
			
			xTextDocument = connection.getTextDocument( xComponent );

			XText xText = xTextDocument.getText();
			XTextCursor curText = xText.createTextCursor();
			curText.gotoEnd( false );
			xText.insertString( curText, " text0" + result.fileCreated.getName(), false );

			

			messages.add( "save: " + result.fileCreated.toURI().toURL().toString() );
	
			

			PropertyValue[] lProperties = new PropertyValue[1];
			lProperties[0] = new PropertyValue();
			lProperties[0].Name = "FilterName";
			lProperties[0].Value = "";
	
			XStorable storable = (XStorable) UnoRuntime.queryInterface( XStorable.class, xTextDocument );
			// storeToURL takes its target as a URL string, built here from the temp file's URI.
			storable.storeToURL( result.fileCreated.toURI().toURL().toString(), lProperties );

			
			
	
			result.ok = true;
			
    	} finally {
    		// This cleanup runs on failure too: the document is disposed, the desktop terminated,
    		// and the connection disconnected and handed back to the pool, so a failed test does
    		// not keep the connection checked out.
    		if ( xTextDocument != null ) xTextDocument.dispose();
    		if ( xDesktop != null ) xDesktop.terminate();
    		if ( connection != null ) {
    			connection.disconnect();
    			ooConnectionPool.release( connection );
    		}
    	}
    	
    	return result;
    	
    }


}
