package com.cyteto.v20.util.file;

import java.io.File;
import java.io.Serializable;

/**
 * A file path relative to a base directory, e.g. a file inside a folder. Two relative files are
 * equal when their paths are.
 */
public class RelativeFile implements Serializable {

	private static final long serialVersionUID = 1L;

	private final File relativeFile;


	public RelativeFile( File relativeFile ) {
		this.relativeFile = relativeFile;
	}


	public File getRelativeFile() {
		return relativeFile;
	}


	@Override
	public boolean equals( Object o ) {
		return o instanceof RelativeFile && relativeFile.equals( ( (RelativeFile) o ).relativeFile );
	}


	@Override
	public int hashCode() {
		return relativeFile.hashCode();
	}

}
