package com.cyteto.v20.application.profiles;

import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.Directories;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.flyer.Folder;
import com.cyteto.v20.flyer2.base.FlyerUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;

/**
 * Profile images of users. The image is the file "profile.png" in the flyer folder of the user's
 * employee document; the file servlet sends it for "$AVA_mine" (the current user) or "$AVA_" and
 * the encrypted id of another user. Ids are encrypted with a key made when the server starts, so
 * an image URL is valid as long as the server runs.
 */
public class ProfileUtils {

	public static final String PROFILE_IMAGE = "profile.png";

	private static final String URL_PREFIX = "File?f=$AVA_";

	private static final SecretKeySpec KEY;

	static {
		byte[] key = new byte[ 16 ];
		new SecureRandom().nextBytes( key );
		KEY = new SecretKeySpec( key, "AES" );
	}


	public static String getMyProfileImageURL() {
		return URL_PREFIX + "mine";
	}


	public static String getUserProfileImageURL( int userId ) {
		return URL_PREFIX + encryptUserId( userId );
	}


	/**
	 * @return the flyer folder of the user's employee document, or null if the user has no
	 *         employee document (or no folder and create is false)
	 */
	public static Folder getUserProfileFolder( Application application, int userId, boolean create ) {
		User user = AccessManager.getInstance( application ).getUserById( application.getClientId(), userId );
		if ( user == null ) {
			return null;
		}
		Document employee = Directories.getInstance( application ).remapUser( user );
		if ( employee == null ) {
			return null;
		}
		return FlyerUtils.getFolder( employee, create );
	}


	public static ProfileImage getUserProfileImage( Application application, int userId ) {
		Folder folder = getUserProfileFolder( application, userId, false );
		if ( folder != null ) {
			for ( File file : folder.getAbsoluteFiles() ) {
				if ( file.getName().equals( PROFILE_IMAGE ) && file.isFile() ) {
					return new ProfileImage( file, PROFILE_IMAGE );
				}
			}
		}
		return new ProfileImage( null, PROFILE_IMAGE );
	}


	/**
	 * @return the user id given encrypted in an image URL, or null if it cannot be decrypted
	 */
	public static String decryptUserId( String encrypted ) {
		try {
			Cipher cipher = Cipher.getInstance( "AES" );
			cipher.init( Cipher.DECRYPT_MODE, KEY );
			return new String( cipher.doFinal( Hex.decodeHex( encrypted.toCharArray() ) ), StandardCharsets.UTF_8 );
		}
		catch ( Exception ex ) {
			return null;
		}
	}


	private static String encryptUserId( int userId ) {
		try {
			Cipher cipher = Cipher.getInstance( "AES" );
			cipher.init( Cipher.ENCRYPT_MODE, KEY );
			return Hex.encodeHexString( cipher.doFinal( String.valueOf( userId ).getBytes( StandardCharsets.UTF_8 ) ) );
		}
		catch ( GeneralSecurityException ex ) {
			throw new IllegalStateException( ex );
		}
	}

}
