/*
 * Checks the BRD round trip. The BrdWriter works on a current row and that row's current cell:
 * newCell moves to the next cell and newLine to the next row. BrdReader then returns the rows in
 * order through hasNext and next. A file without the BRD header is refused when the reader is
 * constructed.
 */
package com.cyteto.v20.report.brd;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.NoSuchElementException;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.cyteto.v20.document.Type;
import com.cyteto.v20.document.Value;

/**
 * The BRD file of a list report: ListReport writes its rows cell by cell with BrdWriter, and the
 * grid reads them back row by row with BrdReader.
 */
public class BrdWriterTest
{

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void rowsWrittenCellByCellReadBackWithTheirValuesColoursAndLinks() throws Exception
    {
        File file = folder.newFile( "list.brd" );
        try ( OutputStream out = new FileOutputStream( file ) ) {
            BrdWriter writer = new BrdWriter( out, 2 );
            writer.currentRow().setLink( "^.|Main|Order|1|4711" );
            // Only the background colour is set on this cell, so its foreground colour reads back
            // as null.
            BrdCell cell = writer.currentRow().currentCell();
            cell.setValue( new BrdValue( new Value( 42 ), "<b>42</b>" ) );
            cell.setBackgroundColor( Color.RED );
            // newCell is called twice, yet the row reads back with two cells and the text at index
            // 1, so no empty cell is stored between them.
            writer.currentRow().newCell();
            writer.currentRow().newCell();
            // The umlauts, the ampersand and the quotes must come back unchanged.
            writer.currentRow().currentCell().setValue( new BrdValue( new Value( "Müller & \"Söhne\"" ), null ) );
            writer.newLine();
            // Nothing was written since, so no empty row goes in.
            writer.newLine();
            // The value has a type but no content; it reads back as FLOAT and isNull. This row has
            // no link, so getLink returns null.
            writer.currentRow().currentCell().setValue( new BrdValue( new Value( Type.FLOAT ), null ) );
            writer.close();
        }

        BrdReader reader = new BrdReader( file );
        Assert.assertTrue( reader.hasNext() );
        BrdRow first = reader.next();
        Assert.assertEquals( 2, first.size() );
        Assert.assertEquals( "^.|Main|Order|1|4711", first.getLink() );
        Value number = first.getCell( 0 ).getValue().toValue();
        Assert.assertEquals( Type.INTEGER, number.getType() );
        Assert.assertEquals( 42L, number.longValue() );
        Assert.assertEquals( "<b>42</b>", first.getCell( 0 ).getValue().getCaption() );
        // The background colour comes back as a string that Color.decode turns into red again.
        Assert.assertEquals( Color.RED, Color.decode( first.getCell( 0 ).getBackgroundColor() ) );
        Assert.assertNull( first.getCell( 0 ).getForegroundColor() );
        Assert.assertEquals( "Müller & \"Söhne\"", first.getCell( 1 ).getValue().toValue().stringValue() );
        // has is false past the last cell and for a negative index.
        Assert.assertFalse( first.has( 2 ) );
        Assert.assertFalse( first.has( -1 ) );

        BrdRow second = reader.next();
        Value empty = second.getCell( 0 ).getValue().toValue();
        Assert.assertEquals( Type.FLOAT, empty.getType() );
        Assert.assertTrue( empty.isNull() );
        Assert.assertNull( second.getLink() );

        // After the two rows, hasNext is false and next throws NoSuchElementException.
        Assert.assertFalse( reader.hasNext() );
        try {
            reader.next();
            Assert.fail( "read past the last row" );
        } catch ( NoSuchElementException expected ) {
            // expected
        }
    }

    @Test
    public void fileWithoutBrdHeaderIsRefused() throws Exception
    {
        File file = folder.newFile( "other.xml" );
        // The file is XML but lacks the BRD header, and the IOException message names the file.
        Files.write( file.toPath(), "<object-stream><string>x</string></object-stream>".getBytes( StandardCharsets.UTF_8 ) );
        try {
            new BrdReader( file );
            Assert.fail( "read a file without BRD header" );
        } catch ( IOException expected ) {
            Assert.assertTrue( expected.getMessage().contains( "other.xml" ) );
        }
    }

}
