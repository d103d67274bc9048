/*
 * Command-line and library helpers for .docx files, which are zip archives of OOXML parts. They
 * unpack an archive into a directory, zip a directory back, copy bundled template resources, and
 * read or write word/document.xml through an XStream-mapped Document model. `helloWorld` and
 * `sample` run the full cycle: copy a template into a temp directory, unpack it, parse
 * document.xml, change the model, write it back, then zip the directory into the target. The
 * creating methods refuse to overwrite an existing target.
 */
package com.cyteto.v20.util.msoffice;

import com.cyteto.v20.util.FileUtils;
import com.cyteto.v20.util.ZipUtils;
import com.cyteto.v20.util.msoffice.xml.document.Body;
import com.cyteto.v20.util.msoffice.xml.document.Document;
import com.cyteto.v20.util.msoffice.xml.document.Paragraph;
import com.cyteto.v20.util.msoffice.xml.document.Run;
import com.cyteto.v20.util.msoffice.xml.document.Text;
import com.cyteto.v20.util.xml.XStreamFile;
import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.NoSuchFileException;

public class MsOfficeUtils {


	/**
	 * Dispatches on `args[0]`. The commands empty, hello, sample and help take no parameter, while
	 * any other command first needs `args[1]`. So a single unknown word such as "foo" prints
	 * "Parameter missing." rather than "Unknown command.".
	 */
	public static void main( String... args )
			throws IOException {

		System.out.println( "BSM MS Office Utils." );

		if ( args.length == 0 ) {
			help();
		}

		else {
			String cmd = args[0];

			if ( cmd.equals( "empty" ) ) {
				// Writes a packed empty.docx (unpack false) into the working directory.
				createEmptyDocx( new File( "." ), "empty", false );
				System.out.println( "Created file 'empty.docx'" );
			}

			else if ( cmd.equals( "hello" ) ) {
				helloWorld( new File( "helloworld.docx" ) );
				System.out.println( "Created file 'helloworld.docx'" );
			}

			else if ( cmd.equals( "sample" ) ) {

                sample( new File( "sample.docx" ) );
				System.out.println( "Created file 'sample.docx'" );
			}

			else if ( cmd.equals( "help" ) ) {
				help();
			}

			else {
				if ( args.length == 1 ) {
					System.out.println( "Parameter missing." );
					help();
				} else {
					String param = args[1];

					if ( cmd.equals( "unpack" ) ) {
						File file = new File( param );
						// The directory name is the file name without its suffix, e.g.
						// "report.docx" is unpacked into ./report.
						String dirName = FileUtils.getFileNameWithoutSuffix( file.getName() );
						unpack( file, new File( "." ), dirName );
						System.out.println( "Unpacked to directory '" + dirName + "'" );
					}

					else if ( cmd.equals( "pack" ) ) {
						// ".docx" is appended to the directory name, so "pack report" zips
						// ./report into report.docx.
						File targetFile = new File( param + ".docx" );
						pack( new File( param ), targetFile );
						System.out.println( "Created file '" + targetFile.getName() + "'" );
					}

					else {
						System.out.println( "Unknown command." );
						help();
					}
				}
			}
		}
	}


	public static void help() {
		System.out.println( "Available commands:" );
		System.out.println( "" );
		System.out.println( "help .......... shows this text" );
		System.out.println( "empty ......... creates empty docx" );
		System.out.println( "hello ......... creates docx containing the line 'Hello World!'" );
		System.out.println( "sample ........ creates docx containing all supported features" );
		System.out.println( "unpack file ... unpack docx file" );
		System.out.println( "pack dir ...... pack exploded docx dir to docx file" );
	}


