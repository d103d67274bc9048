/*
 * Gathers every system property named "bsm.sql.connectionProperties.<key>" into a Properties
 * object under the bare key, for passing to the SQL driver. The set is rebuilt on every reload and
 * replaced in a single assignment.
 */
package com.cyteto.v20.datastore.connections;

import com.cyteto.v20.application.ReloadHook;
import com.cyteto.v20.application.ReloadManager;

import java.util.Properties;

/**
 * Global connection properties for SQL driver
 *
 */
public class ConnectionProperties implements ReloadHook {

	
	private static ConnectionProperties instance = null;

	public static ConnectionProperties getInstance() {
		if ( instance == null )
			instance = new ConnectionProperties();
		return instance;
	}

	
	private Properties properties = new Properties();
	
	
	public ConnectionProperties() {
		
		ReloadManager.register( this );
		
		reload();
		
	}
	
	
	public Properties getProperties() {
		return properties;
	}
	
	
	@Override
	public String getUniqueId() {
		return getClass().getSimpleName();
	}

	
	@Override
	public int compareTo( ReloadHook o ) {
		return Integer.MAX_VALUE;
	}

	
	@Override
	public void reload() {

		Properties p = new Properties();

		Properties systemProperties = System.getProperties();

		for ( String name : systemProperties.stringPropertyNames() ) {

			// The prefix is 29 characters long, so "bsm.sql.connectionProperties.ssl=true" becomes
			// key "ssl"; the length check skips the bare prefix, which would give an empty key.
			if ( name.startsWith( "bsm.sql.connectionProperties." ) 
					&& name.length() > 29 ) {

				String key = name.substring( 29 );
				Object value = systemProperties.getProperty( name );

				p.put( key, value );
			
			}

		}

		// Assigned only after the new set is complete, so getProperties never returns a
		// half-filled object.
		properties = p;

	}

	
}
