/*
 * Converts a chameleon archive's data file into one target format by streaming its tokens through
 * Transformer into a new file. The file is placed in a fresh temp directory, and it can also be
 * stored in the archive.
 */
package com.cyteto.v20.format.writer.chameleon;

import com.cyteto.v20.J;
import com.cyteto.v20.format.FormatterException;
import com.cyteto.v20.format.writer.WriterFileFormat;
import com.cyteto.v20.locale.encoding.EncodingManager;
import com.cyteto.v20.util.FileUtils;

import java.io.File;
import java.io.IOException;

public class ChameleonUtils {
	
	
	
	/**
	 * Transforms the contents of the chameleon file to a specific format and optionally adds it to the chameleon file.
	 */
	public static File transform(
			final ChameleonFile chameleonFile,
			final WriterFileFormat targetFormat,
			final boolean addToFile,
			final EncodingManager encodingManager ) throws IOException, FormatterException, ChameleonFileIsNotOpenException {
		
		// The caller must have the archive open, since getChameleonData throws the not-open
		// exception otherwise.
		ChameleonReader chameleonReader = new ChameleonReader( chameleonFile.getChameleonData() );
		
		File tmpDir = FileUtils.createTempDir( "chameleon-", "-utils" );
		
		String fileName = chameleonFile.getChameleonDataFileName();
		
		fileName = J.beforeLast( fileName, "." ) + "." + targetFormat.getFileExtension();
		// A new temp directory is created for each call, so repeated transforms never overwrite
		// each other's output.
		File targetFile = new File( tmpDir, fileName );

		Transformer.transform( chameleonReader, targetFormat, targetFile, encodingManager );
		
		if ( addToFile ) {
			
			chameleonFile.addFile( targetFormat, targetFile );
			
			// Reopening rebuilds the index from the archive after the addition and takes the file
			// out of create mode.
			chameleonFile.closeAndReopen();
			
		};
		
		return targetFile;
		
	}

}
