package com.cyteto.v20.util;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Fullname;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Helpers for files, directories and streams. Text files are read and written as UTF-8 unless an
 * encoding is given. The stream helpers never close the streams they are given.
 */
public class FileUtils {

	/**
	 * Characters that are not allowed in file names on common file systems.
	 */
	private static final String ILLEGAL_FILE_NAME_CHARS = "\\/:*?\"<>|";


	// ---------------------------------------------------------
	// Streams
	// ---------------------------------------------------------


	/**
	 * Copies everything from in to out.
	 */
	public static void pipe( InputStream in, OutputStream out ) throws IOException {
		byte[] buffer = new byte[8192];
		int read;
		while( ( read = in.read( buffer ) ) != -1 ) {
			out.write( buffer, 0, read );
		}
		out.flush();
	}


	/**
	 * Copies everything from in to out.
	 */
	public static void pipe( Reader in, Writer out ) throws IOException {
		char[] buffer = new char[8192];
		int read;
		while( ( read = in.read( buffer ) ) != -1 ) {
			out.write( buffer, 0, read );
		}
		out.flush();
	}


	/**
	 * Copies the text of in, read as UTF-8, to out.
	 */
	public static void pipe( InputStream in, Writer out ) throws IOException {
		if( in == null ) {
			throw new FileNotFoundException( "No input" );
		}
		pipe( new InputStreamReader( in, StandardCharsets.UTF_8 ), out );
	}


