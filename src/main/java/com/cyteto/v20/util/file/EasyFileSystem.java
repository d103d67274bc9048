/*
 * Wraps a java.nio FileSystem, either the platform default or a zip archive opened through the zip
 * provider. It exposes string-path operations for listing, copying in and out, streaming, sizing
 * and deleting. Each call resolves its path with getPath on the wrapped system. For a zip system,
 * changes are written to the archive when close is called, so callers must close it.
 */
package com.cyteto.v20.util.file;

import com.google.common.collect.Iterables;
import com.cyteto.v20.J;
import com.cyteto.v20.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;

/**
 * Simplified version of java.nio.file.FileSystem.
 */
public class EasyFileSystem  {
	
	
	public static EasyFileSystem createZipFileSystem( File zipFile ) throws IOException {
		return openZipFs( zipFile, true );
	}

	
	public static EasyFileSystem openZipFileSystem( File zipFile ) throws IOException {
		return openZipFs( zipFile, false );
	}
	
	
	public static EasyFileSystem openRegularFileSystem() {

		FileSystem fileSystem = FileSystems.getDefault();
		return new EasyFileSystem( fileSystem );
	}
	
		
	private static EasyFileSystem openZipFs( File zipFile, boolean create ) throws IOException {

		// These two checks make create fail for an existing file and open fail for a missing one
		// before the provider is reached.
		if ( create && zipFile.exists() ) {
			throw new IOException( "Cannot create zip file for existing file: " + zipFile.getAbsolutePath() );
		}
		
		if ( !create && !zipFile.exists() ) {
			throw new IOException( "Cannot open zip file which does not exists: " + zipFile.getAbsolutePath() );
		}
		
		try {

			URI uri = zipFile.toURI();
			
			Map<String,String> env = new HashMap<>();
			// The zip provider reads the create option as the text true or false, and the jar:
			// prefix on the file URI selects that provider. Opening an archive that is already
			// open as a file system throws FileSystemAlreadyExistsException.
			env.put( "create", "" + create );
			FileSystem fileSystem = FileSystems.newFileSystem( new URI("jar:" + uri.toString() ), env );
			
			return new EasyFileSystem( fileSystem );

		} catch(URISyntaxException ex ) {
			throw new RuntimeException(ex);
		}		

	}
	

	private final FileSystem fileSystem;
	
	
	public FileSystem getFileSystem() {
		return fileSystem;
	}

	
	public EasyFileSystem( FileSystem fileSystem ) {
		this.fileSystem = fileSystem;
	}
	
	
	public Iterable<Path> getRoots() {
		return fileSystem.getRootDirectories();
	}
		
	
	public Iterable<String> ls( String pathName ) throws IOException {


		Path path = fileSystem.getPath( pathName );

		// Iterables.transform gives a lazy view over the directory stream, so names are computed
		// during iteration. A directory stream may be iterated only once, and so may the result.
		return Iterables.transform( Files.newDirectoryStream( path ), (Path child) -> {			
			String filename = child.getFileName().toString();
			filename = J.beforeLast( filename, "/");
			return filename;
		} );
		
		
	}
	
	
	public void mkdirs( String path ) throws IOException {		
		// Creates a single level only. The parent must exist, and an existing path makes
		// Files.createDirectory throw FileAlreadyExistsException.
		Files.createDirectory( fileSystem.getPath( path ) );
	}
	
	
	public void addFile( File file, String dir ) throws IOException {
		
		FileInputStream input = new FileInputStream( file );
		// The entry is placed as dir, a slash and the local file name, so dir docs and file a.txt
		// give docs/a.txt. An existing entry is written over from its start.
		OutputStream output = getOutputStream( dir + "/" + file.getName(), false );
		FileUtils.pipe( input, output );
		output.close();
		input.close();
	}
	
	
	public void getFile( String filePath, File targetDir ) throws IOException {
		
		// source file
		InputStream input = getInputStream( filePath );

		// target file
		String fileName = fileSystem.getPath( filePath ).getFileName().toString();
		// Only the last name element is kept, so a/b/c.txt lands as targetDir/c.txt and replaces
		// any local file of that name.
		File targetFile = new File( targetDir, fileName );

		OutputStream output = new FileOutputStream( targetFile );
		FileUtils.pipe( input, output );
		output.close();
		input.close();
		
	}

	
	public OutputStream getOutputStream( String filePath, boolean append ) throws IOException {

		Path path = fileSystem.getPath( filePath );
		// With append false only CREATE is passed, so a missing file is created and an existing
		// one is written from its start without truncation. With append true the file must already
		// exist, since CREATE is not passed.
		return Files.newOutputStream( path, append ? StandardOpenOption.APPEND : StandardOpenOption.CREATE );
		
	}

	
	public InputStream getInputStream( String filePath ) throws IOException {
		
		Path path = fileSystem.getPath( filePath );
		return Files.newInputStream( path );
		
	}


	public long getSize( String filePath ) throws IOException {
		
		Path path = fileSystem.getPath( filePath );
		return Files.size( path );
		
	}
	
	
	public void remove( String filePath ) throws IOException {

		Path path = fileSystem.getPath( filePath );
		// Files.delete throws for a missing path and for a directory that is not empty.
		Files.delete( path );
		
	}
	
	
	public void close() throws IOException {
		fileSystem.close();
	}
	
	
	public boolean isDirectory( String filePath ) {
		
		Path path = fileSystem.getPath( filePath );
		return Files.isDirectory( path );
		
	}

	
}
