package com.cyteto.v20.application;

import java.io.File;

/**
 * Resolves file names relative to the application path, the installation directory that holds
 * config/, scripts/, data/, logs/ and so on. The path itself is kept by ApplicationPath. Scripts
 * see an instance under the name "Fullname".
 */
public class Fullname {


	/**
	 * The application path, or "." (the working directory) while none is set.
	 */
	public static String getApplicationPath() {
		String applicationPath = ApplicationPath.getApplicationPath();
		return applicationPath == null || applicationPath.trim().length() == 0 ? "." : applicationPath;
	}


	public static void setApplicationPath( String applicationPath ) {
		ApplicationPath.setApplicationPath( applicationPath );
	}


	/**
	 * Puts the application path in front of a relative file name, e.g. "config/bsm.properties"
	 * gives "/opt/app/config/bsm.properties" for the path "/opt/app". Absolute names are returned
	 * as given, and so is every name while no application path is set. Null gives null.
	 */
	public static String fullname( String fileName ) {
		if ( fileName == null )
			return null;
		String applicationPath = ApplicationPath.getApplicationPath();
		if ( applicationPath == null || applicationPath.trim().length() == 0 || new File( fileName ).isAbsolute() )
			return fileName;
		return new File( applicationPath, fileName ).getPath();
	}


	/**
	 * Same as fullname( String ) for a file.
	 */
	public static File fullname( File file ) {
		if ( file == null )
			return null;
		return new File( fullname( file.getPath() ) );
	}


}
