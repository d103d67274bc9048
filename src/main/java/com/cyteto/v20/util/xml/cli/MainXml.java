package com.cyteto.v20.util.xml.cli;

import com.cyteto.v20.util.commandLine.BsmCommandLine;
import com.cyteto.v20.util.commandLine.CommandLineUtils;
import com.cyteto.v20.util.commandLine.Description;
import com.cyteto.v20.util.commandLine.ShortName;
import com.cyteto.v20.util.xml.Xml;
import com.cyteto.v20.util.xml.XmlStyle;
import com.cyteto.v20.util.xsd.XsdUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.nio.charset.Charset;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.commons.cli.ParseException;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The "xml" module of the command line utility (see com.cyteto.v20.Main).
 *
 * Checks that an XML file is well-formed, validates it against an XML schema and writes it
 * indented. Examples:
 *
 * xml -f data.xml                 well-formedness check
 * xml -f data.xml -v              validate against the schema named in the file
 * xml -f data.xml -s schema.xsd   validate against the given schema
 * xml -f data.xml -p -o out.xml   write the file indented to out.xml
 */
public class MainXml {


	/**
	 * The command line options; CommandLineUtils fills the public fields.
	 */
	public static class Parameters {

		@ShortName( "f" )
		@Description( "XML file to process" )
		public String file;

		@ShortName( "v" )
		@Description( "Validate against the schema named in the file (xsi:schemaLocation)" )
		public boolean validate = false;

		@ShortName( "s" )
		@Description( "XML schema (file or URL) to validate against. Implies -v" )
		public String schema;

		@ShortName( "p" )
		@Description( "Write the file indented" )
		public boolean pretty = false;

		@ShortName( "i" )
		@Description( "Spaces per level for -p. Default=2" )
		public int indent = 2;

		@ShortName( "o" )
		@Description( "Output file for -p. Default=standard output" )
		public String output;

		@ShortName( "e" )
		@Description( "Encoding of the output. Default=UTF-8" )
		public String encoding = "UTF-8";

		@ShortName( "h" )
		@Description( "Show this help" )
		public boolean help = false;

	}


	public static void main( String... args )
			throws FileNotFoundException, SAXException, IOException, ParserConfigurationException, ParseException {

		Parameters parameters = new Parameters();
		BsmCommandLine cli = CommandLineUtils.parseCommandLine( parameters, args );

		if ( parameters.help ) {
			System.out.println( CommandLineUtils.printUsage( cli ) );
			return;
		}
		if ( parameters.file == null || parameters.file.isEmpty() ) {
			System.out.println( "No file given." );
			System.out.println( CommandLineUtils.printUsage( cli ) );
			return;
		}

		File file = new File( parameters.file );
		if ( !file.isFile() ) {
			throw new FileNotFoundException( "File not found: " + parameters.file );
		}

		// Parsing fails with a SAXException when the file is not well-formed.
		Xml xml;
		try ( InputStream in = new FileInputStream( file ) ) {
			InputSource source = new InputSource( in );
			source.setSystemId( file.toURI().toString() );
			xml = Xml.parse( source );
		}
		if ( !parameters.pretty ) {
			System.out.println( parameters.file + ": well-formed" );
		}

		if ( parameters.validate || parameters.schema != null ) {
			URL schema = parameters.schema == null ? null : toUrl( parameters.schema );
			String problems;
			try ( InputStream in = new FileInputStream( file ) ) {
				problems = XsdUtils.validate( in, schema );
			}
			if ( problems == null || problems.trim().isEmpty() ) {
				System.out.println( parameters.file + ": valid" );
			} else {
				System.out.println( problems );
				System.out.println( parameters.file + ": invalid" );
			}
		}

		if ( parameters.pretty ) {
			Charset charset = Charset.forName( parameters.encoding );
			XmlStyle style = new XmlStyle( parameters.indent, charset, true );
			if ( parameters.indent > 0 ) {
				removeWhitespace( xml.getDocument() );
			}
			Writer out = parameters.output == null
					? new OutputStreamWriter( System.out, charset )
					: new OutputStreamWriter( new FileOutputStream( parameters.output ), charset );
			try {
				xml.format( out, style );
				out.write( System.lineSeparator() );
			} catch ( TransformerException ex ) {
				throw new IOException( "Cannot write " + parameters.file, ex );
			} finally {
				if ( parameters.output == null ) {
					out.flush();
				} else {
					out.close();
				}
			}
		}

	}


	/**
	 * A schema given with a protocol is taken as URL, anything else as file name.
	 */
	private static URL toUrl( String schema ) throws IOException {
		if ( schema.contains( "://" ) || schema.startsWith( "file:" ) ) {
			return new URL( schema );
		}
		File file = new File( schema );
		if ( !file.isFile() ) {
			throw new FileNotFoundException( "Schema not found: " + schema );
		}
		return file.toURI().toURL();
	}


	/**
	 * Drops text nodes that hold only whitespace, so the old layout does not mix with the new
	 * indentation.
	 */
	private static void removeWhitespace( Node node ) {
		NodeList children = node.getChildNodes();
		for ( int i = children.getLength() - 1; i >= 0; i-- ) {
			Node child = children.item( i );
			if ( child.getNodeType() == Node.TEXT_NODE && child.getNodeValue().trim().isEmpty() ) {
				node.removeChild( child );
			} else {
				removeWhitespace( child );
			}
		}
	}


}
