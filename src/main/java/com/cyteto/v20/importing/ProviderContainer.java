package com.cyteto.v20.importing;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Knows the providers for the kinds of files that can be imported.
 */
public interface ProviderContainer {


	/**
	 * A provider for the rows of the file, or null if this kind of file cannot be imported.
	 */
	public RowDataProvider getProvider( File file ) throws FileNotFoundException, IOException;

}
