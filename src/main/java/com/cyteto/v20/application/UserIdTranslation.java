/*
 * Translates login ids between system and application names in both directions. The constructor
 * reads a file of "system = app" lines once into two hashtables. A lookup falls back to the "*"
 * entry, then to the id unchanged.
 */
package com.cyteto.v20.application;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Hashtable;

public class UserIdTranslation {

	
	
	/**
	 * Both tables stay null when no file is given or it has no entries, and lookups then return
	 * the id unchanged.
	 */
	protected Hashtable translationOs2App = null;
	protected Hashtable translationApp2Os = null;
	
	
	
	
	public UserIdTranslation( String translationFile ) {

		if ( translationFile == null ) return;
		if ( translationFile.equals( "" ) ) return;		
		try {
			BufferedReader in = new BufferedReader( new FileReader( translationFile ) );
			for ( String line = in.readLine(); line != null; line = in.readLine() ) {
				line = line.trim();
				// Trimmed lines starting with # are skipped. A blank line has no = and raises the
				// syntax error, which the catch turns into printed messages; reading stops there
				// but earlier lines are kept.
				if ( line.startsWith( "#" ) ) continue;
				if ( line.indexOf( "=" ) <= -1 )
					throw new NullPointerException( 
						"Syntax error in user id translation file: " + translationFile +
						".\nLine: " + line + " does not contain valid " +
						"entry: <system-login> = <app-login>");
				if ( translationOs2App == null ) 
					translationOs2App = new Hashtable();
				if ( translationApp2Os == null )
					translationApp2Os = new Hashtable() ;
				// Splits at the first =, so "a=b=c" maps a to "b=c".
				String os = line.substring( 0, line.indexOf( "=" ) ).trim();
				String app = line.substring( line.indexOf( "=" ) + 1 ).trim();
				translationOs2App.put( os, app );
				// Later lines overwrite earlier ones, so an app name listed twice maps back to the
				// last system login.
				translationApp2Os.put( app, os );
			}		
			in.close();
		}
		catch( Exception ex ) {
			System.err.println( "UserIdTranslation: " + ex.toString() );
			System.err.println( "Continuing..." );
		}

	}
	
	
	
	
	public String translateOs2App( String loginId ) {
		
		if ( translationOs2App == null ) return loginId;
		String app = (String) translationOs2App.get( loginId );
		if ( app == null ) {
			// Example: with "* = guest" in the file, translateOs2App("bob") for an unlisted bob
			// returns "guest".
			String defaultName = (String) translationOs2App.get( "*" );
			if ( defaultName == null ) return loginId;
			app = defaultName;
		}
		return app;
		
	}
	
	
	
	
	public String translateApp2Os( String loginId ) {
		
		if ( translationApp2Os == null ) return loginId;
		String os = (String) translationApp2Os.get( loginId );
		if ( os == null ) {
			String defaultName = (String) translationApp2Os.get( "*" );
			if ( defaultName == null ) return loginId;
			os = defaultName;
		}
		return os;
		
	}

}
