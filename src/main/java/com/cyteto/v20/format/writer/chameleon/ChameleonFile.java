/*
 * Wraps a ZIP archive and keeps an index that maps each writer file format to the names of the
 * archive's top-level entries of that format. Opening builds the index by listing the archive root
 * and classifying each non-directory entry by its name. Entries whose type cannot be classified
 * are logged and left out. The methods that read or add entries throw
 * ChameleonFileIsNotOpenException unless open has run since the last close. The format index
 * outlives close, so getFormats, getFilesForFormat and getChameleonDataFileName still answer from
 * the last open.
 */
package com.cyteto.v20.format.writer.chameleon;

import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.format.writer.WriterFileFormat;
import com.cyteto.v20.util.file.EasyFileSystem;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A chameleon file is a ZIP file that contains several files.
 * One of these files is a machine readable representation (*.chameleon_data) of a document.
 * All other files contain the document in a particular file format, such as xlsx, docx or odt.
 */
public class ChameleonFile {
	
	
	
	/**
	 * When true, open creates a new archive instead of opening an existing one; closeAndReopen
	 * clears it so later opens read what was written.
	 */
	private boolean create;
	
	/**
	 * Null while closed; the not-open checks and isOpen test exactly this, and close must only run
	 * while it is set.
	 */
	private EasyFileSystem zipfs;
	
	private final File zipFile;
	
	/**
	 * Rebuilt from scratch on each open and appended to by addFile, so it matches the archive
	 * without a reopen; close leaves it in place.
	 */
	private Map<WriterFileFormat, List<String>> files;
	
	
	
	public ChameleonFile (
			final File zipFile,
			final boolean create, final boolean keepOpen ) throws IOException {
		
		this.zipFile = zipFile;
		this.create = create;
		
		// The index is built even when keepOpen is false, so a closed instance can still report
		// its formats and file names.
		open();		
		
		if ( !keepOpen ) {
		
			close();
			
		};
		
	}
	
	
	public void open() throws IOException {
		
		zipfs = create
				? EasyFileSystem.createZipFileSystem( zipFile )
				: EasyFileSystem.openZipFileSystem( zipFile );
		
		files = new HashMap<>();
		
		// Only the archive root is listed, so entries in subdirectories never appear in the index.
		for ( final String filename : zipfs.ls( "/" ) ) {
			
			if ( !zipfs.isDirectory( filename )) {
			
				try {
					
					WriterFileFormat format =
							WriterFileFormat.fromFileName( filename );
					
					List<String> filesForFormat = files.computeIfAbsent(format, x -> new ArrayList<>());
					filesForFormat.add(filename);
					
				} catch ( ClassNotFoundException ex ) {
					
					// An entry whose name matches no known format is skipped rather than failing
					// the whole open.
					BsmLogger.logger.warn("Unknown file type found in chameleon file: '" + filename + "'");
					
				};
				
			};			
			
		};
		
	}
	
	
	public void addFile(
			final WriterFileFormat format,
			final File file ) throws IOException, ChameleonFileIsNotOpenException {
		
		if ( zipfs == null ) {
		
			throw new ChameleonFileIsNotOpenException();
			
		};
		
		// The file goes into the archive root, and the index records the same bare name, so names
		// from getFilesForFormat can be passed to getFileData and getFileSize.
		zipfs.addFile( file, "/" );
		
		List<String> filesForFormat = files.computeIfAbsent(format, x -> new ArrayList<>());
		filesForFormat.add(file.getName());
		
	}
	
	
	public Set<WriterFileFormat> getFormats() {
		
		return files.keySet();
		
	}
	
	
	public Collection<String> getFilesForFormat(
			final WriterFileFormat format ) {
		
		// Returns null, not an empty collection, for a format with no files;
		// getChameleonDataFileName relies on that null.
		return files.get( format );
		
	}
	
	
	public void getFile(
			final String fileName,
			final File targetDir ) throws IOException, ChameleonFileIsNotOpenException {
				
		if ( zipfs == null ) {
		
			throw new ChameleonFileIsNotOpenException();
			
		};
		
		zipfs.getFile( fileName, targetDir );
		
	}
	
	
	public void close() throws IOException {
		
		zipfs.close();
		zipfs = null;
		
	}
	
	
	public InputStream getChameleonData() throws IOException, ChameleonFileIsNotOpenException {
		
		if ( zipfs == null ) {
		
			throw new ChameleonFileIsNotOpenException();
			
		};
		
		return zipfs.getInputStream( getChameleonDataFileName() );
		
	}
	
	
	public String getChameleonDataFileName() throws ChameleonFileIsNotOpenException {
		
		Collection<String> chameleonDataFiles = getFilesForFormat(WriterFileFormat.CHAMELEON_DATA);
		
		if (chameleonDataFiles == null) {
			
			throw new RuntimeException("Chameleon file does not contain a *.chameleon_data file.");
			
		};
		
		// If several data files were indexed, the first one listed at open time is used.
		return chameleonDataFiles.iterator().next();
		
	}
	
	
	void closeAndReopen() throws IOException {
		
		close();
		// Create mode is cleared before reopening so the archive just written is opened rather
		// than created again, and the index is rebuilt from its real entries.
		create = false;
		open();
		
	}


	public File getZipFile() {
	
		return zipFile;
		
	}


	public InputStream getFileData(
			final String filePath ) throws IOException, ChameleonFileIsNotOpenException {
		
		if ( zipfs == null ) {
			
			throw new ChameleonFileIsNotOpenException();
			
		};
		
		return zipfs.getInputStream( filePath );
		
	}


	public long getFileSize(
			final String filePath ) throws IOException, ChameleonFileIsNotOpenException {
		
		if ( zipfs == null ) {
			
			throw new ChameleonFileIsNotOpenException();
			
		};
		
		return zipfs.getSize( filePath );
		
	}
	
	
	public boolean isOpen() {
		
		return zipfs != null;
		
	}
	

}
