/*
 * Runs the mains of ZipUtils and XMLUtils on sample files, as a command line would. The list
 * helper captures what ZipUtils.main prints for the given arguments: the archive, a folder inside
 * it, and an optional flag for including subfolders.
 */
package com.cyteto.v20.util;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Assert;
import org.junit.Test;
import org.xml.sax.SAXParseException;

/**
 * The listing of ZipUtils and the load of XMLUtils as their mains run them.
 */
public class ZipUtilsTest
{

    private static final String SAMPLE = "src/main/resources/com/cyteto/v20/util/msoffice/sample.docx";

    private static String list ( String... args ) throws Exception
    {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut( new PrintStream( buffer, true ) );
        try {
            ZipUtils.main( args );
        } finally {
            System.setOut( out );
        }
        // Carriage returns are dropped so that the expected texts with '\n' hold whatever line
        // separator the platform prints.
        return buffer.toString().replace( "\r", "" );
    }

    @Test
    public void listsAFolderWithOrWithoutItsSubfolders () throws Exception
    {
        // With "true", all three entries from the root down are listed. Without a third argument
        // only the file directly in the root is listed, so subfolders are left out by default.
        Assert.assertEquals( "1: [Content_Types].xml\n2: _rels/.rels\n3: word/document.xml\n", list( SAMPLE, "", "true" ) );
        Assert.assertEquals( "1: [Content_Types].xml\n", list( SAMPLE, "" ) );
        Assert.assertEquals( "1: word/document.xml\n", list( SAMPLE, "word", "false" ) );
    }

    @Test
    public void xmlLoadParsesAWellFormedFileAndRefusesABrokenOne () throws Exception
    {
        XMLUtils.main( new String[] { "load", "examples/xml/note.xml" } );
        try {
            XMLUtils.main( new String[] { "load", "examples/xml/broken.xml" } );
            Assert.fail();
        } catch ( SAXParseException ex ) {
            Assert.assertEquals( 2, ex.getLineNumber() );
        }
    }
}
