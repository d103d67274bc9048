package com.cyteto.v20.util.file;

import java.io.File;

/**
 * A file given by its path, which may be relative to the installation (resolved with Fullname).
 */
public class EasyFile {

	private final File file;


	public EasyFile( File file ) {
		this.file = file;
	}


	public File getFile() {
		return file;
	}

}
