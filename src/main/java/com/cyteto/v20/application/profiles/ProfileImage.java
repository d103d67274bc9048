package com.cyteto.v20.application.profiles;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * The profile image of a user as the file servlet sends it. A user without an image gets an empty
 * one (size 0).
 */
public class ProfileImage {

	private final File file;

	private final String filename;


	ProfileImage( File file, String filename ) {
		this.file = file;
		this.filename = filename;
	}


	public int getSize() {
		return file == null ? 0 : (int) file.length();
	}


	public String getFilename() {
		return filename;
	}


	public InputStream getData() throws FileNotFoundException {
		return file == null ? new ByteArrayInputStream( new byte[ 0 ] ) : new FileInputStream( file );
	}

}
