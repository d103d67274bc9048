/*
 * Starts MsOfficeUtils as a separate Java program whose working directory is a temporary folder,
 * with one command per run: hello, sample, empty, unpack or pack. The tests check what the program
 * prints and the word/document.xml entry of the Word files it writes there. TemporaryFolder gives
 * each test a new empty folder, so one test's files never reach another.
 */
package com.cyteto.v20.util.msoffice;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipFile;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.cyteto.v20.JavaProgram;

/**
 * MsOfficeUtils as a program, writing Word files into its working directory.
 */
public class MsOfficeUtilsTest
{

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Opens the named file in the folder as a zip and reads its word/document.xml as UTF-8 text.
     * Try-with-resources closes the zip, so the file can be deleted or rewritten afterwards.
     */
    private String documentXml ( String name ) throws Exception
    {
        try ( ZipFile zip = new ZipFile( new File( folder.getRoot(), name ) ) ) {
            return new String( zip.getInputStream( zip.getEntry( "word/document.xml" ) ).readAllBytes(), StandardCharsets.UTF_8 );
        }
    }

    @Test
    public void helloAddsAParagraphAndOverwritesNothing () throws Exception
    {
        // The program's output comes back as a string, which the asserts search for its messages.
        String output = JavaProgram.run( folder.getRoot(), "", MsOfficeUtils.class.getName(), "hello" );
        Assert.assertTrue( output, output.contains( "Created file 'helloworld.docx'" ) );
        Assert.assertTrue( documentXml( "helloworld.docx" ).contains( "Hello World from Scratch!" ) );

        // The second run finds helloworld.docx already there and reports it instead of creating
        // the file again.
        output = JavaProgram.run( folder.getRoot(), "", MsOfficeUtils.class.getName(), "hello" );
        Assert.assertTrue( output, output.contains( "already exists." ) );
        Assert.assertFalse( output, output.contains( "Created file" ) );
    }

    @Test
    public void sampleExtendsTheFirstSentence () throws Exception
    {
        JavaProgram.run( folder.getRoot(), "", MsOfficeUtils.class.getName(), "sample" );
        Assert.assertTrue( documentXml( "sample.docx" ).contains( " (This text was added to show it works.)" ) );
    }

    @Test
    public void unpackAndPackGiveTheDocumentBack () throws Exception
    {
        // "empty" writes empty.docx, and "unpack" extracts it into the directory empty. The .docx
        // is deleted before "pack", so the file checked at the end can only come from the packed
        // directory.
        JavaProgram.run( folder.getRoot(), "", MsOfficeUtils.class.getName(), "empty" );
        String output = JavaProgram.run( folder.getRoot(), "", MsOfficeUtils.class.getName(), "unpack", "empty.docx" );
        Assert.assertTrue( output, output.contains( "Unpacked to directory 'empty'" ) );
        Assert.assertTrue( new File( folder.getRoot(), "empty/word/document.xml" ).isFile() );
        new File( folder.getRoot(), "empty.docx" ).delete();
        JavaProgram.run( folder.getRoot(), "", MsOfficeUtils.class.getName(), "pack", "empty" );
        Assert.assertTrue( documentXml( "empty.docx" ).contains( "w:body" ) );
    }
}
