package com.cyteto.resthelper;

import java.io.File;

/**
 * The base directory under which each REST application keeps its configuration, one folder per
 * application id.
 */
public class BaseDir {

	/** System property naming the base directory. */
	public static final String PROPERTY = "com.cyteto.resthelper.configBaseDir";

	/**
	 * The directory named by the system property {@link #PROPERTY}; without it the given default,
	 * and without that the working directory.
	 */
	public static File getBaseDir( String defaultDir ) {
		String dir = System.getProperty( PROPERTY, defaultDir );
		if ( dir == null ) {
			dir = System.getProperty( "user.dir" );
		}
		return new File( dir );
	}

}
