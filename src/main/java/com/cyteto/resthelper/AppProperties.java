package com.cyteto.resthelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The settings of one REST application, kept in &lt;baseDir&gt;/&lt;applicationId&gt;/app.properties.
 * The file is read on every get and written on every set, so changes by others are seen at once.
 */
public class AppProperties {

	/** When true, storing a setting prints no notice to the console. */
	public static boolean quietMode = false;

	private static final String APPLICATION_KEY = "applicationKey";

	private static final String REST_URL = "restURL";

	private final File file;

	public AppProperties( File baseDir, String applicationId ) {
		this.file = new File( new File( baseDir, applicationId ), "app.properties" );
	}

	public String getApplicationKey() throws IOException {
		return load().getProperty( APPLICATION_KEY );
	}

	public void setApplicationKey( String applicationKey ) throws IOException {
		store( APPLICATION_KEY, applicationKey );
	}

	public String getRestURL() throws IOException {
		return load().getProperty( REST_URL );
	}

	public void setRestURL( String restURL ) throws IOException {
		store( REST_URL, restURL );
	}

	/**
	 * A missing file gives no settings.
	 */
	private synchronized Properties load() throws IOException {
		Properties properties = new Properties();
		if ( file.exists() ) {
			try ( InputStream in = new FileInputStream( file ) ) {
				properties.load( in );
			}
		}
		return properties;
	}

	private synchronized void store( String name, String value ) throws IOException {
		Properties properties = load();
		properties.setProperty( name, value );
		File dir = file.getParentFile();
		if ( !dir.isDirectory() && !dir.mkdirs() ) {
			throw new IOException( "Cannot create directory " + dir );
		}
		try ( OutputStream out = new FileOutputStream( file ) ) {
			properties.store( out, null );
		}
		if ( !quietMode ) {
			System.out.println( "Stored " + name + " in " + file );
		}
	}

}
