/*
 * Checks ReportWriter, which writes a report as a set of numbered files in one folder.
 * getCurrentOutputStream opens the next file when it is needed, and finishFile writes the footer
 * and closes that file. getFileset lists the files in the order they were opened: the first takes
 * the base name, and the second adds _1.
 */
package com.cyteto.v20.report;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The output files of a report: Report writes each page file through ReportWriter, which names
 * them after the report and wraps each in the format's header and footer.
 */
public class ReportWriterTest
{

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void eachFileIsNumberedAndWrappedInHeaderAndFooter() throws Exception
    {
        // The file name comes from the base name "sales" and the extension ".html"; the header and
        // footer wrap the bytes written to the file.
        ReportWriter writer = new ReportWriter( folder.getRoot().getPath(), "sales", ".html", "<html>", "</html>" );
        writer.getCurrentOutputStream().write( "one".getBytes( StandardCharsets.UTF_8 ) );
        writer.finishFile();
        // No stream was opened since the last finishFile, so this call adds no file, and the set
        // ends with two files, not three.
        writer.finishFile();
        writer.getCurrentOutputStream().write( "two".getBytes( StandardCharsets.UTF_8 ) );
        writer.finishFile();

        Assert.assertEquals( 2, writer.getFileset().size() );
        File first = writer.getFileset().get( 0 );
        File second = writer.getFileset().get( 1 );
        Assert.assertEquals( "sales.html", first.getName() );
        Assert.assertEquals( "sales_1.html", second.getName() );
        Assert.assertEquals( "<html>one</html>", new String( Files.readAllBytes( first.toPath() ), StandardCharsets.UTF_8 ) );
        Assert.assertEquals( "<html>two</html>", new String( Files.readAllBytes( second.toPath() ), StandardCharsets.UTF_8 ) );
    }

    @Test
    public void streamClosedByItsWriterIsFinishedWithoutFooter() throws Exception
    {
        // A null header writes nothing before the content.
        ReportWriter writer = new ReportWriter( folder.getRoot().getPath(), "sales", ".csv", null, "END" );
        writer.getCurrentOutputStream().write( 'x' );
        // The stream is closed directly. The finishFile that follows then leaves the file with
        // only "x": the footer "END" is not written, and no exception is thrown.
        writer.getCurrentOutputStream().close();
        writer.finishFile();

        File file = writer.getFileset().get( 0 );
        Assert.assertEquals( "x", new String( Files.readAllBytes( file.toPath() ), StandardCharsets.UTF_8 ) );
        // The next file opens afresh.
        writer.getCurrentOutputStream();
        // The new file is in the fileset as soon as its stream is asked for, before anything is
        // written to it.
        Assert.assertEquals( "sales_1.csv", writer.getFileset().get( 1 ).getName() );
    }

}