	/**
	 * Unpacks a Microsoft Office Open XML file.
	 *
	 * @param ooxmlFile The file to be unpacked.
	 * @param targetBaseDir This directory is used for unpacking
	 * @param targetDirName This directory will be created.
	 * @throws NoSuchFileException
	 */
	public static void unpack( File ooxmlFile, File targetBaseDir, String targetDirName )
			throws NoSuchFileException {

		// All checks run before any extraction. Every failure is reported as NoSuchFileException,
		// including the case where the target exists, so the distinction is only in the message.
		if ( !ooxmlFile.exists() ) {
			throw new NoSuchFileException( ooxmlFile.getName() );
		}
		if ( !ooxmlFile.isFile() ) {
			throw new NoSuchFileException( ooxmlFile.getName(), null, ooxmlFile + " is not a file." );
		}

		if ( !targetBaseDir.exists() ) {
			throw new NoSuchFileException( targetBaseDir.getName() );
		}
		if ( !targetBaseDir.isDirectory() ) {
			throw new NoSuchFileException( targetBaseDir.getName(), null, targetBaseDir + " is not a directory." );
		}

		File targetDir = new File( targetBaseDir, targetDirName );

		// The target directory must be new, so extracted parts never mix with existing content.
		if ( targetDir.exists() ) {
			throw new NoSuchFileException( targetDir.getName(), null, targetDir + " already exists." );
		}

		ZipUtils.unpack( ooxmlFile, targetDir );
	}



	/**
	 * Creates a Microsoft Office Open XML file.
	 *
	 * @param ooxmlDir The ooxml directory with all the metadata files and folders inclusive those of the actual content.
	 * @param ooxmlFile The file to be created.
	 *
	 * @throws IOException
	 */
	public static void pack( File ooxmlDir, File ooxmlFile )
			throws IOException {

		// The target is checked first, so an existing output file is reported even when the source
		// directory is also missing.
		if ( ooxmlFile.exists() ) {
			throw new IOException( "File '" + ooxmlFile + "' already exists." );
		}

		if ( !ooxmlDir.exists() || !ooxmlDir.isDirectory() ) {
			throw new IOException( "Directory '" + ooxmlDir + "' does not exists." );
		}

		ZipUtils.zip( ooxmlDir, ooxmlFile );
	}




	public static void createEmptyDocx( File baseDir, String name, boolean unpack )
			throws IOException {
		// `name` only sets the output base name; the template resource is always empty.docx.
		createDocx( baseDir, "empty.docx", name, unpack );
	}




	public static void createSampleDocx( File baseDir, String name, boolean unpack )
			throws IOException {
		createDocx( baseDir, "sample.docx", name, unpack );
	}




	/**
	 * Copies a template resource into baseDir/name.docx. With `unpack` set, it extracts that file
	 * into baseDir/name and deletes the .docx, which leaves only the directory.
	 */
	public static void createDocx( File baseDir, String sourceFileName, String name, boolean unpack )
			throws IOException {


		if ( !baseDir.exists() || !baseDir.isDirectory() ) {
			throw new IOException( "Directory '" + baseDir.getAbsolutePath() + "' does not exist." );
		}

		File targetFile = new File( baseDir, name + ".docx" );

		if ( targetFile.exists() ) {
			throw new IOException( "Target file '" + targetFile.getName() + "' already exists." );
		}

		// Resolved relative to this class's package on the classpath; the result is null when no
		// such resource exists.
		InputStream in = MsOfficeUtils.class.getResourceAsStream( sourceFileName );
		FileOutputStream out = new FileOutputStream( targetFile );

		FileUtils.pipe( in, out );

		if ( unpack ) {
			unpack( targetFile, baseDir, name );
			// Deleting after unpacking leaves only the directory, which is the layout `helloWorld`
			// and `sample` expect under tmpDir.
			targetFile.delete();
		}
	}




	/**
	 * The model mappings must be registered before `fromXml`, so that XML elements are built as
	 * Document, Body, Paragraph, Run and Text objects; the root is expected to be a Document.
	 */
	public static Document parseDocument( File documentXmlFile )
			throws IOException {


		FileInputStream inputStream = new FileInputStream( documentXmlFile );

		XStreamFile xfile = new XStreamFile( inputStream );
		registerDocx( xfile );
		Document document = (Document) xfile.fromXml();

		return document;
	}