	/**
	 * @return the rest of the stream, read as UTF-8
	 */
	public static String getText( InputStream in ) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		pipe( in, bytes );
		return new String( bytes.toByteArray(), StandardCharsets.UTF_8 );
	}


	public static Writer createWriter( OutputStream out, Charset charset ) {
		return new BufferedWriter( new OutputStreamWriter( out, charset ) );
	}


	/**
	 * Creates or overwrites the file.
	 */
	public static Writer createWriter( File file, Charset charset ) throws IOException {
		return createWriter( new FileOutputStream( file ), charset );
	}


	/**
	 * Opens a resource that lies beside the class of caller, e.g. "MyView.rav" beside MyView.
	 *
	 * @param caller the class, or an object of the class
	 * @throws FileNotFoundException if there is no such resource
	 */
	public static InputStream getFileResource( Object caller, String name ) throws IOException {
		Class<?> c = caller instanceof Class ? (Class<?>) caller : caller.getClass();
		InputStream in = c.getResourceAsStream( name );
		if( in == null ) {
			throw new FileNotFoundException( "Resource " + name + " not found beside " + c.getName() );
		}
		return in;
	}


	// ---------------------------------------------------------
	// Text files
	// ---------------------------------------------------------


	public static StringBuffer readFile( Reader reader ) throws IOException {
		StringBuffer result = new StringBuffer();
		char[] buffer = new char[8192];
		int read;
		while( ( read = reader.read( buffer ) ) != -1 ) {
			result.append( buffer, 0, read );
		}
		return result;
	}


	/**
	 * Reads the stream as UTF-8; the stream is closed afterwards.
	 */
	public static StringBuffer readFile( InputStream in ) throws IOException {
		if( in == null ) {
			throw new FileNotFoundException( "No input" );
		}
		try( Reader reader = new InputStreamReader( in, StandardCharsets.UTF_8 ) ) {
			return readFile( reader );
		}
	}


	public static StringBuffer readFile( File file ) throws IOException {
		return readFile( new FileInputStream( file ) );
	}


	public static StringBuffer readFile( String fileName ) throws IOException {
		return readFile( new File( fileName ) );
	}


	/**
	 * Creates or overwrites the file with the text as UTF-8.
	 */
	public static void setText( File file, String text ) throws IOException {
		setText( file, text, StandardCharsets.UTF_8.name() );
	}


	public static void setText( File file, String text, String encoding ) throws IOException {
		try( Writer writer = createWriter( file, Charset.forName( encoding ) ) ) {
			writer.write( text );
		}
	}


	// ---------------------------------------------------------
	// Files and directories
	// ---------------------------------------------------------


	/**
	 * Creates a new, empty directory in the system's temporary directory.
	 */
	public static File createTempDir( String prefix, String suffix ) throws IOException {
		File dir = File.createTempFile( prefix, suffix );
		if( !dir.delete() || !dir.mkdir() ) {
			throw new IOException( "Cannot create temporary directory " + dir.getAbsolutePath() );
		}
		return dir;
	}


	/**
	 * Copies the file. If target is a directory, the copy gets the source's name inside it. An
	 * existing file is overwritten.
	 */
	public static void copy( File source, File target ) throws IOException {
		if( target.isDirectory() ) {
			target = new File( target, source.getName() );
		}
		Files.copy( source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING );
	}


	/**
	 * Copies the content of sourceDir, with its subdirectories, into targetDir, which is created if
	 * needed.
	 */
	public static void copyAll( File sourceDir, File targetDir ) throws IOException {
		targetDir.mkdirs();
		File[] files = sourceDir.listFiles();
		if( files == null ) {
			return;
		}
		for( File file : files ) {
			if( file.isDirectory() ) {
				copyAll( file, new File( targetDir, file.getName() ) );
			}
			else {
				copy( file, new File( targetDir, file.getName() ) );
			}
		}
	}


	/**
	 * Copies the files of the fileset into the directory path, named after name with the file's
	 * own extension: "report.pdf" with name "Sales" becomes "Sales.pdf". Further files with the
	 * same extension get a number ("Sales-2.pdf"). Without a path nothing is copied; without a
	 * name the files keep their names.
	 */
	public static void copyAndRename( Fileset files, String path, String name ) throws IOException {
		if( path == null || path.isEmpty() ) {
			return;
		}
		File targetDir = new File( Fullname.fullname( path ) );
		targetDir.mkdirs();
		for( File file : files ) {
			if( name == null || name.isEmpty() ) {
				copy( file, targetDir );
				continue;
			}
			String extension = file.getName().indexOf( '.' ) == -1 ? "" : file.getName().substring( file.getName().lastIndexOf( '.' ) );
			File target = new File( targetDir, name + extension );
			for( int i = 2; target.exists(); i++ ) {
				target = new File( targetDir, name + "-" + i + extension );
			}
			copy( file, target );
		}
	}


	/**
	 * Moves the file. If target is a directory, the file keeps its name inside it. Where renaming
	 * is not possible, e.g. across drives, the file is copied and then deleted.
	 */
	public static void move( File source, File target ) throws IOException {
		if( target.isDirectory() ) {
			target = new File( target, source.getName() );
		}
		Files.move( source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING );
	}


	/**
	 * Deletes the file, or the directory with all its content.
	 */
	public static boolean rm( File file ) {
		if( file.isDirectory() ) {
			deleteAll( file );
		}
		return file.delete();
	}


	/**
	 * Deletes the directory with all its content.
	 */
	public static boolean rmdir( File dir ) {
		return rm( dir );
	}


	public static boolean rmdir( String dir ) {
		return rmdir( new File( dir ) );
	}


	/**
	 * Deletes the content of the directory but keeps the directory itself.
	 */
	public static void deleteAll( File dir ) {
		File[] files = dir.listFiles();
		if( files == null ) {
			return;
		}
		for( File file : files ) {
			rm( file );
		}
	}


	/**
	 * @return the directories directly inside dir, by name
	 */
	public static List<File> getSubDirs( File dir ) {
		List<File> result = new ArrayList<File>();
		File[] files = dir.listFiles();
		if( files != null ) {
			Arrays.sort( files );
			for( File file : files ) {
				if( file.isDirectory() ) {
					result.add( file );
				}
			}
		}
		return result;
	}


	/**
	 * @return the directories dir/path for each of the relative paths that exists
	 */
	public static List<File> getSubDirs( File dir, List<String> paths ) {
		List<File> result = new ArrayList<File>();
		for( String path : paths ) {
			File subDir = new File( dir, path );
			if( subDir.isDirectory() ) {
				result.add( subDir );
			}
		}
		return result;
	}


	/**
	 * Lists the names of the files that match a path with wildcards in its last part, e.g.
	 * "lib/bsm-*.jar" (see {@link FileFilter}). The names are sorted; the result is empty if
	 * nothing matches.
	 */
	public static String[] dir( String pattern, boolean caseSensitive ) {
		File file = new File( pattern );
		File dir = file.getParentFile() == null ? new File( "." ) : file.getParentFile();
		File[] files = dir.listFiles( new FileFilter( file.getName(), caseSensitive ) );
		if( files == null ) {
			return new String[0];
		}
		String[] names = new String[files.length];
		for( int i = 0; i < files.length; i++ ) {
			names[i] = files[i].getName();
		}
		Arrays.sort( names );
		return names;
	}


	public static String[] dir( String pattern ) {
		return dir( pattern, true );
	}


	public static java.io.FileFilter wildcardFilter( String pattern ) {
		return new FileFilter( pattern, true );
	}


	/**
	 * True if the file lies in the directory or below it. Both paths are resolved first, so
	 * "dir/../other" is not below "dir".
	 */
	public static boolean isBelow( String dir, String fileName ) {
		try {
			String base = new File( dir ).getCanonicalPath();
			String path = new File( fileName ).getCanonicalPath();
			return path.equals( base ) || path.startsWith( base.endsWith( File.separator ) ? base : base + File.separator );
		}
		catch( IOException ex ) {
			return false;
		}
	}


	// ---------------------------------------------------------
	// Names
	// ---------------------------------------------------------


	/**
	 * Uses "/" as separator and removes doubled separators: "a\\b//c.txt" gives "a/b/c.txt".
	 */
	public static String beautifyFilename( String fileName ) {
		String result = fileName.replace( '\\', '/' );
		// A leading "//" (network path) is kept.
		String prefix = result.startsWith( "//" ) ? "/" : "";
		while( result.contains( "//" ) ) {
			result = result.replace( "//", "/" );
		}
		return prefix + result;
	}


	/**
	 * Replaces the characters that are not allowed in file names with "_".
	 */
	public static String sanitize( String fileName ) {
		StringBuilder result = new StringBuilder( fileName.length() );
		for( char c : fileName.toCharArray() ) {
			result.append( ILLEGAL_FILE_NAME_CHARS.indexOf( c ) != -1 || Character.isISOControl( c ) ? '_' : c );
		}
		return result.toString();
	}


	/**
	 * Drops the characters that are not allowed in file names: "Sales: 2024/Q1" gives
	 * "Sales 2024Q1".
	 */
	public static String cleanFileName( String fileName ) {
		StringBuilder result = new StringBuilder( fileName.length() );
		for( char c : fileName.toCharArray() ) {
			if( ILLEGAL_FILE_NAME_CHARS.indexOf( c ) == -1 && !Character.isISOControl( c ) ) {
				result.append( c );
			}
		}
		return result.toString();
	}


	/**
	 * Makes a name that is safe everywhere: umlauts are spelled out ("Ä" gives "Ae", "ß" gives
	 * "ss"), and every character other than ASCII letters, digits, ".", "-" and "_" becomes "_".
	 */
	public static String purifyFileNameNoUmlauts( String fileName ) {
		String spelled = fileName
			.replace( "ä", "ae" ).replace( "ö", "oe" ).replace( "ü", "ue" )
			.replace( "Ä", "Ae" ).replace( "Ö", "Oe" ).replace( "Ü", "Ue" )
			.replace( "ß", "ss" );
		StringBuilder result = new StringBuilder( spelled.length() );
		for( char c : spelled.toCharArray() ) {
			boolean allowed = ( c >= 'a' && c <= 'z' ) || ( c >= 'A' && c <= 'Z' ) || ( c >= '0' && c <= '9' )
				|| c == '.' || c == '-' || c == '_';
			result.append( allowed ? c : '_' );
		}
		return result.toString();
	}


	/**
	 * "report.2024.pdf" gives "report.2024"; a name without "." is returned as it is.
	 */
	public static String getFileNameWithoutSuffix( String fileName ) {
		int dot = fileName.lastIndexOf( '.' );
		return dot == -1 ? fileName : fileName.substring( 0, dot );
	}


	/**
	 * Formats a size in bytes with the fitting unit: "512 B", "1.5 KB", "3.2 MB", "1.1 GB".
	 */
	public static String formatFileSize( long bytes ) {
		if( bytes < 1024 ) {
			return bytes + " B";
		}
		String[] units = { "KB", "MB", "GB", "TB" };
		double size = bytes / 1024.0;
		int unit = 0;
		while( size >= 1024 && unit < units.length - 1 ) {
			size /= 1024;
			unit++;
		}
		return new DecimalFormat( "0.0", new DecimalFormatSymbols( Locale.ENGLISH ) ).format( size ) + " " + units[unit];
	}


	// ---------------------------------------------------------
	// URLs
	// ---------------------------------------------------------


	/**
	 * @return the address of the application, to which "?show=..." and similar parameters are added
	 */
	public static String getUrlBase( Application application ) {
		return getUrlBase( application, false );
	}


	/**
	 * @param fileServlet true for the address of the file download servlet, to which "?f=..." is
	 *            added
	 */
	public static String getUrlBase( Application application, boolean fileServlet ) {
		String url = application.getApplicationURL();
		return fileServlet ? url + "File" : url;
	}

}
