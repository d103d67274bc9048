package com.cyteto.v20.util.file;

import java.io.File;
import java.lang.ref.Cleaner;

/**
 * A temporary file that is deleted as soon as this object is freed, and at the latest when the
 * server ends.
 */
public class TransientFile extends File {

	private static final long serialVersionUID = 1L;

	private static final Cleaner CLEANER = Cleaner.create();


	public TransientFile( File file ) {
		super( file.getPath() );
		deleteOnExit();
		// The action holds only the path, not this object, so it does not keep it alive.
		final String path = getPath();
		CLEANER.register( this, () -> new File( path ).delete() );
	}

}
