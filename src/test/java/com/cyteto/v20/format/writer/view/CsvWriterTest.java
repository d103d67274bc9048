/*
 * Drives a CsvWriter directly with section, table, cell and text tokens, then compares the text it
 * wrote. Records end with CRLF, and values are separated by semicolons. A table record ends when
 * its row is full, with row and column spans counted. Quoting depends on the compatibility mode,
 * or on the always-quote flag.
 */
package com.cyteto.v20.format.writer.view;

import java.io.StringWriter;

import org.junit.Assert;
import org.junit.Test;

import com.cyteto.v20.format.token.Section;
import com.cyteto.v20.format.token.SimpleCell;
import com.cyteto.v20.format.token.Table;
import com.cyteto.v20.format.token.Text;

/**
 * A report written as CSV: FormatingReport hands its tokens to a CsvWriter, which ends a record
 * where a table row is full and quotes values as the chosen compatibility mode requires.
 */
public class CsvWriterTest
{

    /**
     * Spans are set before the cell is written, since the writer needs them to tell where the row
     * ends.
     */
    private static SimpleCell cell( String value, int colSpan, int rowSpan )
    {
        SimpleCell cell = new SimpleCell( value );
        cell.setColSpan( colSpan );
        cell.setRowSpan( rowSpan );
        return cell;
    }

    @Test
    public void tableRowsEndWhereSpannedColumnsAreFull() throws Exception
    {
        StringWriter out = new StringWriter();
        CsvWriter writer = new CsvWriter( out );
        // A section comes out as its own line of number and title: "2.1 Costs".
        writer.write( new Section( 2, "2.1", "Costs" ) );
        Table table = new Table( 3 );
        writer.write( table );
        // A spans two rows, so the second row is full after two cells.
        writer.write( cell( "A", 1, 2 ) );
        writer.write( cell( "B", 1, 1 ) );
        writer.write( cell( "C", 1, 1 ) );
        writer.write( cell( "D", 1, 1 ) );
        writer.write( cell( "E", 1, 1 ) );
        // F spans two columns.
        writer.write( cell( "F", 2, 1 ) );
        // Contains the separator, so it is enclosed in quotes.
        writer.write( cell( "x;y", 1, 1 ) );
        writer.close( table );
        // Closing the writer flushes the last record into the StringWriter.
        writer.close();

        Assert.assertEquals( "2.1 Costs\r\nA;B;C\r\nD;E\r\nF;\"x;y\"\r\n", out.toString() );
    }

    @Test
    public void excelModeDoublesQuotesAndStandardModeOnlyEncloses() throws Exception
    {
        StringWriter excel = new StringWriter();
        CsvWriter writer = new CsvWriter( excel );
        writer.write( new Text( "say \"hi\"", true ) );
        writer.write( new Text( "two\nlines", true ) );
        writer.write( new Text( "a,b", true ) );
        writer.close();
        // By default quotes are doubled and the value enclosed, a newline becomes a space and the
        // value is enclosed, and a comma stays bare, since it is not the separator. Each text
        // outside a table ends its own record.
        Assert.assertEquals( "\"say \"\"hi\"\"\"\r\n\"two lines\"\r\na,b\r\n", excel.toString() );

        StringWriter standard = new StringWriter();
        writer = new CsvWriter( standard );
        // In STANDARD mode a value with quotes is enclosed but its quotes are not doubled. CRLF
        // becomes a space without quoting, and a comma now forces quotes.
        writer.setCompatibilityMode( CsvWriter.STANDARD );
        writer.write( new Text( "say \"hi\"", true ) );
        writer.write( new Text( "two\r\nlines", true ) );
        writer.write( new Text( "a,b", true ) );
        writer.close();
        Assert.assertEquals( "\"say \"hi\"\"\r\ntwo lines\r\n\"a,b\"\r\n", standard.toString() );
    }

    @Test
    public void alwaysQuotesEnclosesEveryValue() throws Exception
    {
        StringWriter out = new StringWriter();
        CsvWriter writer = new CsvWriter( out );
        // Every value is enclosed, even one that needs no quoting, such as "1".
        writer.setUseAlwaysQuots( true );
        Table table = new Table( 2 );
        writer.write( table );
        writer.write( new SimpleCell( "1" ) );
        writer.write( new SimpleCell( "x" ) );
        writer.close( table );
        writer.close();
        Assert.assertEquals( "\"1\";\"x\"\r\n", out.toString() );
    }

}