	public static void writeToFile( Document document, File file )
			throws IOException {

		// Uses the same registration as parsing, so the written element names match the ones that
		// were read.
		XStreamFile xfile = makeXfile( file );
		xfile.toCompactXml( document );
	}


	private static XStreamFile makeXfile( File file )
			throws FileNotFoundException {
		XStreamFile xfile = new XStreamFile( file );
		registerDocx( xfile );
		return xfile;
	}


	/**
	 * Registers the document model's annotations and limits the types the XML may instantiate to
	 * classes under com.cyteto.v20.
	 */
	private static XStreamFile registerDocx( XStreamFile xfile ) {

		XStream xStream = xfile.getXStream();
		xStream.processAnnotations( Document.class );
		xStream.processAnnotations( Body.class );
		xStream.processAnnotations( Paragraph.class );
		xStream.processAnnotations( Run.class );
		xStream.processAnnotations( Text.class );
		XStream.setupDefaultSecurity( xStream );
		// In XStream's wildcard syntax, "**" also matches subpackages at any depth.
		xStream.allowTypesByWildcard( new String[] { "com.cyteto.v20.**" } );
		return xfile;
	}


	public static void helloWorld( File targetFile )
			throws IOException {

		if ( targetFile.exists() ) {
			throw new IOException( "File " + targetFile + " already exists." );
		}

		// All intermediate files live in a fresh temp directory; only `targetFile` is written at
		// the caller's location.
		File tmpDir = FileUtils.createTempDir( "msoffice-", "-helloworld" );
		createEmptyDocx( tmpDir, "helloworld", true );
		File unpackedDocxDir = new File( tmpDir, "helloworld" );

		// Path of the main body part inside the unpacked package.
		File documentXmlFile = new File( unpackedDocxDir, "word/document.xml" );

		Document document = parseDocument( documentXmlFile );

		Paragraph paragraph = new Paragraph();
		// The new paragraph is appended after any paragraphs already in the template body.
		document.body.getParagraphs().add( paragraph );

		Run run = new Run();
		// The text has to sit inside a run, which sits inside a paragraph, following the body,
		// paragraph, run, text nesting of the model.
		paragraph.elements.add( run );

		Text text = new Text();
		text.text = "Hello World from Scratch!";
		run.elements.add( text );

		writeToFile( document, documentXmlFile );
		System.out.println( "Wrote file: " + documentXmlFile.getAbsolutePath() );

		pack( unpackedDocxDir, targetFile );
	}


	public static void sample( File targetFile )
			throws IOException {

		if ( targetFile.exists() ) {
			throw new IOException( "File " + targetFile + " already exists." );
		}

		File tmpDir = FileUtils.createTempDir( "msoffice-", "-sample" );
		createSampleDocx( tmpDir, "sample", true );
		File unpackedDocxDir = new File( tmpDir, "sample" );

		File documentXmlFile = new File( unpackedDocxDir, "word/document.xml" );

		Document document = parseDocument( documentXmlFile );

		// This relies on the sample template starting with a paragraph whose first element is a
		// Run holding a Text; any other layout fails here with a cast or index exception.
		Paragraph firstParagraph = (Paragraph) document.body.getParagraphs().get( 0 );
		Run firstRun = (Run) firstParagraph.getElements().get( 0 );
		Text firstText = (Text) firstRun.getElements().get( 0 );
		// Appends to the existing text, so the template's own wording is kept.
		firstText.text += " (This text was added to show it works.)";

		writeToFile( document, documentXmlFile );
		System.out.println( "Wrote file: " + documentXmlFile.getAbsolutePath() );

		pack( unpackedDocxDir, targetFile );
	}


}
