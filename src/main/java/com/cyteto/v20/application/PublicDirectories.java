package com.cyteto.v20.application;

import com.cyteto.v20.J;
import com.cyteto.v20.document.Value;

import java.io.File;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The public directories into which users may copy files. They are the subdirectories of the
 * directory named by the system property "PublicDir" (default "./public"), read once when the
 * object is created.
 */
public class PublicDirectories
{
	private final Map<String, File> directories = new TreeMap<String, File>();


	public PublicDirectories ( Application application )
	{
		Value publicDir = application.getSystemProperty( "PublicDir" );
		String base = Fullname.fullname( J.isNull( publicDir ) ? "./public" : publicDir.stringValue() );

		File[] files = new File( base ).listFiles();
		if ( files != null ) {
			for ( File file : files ) {
				if ( file.isDirectory() ) {
					directories.put( file.getName(), file );
				}
			}
		}
	}


	/**
	 * @return the names of the public directories, sorted
	 */
	public Set<String> getNames ()
	{
		return directories.keySet();
	}

	/**
	 * @return the directory of that name, or null if there is no public directory of that name
	 */
	public File getPath ( String name )
	{
		return directories.get( name );
	}
}
