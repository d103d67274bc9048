/*
 * Runs the command-line entry point with "xml" arguments against files written into a temporary
 * folder, and captures what it prints to standard output as a UTF-8 string. The tests cover four
 * cases: the well-formed message, indented output written to a file, schema validation reporting
 * valid and invalid, and malformed input, which surfaces as a SAXException thrown out of main.
 */
package com.cyteto.v20.util.xml.cli;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.SAXException;

import com.cyteto.v20.Main;

/**
 * The "xml" module of the command line: well-formedness check, schema validation and indented
 * output.
 */
public class MainXmlTest
{

    /**
     * JUnit creates a fresh folder before each test and deletes it afterwards, so tests can reuse
     * file names without clashing.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File write( String name, String text ) throws Exception
    {
        File file = new File( folder.getRoot(), name );
        // The bytes are written as UTF-8 explicitly, so the "ä" in the pretty-print test is stored
        // the same way whatever the platform default charset is.
        Files.write( file.toPath(), text.getBytes( StandardCharsets.UTF_8 ) );
        return file;
    }

    private static String run( String... args ) throws Exception
    {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // The autoflush flag pushes each println straight into the buffer, so nothing is left
        // unwritten when the stream is swapped back.
        System.setOut( new PrintStream( buffer, true, "UTF-8" ) );
        try {
            Main.main( args );
        } finally {
            // Restoring in finally puts the real System.out back even when main throws, as in
            // malformedFileFails, where the exception still reaches the caller.
            System.setOut( out );
        }
        // The buffer is decoded with the same charset the PrintStream used to encode it.
        return buffer.toString( "UTF-8" );
    }

    @Test
    public void prettyPrintIndentsTheDocument() throws Exception
    {
        File xml = write( "data.xml", "<?xml version=\"1.0\"?>\n<root><a x=\"1\">t \u00e4</a>  <b/></root>" );
        File out = new File( folder.getRoot(), "out.xml" );

        Assert.assertTrue( run( "xml", "-f", xml.getPath() ).contains( "well-formed" ) );
        // The result goes to out.xml, so the captured console text is ignored; "-i 4" sets a
        // four-space indent.
        run( "xml", "-f", xml.getPath(), "-p", "-i", "4", "-o", out.getPath() );

        String text = new String( Files.readAllBytes( out.toPath() ), StandardCharsets.UTF_8 );
        // The expected text shows three things: the whitespace-only text between a and b is
        // dropped, children are indented by four spaces on their own lines, and the non-ASCII
        // character survives; the whole file is the failure message.
        Assert.assertTrue( text, text.contains( "<root>\n    <a x=\"1\">t \u00e4</a>\n    <b/>\n</root>" ) );
    }

    @Test
    public void schemaValidationReportsValidAndInvalid() throws Exception
    {
        File schema = write( "s.xsd", "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">"
                + "<xs:element name=\"n\" type=\"xs:integer\"/></xs:schema>" );

        Assert.assertTrue( run( "xml", "-f", write( "ok.xml", "<n>12</n>" ).getPath(), "-s", schema.getPath() ).contains( ": valid" ) );
        Assert.assertTrue( run( "xml", "-f", write( "bad.xml", "<n>twelve</n>" ).getPath(), "-s", schema.getPath() ).contains( ": invalid" ) );
    }

    @Test
    public void malformedFileFails() throws Exception
    {
        // The element a is never closed, so parsing fails.
        File xml = write( "broken.xml", "<root><a></root>" );
        try {
            run( "xml", "-f", xml.getPath() );
            Assert.fail( "accepted malformed XML" );
        } catch ( SAXException expected ) {
            // expected
        }
    }

}
