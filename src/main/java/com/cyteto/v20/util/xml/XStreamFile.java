/*
 * Serializes object graphs to XML and reads them back through one lazily built XStream, working
 * either on files or on streams the caller supplies. The constructors fix the source, target and
 * charset. Streams passed in are kept in the fields, while file paths are opened again on each
 * call and the handle is dropped afterwards. Writing emits an XML declaration that names the
 * charset, then the object, then closes the writer. Reading from a file strips a leading byte
 * order mark and closes the input when done. The static overloads do the same work for a caller's
 * own XStream and streams.
 */
package com.cyteto.v20.util.xml;

import com.cyteto.v20.util.FileUtils;
import com.cyteto.v20.util.XMLUtils;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.io.xml.CompactWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;

import org.apache.commons.io.input.BOMInputStream;

public class XStreamFile {


    /**
     * Names the encoding in the XML declaration and for writers opened from outFile; it stays null
     * when only an input stream is given.
     */
    private Charset charset;
    private XStream xstream;
    private File inFile;
    private File outFile;
    private InputStream in;
    /**
     * Held across calls only when it came from a caller's stream; for file targets it is cleared
     * after each write.
     */
    private Writer out;



    /**
     * Reads and writes the same file, in UTF-8.
     */
    public XStreamFile( File xmlFile ) {
        this( xmlFile, xmlFile, "UTF-8" );
    }


    public XStreamFile( File xmlFile, String charset ) {
        this( xmlFile, xmlFile, charset );
    }


    public XStreamFile( File inFile, File outFile, String charset ) {
        this( inFile, outFile, Charset.forName( charset ) );
    }


    public XStreamFile( File inFile, File outFile, Charset charset ) {
        this.inFile = inFile;
        this.outFile = outFile;
        this.charset = charset;
    }


    /**
     * Input only: with no writer or output file, toXml throws "No output stream or file defined".
     */
    public XStreamFile( InputStream in ) {
        this.in = in;
    }


    public XStreamFile( InputStream in, OutputStream out, String charset ) throws FileNotFoundException {
        this( in, out, Charset.forName( charset ) );
    }


    /**
     * The writer is built once here, and toXml closes it, so such an instance serves a single
     * write.
     */
    public XStreamFile( InputStream in, OutputStream out, Charset charset ) {
        this.in = in;
        this.out = FileUtils.createWriter( out, charset );
        this.charset = charset;
    }


    public XStreamFile( OutputStream out, String charset ) {
        this( out, Charset.forName( charset ) );
    }


    /**
     * The input is null, so fromXml on this instance throws "No input stream or file defined".
     */
    public XStreamFile( OutputStream out, Charset charset ) {
        this( null, out, charset );
    }


    /**
     * Builds one restricted XStream on first use and reuses it, so aliases or converters
     * registered on it apply to every later call.
     */
    public XStream getXStream() {
        if ( xstream == null ) {
            xstream = XStreamUtils.createXStream();
        }
        return xstream;
    }


    public void toXml( Object object ) throws IOException {

        // Without a held writer, one is opened on outFile in the stored charset.
        if ( out == null ) {
            if ( outFile == null ) {
                throw new RuntimeException( "No output stream or file defined" );
            }
            if ( outFile == null ) {
                throw new RuntimeException( "No output charset defined" );
            }
            out = FileUtils.createWriter( outFile, charset );
        }

        try {
            toXml( getXStream(), out, object, charset );
        } finally {
            // The static toXml has already closed the writer; clearing it makes the next call open
            // outFile again.
            if ( outFile != null ) {
                out = null;
            }
        }

    }



    /**
     * Same flow as toXml, but written through a CompactWriter, which adds no indentation or line
     * breaks.
     */
    public void toCompactXml(
            Object object )
            throws IOException {

        if ( out == null ) {
            if ( outFile == null ) {
                throw new RuntimeException( "No output stream or file defined" );
            }
            if ( outFile == null ) {
                throw new RuntimeException( "No output charset defined" );
            }
            out = FileUtils.createWriter( outFile, charset );
        }

        try {
            toCompactXml( getXStream(), out, object, charset );
        } finally {
            if ( outFile != null ) {
                out = null;
            }
        }

    }



    public static void toXml(
            XStream xstream,
            OutputStream out,
            Object object,
            String charset )
            throws IOException {

        // OutputStreamWriter rejects an unknown charset name with UnsupportedEncodingException
        // before anything is written.
        toXml( xstream, new OutputStreamWriter( out, charset ), object, Charset.forName( charset ) );

    }



    public static void toXml(
            XStream xstream,
            Writer out,
            Object object,
            Charset charset ) throws IOException {

        // The declaration must come first; closing afterwards also closes the caller's writer and
        // its underlying stream.
        writeXmlHeader( out, charset );
        xstream.toXML( object, out );
        out.close();

    }



    public static void toCompactXml(
            XStream xstream,
            Writer out,
            Object object,
            Charset charset ) throws IOException {

        writeXmlHeader( out, charset );
        HierarchicalStreamWriter writer = new CompactWriter( out );
        xstream.marshal( object, writer );
        out.close();

    }


    public static void writeXmlHeader(
            Writer out,
            Charset charset ) throws IOException {

        // The header takes the charset's display name, e.g. "UTF-8", and is followed by a blank
        // line before the content.
        out.write( XMLUtils.createXmlHeader( charset.displayName() ) );
        out.write( "\n\n" );

    }



    public Object fromXml() throws IOException {

        Charset charset = null;

        // A charset found in the file takes precedence over the one given to the constructor.
        if ( inFile != null ) {
            String charsetName = XMLUtils.findCharsetName( inFile );
            charset = Charset.forName( charsetName );
        }

        if ( charset == null ) {
            charset = this.charset;
        }

        if ( in == null ) {
            if ( inFile == null ) {
                throw new RuntimeException( "No input stream or file defined" );
            }
            in = BOMInputStream.builder().setInputStream( new FileInputStream( inFile ) ).get();
        }

        try {
            return fromXml( getXStream(), in, charset );
        } finally {
            // As with output, a file source is reopened on the next call.
            if ( inFile != null ) {
                in = null;
            }
        }

    }


    /**
     * The stream is closed on both success and failure; a failing close is swallowed so it cannot
     * hide the parse result or exception.
     */
    public static Object fromXml( XStream xstream, InputStream in, Charset charset ) {

        try {
            return xstream.fromXML( in );
        } finally {
            try {
                in.close();
            } catch ( IOException ignore ) {
            }
        }

    }


    /**
     * Always writes UTF-8 to outFile and replaces any held writer. The header is flushed before
     * XStream opens the root element so it comes first; closing the returned stream writes the
     * closing root tag.
     */
    public ObjectOutputStream createObjectOutputStream( String rootNodeName ) throws IOException {
        Charset charset = Charset.forName( "UTF-8" );
        out = FileUtils.createWriter( new FileOutputStream( outFile ), charset );
        writeXmlHeader( out, charset );
        out.flush();
        return getXStream().createObjectOutputStream( out, rootNodeName );
    }


    public ObjectInputStream createObjectInputStream() throws IOException {
        // Reads inFile as UTF-8 with no byte order mark handling.
        InputStreamReader reader = new InputStreamReader( new FileInputStream( inFile ), Charset.forName( "UTF-8" ) );
        return getXStream().createObjectInputStream( reader );
    }



}
