/*
 * Writes a small .xlsx workbook into a temporary folder with Apache POI, then reads it back
 * through XlsProvider. The checks cover sheet names, the header row as column names, data rows,
 * typed cell reads and key checks against an import config. The second test builds column configs
 * directly and maps values through filters and defaults without touching the workbook. The
 * workbook has a header and two data rows, and the second data row lacks its number and date
 * cells, which the row count and key checks depend on.
 */
package com.cyteto.v20.importing.xls;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.cyteto.v20.document.Type;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.importing.RowData;
import com.cyteto.v20.importing.base.BasicColumnConfig;
import com.cyteto.v20.importing.base.BasicImportConfig;
import com.cyteto.v20.importing.filter.SimpleMappingFilter;
import com.cyteto.v20.importing.filter.TokenizingFilter;

/**
 * Importing a spreadsheet: the provider serves the rows of a sheet below its header row, a cell
 * is read as number or date as the target field wants it, rows without their key are told apart,
 * and the column configs turn the cells into field values.
 */
public class XlsProviderTest
{

    /**
     * Gives each test a fresh folder that JUnit deletes afterwards, so the generated workbook does
     * not outlive the test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void rowsOfTheSheetAreReadAsTheFieldsWantThem() throws Exception
    {
        XlsProvider provider = new XlsProvider( workbook() );
        Assert.assertEquals( Arrays.asList( "Customers" ), provider.getTablesNames() );
        provider.loadTable( "Customers" );
        Assert.assertEquals( Arrays.asList( "Number", "Name", "Since", "Tags" ), provider.getColumnNames() );
        // Two, not three: the header row at index 0 supplies the column names and is not counted
        // as data.
        Assert.assertEquals( 2, provider.getRowCount() );

        RowData miller = provider.next();
        Assert.assertEquals( "Miller", miller.get( 1, Type.STRING ).stringValue() );
        // Cell 0 holds a number and reads as a long when INTEGER is asked for; the date cell is
        // read as DATE and compared by day only, through the yyyy-MM-dd format.
        Assert.assertEquals( 4711L, miller.get( 0, Type.INTEGER ).longValue() );
        Assert.assertEquals( "2020-03-15", new SimpleDateFormat( "yyyy-MM-dd" ).format(
            miller.get( 2, Type.DATE ).dateTimeValue().getTime() ) );
        // Column 9 lies beyond the four columns written, and reading it gives a null value instead
        // of failing.
        Assert.assertTrue( miller.get( 9, Type.STRING ).isNull() );
        Assert.assertFalse( miller.isEmpty() );

        BasicImportConfig config = new BasicImportConfig( "Customer" );
        // Declares column 0 as the key column that isKeyEmpty examines.
        config.addColumnConfig( new BasicColumnConfig( 0, "Number", true ) );
        Assert.assertFalse( miller.isKeyEmpty( config ) );

        Assert.assertTrue( provider.hasMore() );
        RowData withoutNumber = provider.next();
        // The second data row never got a cell 0, so its key counts as empty even though the row
        // has a name.
        Assert.assertTrue( withoutNumber.isKeyEmpty( config ) );
        Assert.assertFalse( provider.hasMore() );

        // loading the table again starts over
        provider.loadTable( "Customers" );
        // Loading again resets the cursor to the first data row; close is called last, after all
        // reads.
        Assert.assertEquals( "Miller", provider.next().get( 1, Type.STRING ).stringValue() );
        provider.close();
    }

    @Test
    public void columnConfigsMapCellsToFieldValues() throws Exception
    {
        Map<Value, Value> codes = new HashMap<Value, Value>();
        codes.put( new Value( "A" ), new Value( "Premium" ) );
        BasicColumnConfig tags = new BasicColumnConfig( 3, "Tags",
            new TokenizingFilter( new SimpleMappingFilter( codes, new Value( "Other" ) ), ",; " ) );
        // The tokenizer splits on comma, semicolon and space, so "A;;B, A" yields A, B, A with the
        // empty pieces dropped; the mapping then gives Premium, Other (the fallback for unknown
        // codes) and Premium.
        Value mapped = tags.map( new Value( "A;;B, A" ), null, null, null, null );
        Assert.assertEquals( Arrays.asList( "Premium", "Other", "Premium" ), Arrays.asList(
            mapped.collectionValue().get( 0 ).stringValue(), mapped.collectionValue().get( 1 ).stringValue(),
            mapped.collectionValue().get( 2 ).stringValue() ) );
        Assert.assertEquals( 3, mapped.collectionValue().size() );

        BasicColumnConfig country = new BasicColumnConfig( 4, "Country", new Value( "DE" ) );
        // With a Value as third argument the config has a default: a STRING value without content
        // maps to DE, while a present AT passes through unchanged.
        Assert.assertEquals( "DE", country.map( new Value( Type.STRING ), null, null, null, null ).stringValue() );
        Assert.assertEquals( "AT", country.map( new Value( "AT" ), null, null, null, null ).stringValue() );

        // Built with a Value in place of a column index, the config returns that constant whatever
        // the cell holds.
        BasicColumnConfig source = new BasicColumnConfig( new Value( "Import" ), "Source" );
        Assert.assertEquals( "Import", source.map( new Value( "AT" ), null, null, null, null ).stringValue() );
    }

    private File workbook() throws Exception
    {
        File file = temp.newFile( "customers.xlsx" );
        // try-with-resources closes both the stream and the workbook after write, so the file is
        // complete before the provider opens it.
        try ( XSSFWorkbook workbook = new XSSFWorkbook(); OutputStream out = new FileOutputStream( file ) ) {
            Sheet sheet = workbook.createSheet( "Customers" );
            row( sheet, 0, "Number", "Name", "Since", "Tags" );
            // Cells 0 and 2 are skipped in the text call and set afterwards, so they hold a number
            // and a date instead of text.
            Row miller = row( sheet, 1, null, "Miller", null, "A" );
            miller.createCell( 0 ).setCellValue( 4711 );
            miller.createCell( 2 ).setCellValue( new SimpleDateFormat( "yyyy-MM-dd" ).parse( "2020-03-15" ) );
            row( sheet, 2, null, "Jones" );
            workbook.write( out );
        }
        return file;
    }

    /**
     * Fills a new row by position with the given texts; a null entry skips that cell, leaving the
     * column absent in the sheet.
     */
    private static Row row( Sheet sheet, int index, String... texts )
    {
        Row row = sheet.createRow( index );
        for ( int i = 0; i < texts.length; i++ ) {
            if ( texts[i] != null ) {
                row.createCell( i ).setCellValue( texts[i] );
            }
        }
        return row;
    }
}
