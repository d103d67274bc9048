/*
 * Keeps secret strings in a synchronized map keyed by the file path as passed in. getPassword
 * checks the map; on a miss it creates the file with random content if it does not exist, reads
 * the file back and caches the text. The class registers an instance with ReloadManager when it
 * loads, and reload empties the map so the next call rereads every file.
 */
package com.cyteto.v20.access.jwt;

import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.ReloadHook;
import com.cyteto.v20.application.ReloadManager;
import com.cyteto.v20.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.apache.commons.codec.binary.Base64;

public class SecretPassword implements ReloadHook {

	public static String PASSWORD_PLACEHOLDER = "****************";


	private static final Map<String,String> passwords =
		Collections.synchronizedMap( new HashMap<>() );







	static {
		ReloadManager.register( new SecretPassword() );
	}







	public static String getPassword( String secretFile ) {

		String password;
		synchronized ( passwords ) {
			password = passwords.get( secretFile );
		}

		if ( password == null ) {

				try {

					File file = new File( Fullname.fullname( secretFile ) );
					// A missing file is filled with the Base64 text of 64 SecureRandom bytes, so
					// the first call both creates the secret and returns it.
					if ( !file.exists() ) {
						Random random = new SecureRandom();
						byte[] bytes = new byte[ 64 ];
						random.nextBytes( bytes );
						password = Base64.encodeBase64String( bytes );
						FileUtils.setText( file, password );
					}

					// The value cached and returned is always the file content as read, even right
					// after it was written.
					password = FileUtils.readFile( file ).toString();
					synchronized ( passwords ) {
						passwords.put( secretFile, password );
					}
				}
				catch ( IOException e ) {
					// I/O failures reach callers unchecked, wrapped in a RuntimeException.
					throw new RuntimeException( e );
				}
		}

		return password;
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
		synchronized ( passwords ) {
			passwords.clear();
		}
	}

}
