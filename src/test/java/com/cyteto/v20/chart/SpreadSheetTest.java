package com.cyteto.v20.chart;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

import com.cyteto.v20.format.NestedToken;
import com.cyteto.v20.format.Token;
import com.cyteto.v20.format.Writer;
import com.cyteto.v20.format.token.SimpleCell;
import com.cyteto.v20.format.token.Table;

/**
 * The data table printed under a chart: the chart fills a worksheet with a header row, ChartUtils
 * shades the title row and column through selections, and DocumentWriter formats the worksheet
 * into the report's writer as one table.
 */
public class SpreadSheetTest
{

    private static class Recorder implements Writer
    {
        final List<Token> tokens = new ArrayList<Token>();

        @Override
        public void write( Token t )
        {
            tokens.add( t );
        }

        @Override
        public void close( NestedToken post )
        {
            tokens.add( null );
        }
    }

    @Test
    public void worksheetIsWrittenAsATableWithHeaderAndShadedTitles() throws Exception
    {
        SpreadSheet sheet = new SpreadSheet( null );
        sheet.set( 0, 0, new Cell( "Month" ) );
        sheet.set( 1, 0, new Cell( "Sales" ) );
        sheet.set( 0, 1, new Cell( "Jan" ) );
        sheet.set( 2, 2, new Cell( "x" ) );
        sheet.setWorksheetProperty( "HEADERLINES", "1" );
        sheet.setWorksheetProperty( "BORDER", "0" );
        // As ChartUtils.addWorksheet and AbstractChart.format shade them.
        sheet.selectColumn( 0 ).setProperty( "BGCOLOR", "#EEEEEE", sheet.getBase() );
        sheet.selectRow( 0 ).setProperty( "FONT.SIZE", "4", sheet.getBase() );
        sheet.get( 2, 2 ).setProperty( "FONT.STYLE", "italic" );
        // Another worksheet stays apart.
        sheet.selectWorksheet( "other" );
        sheet.set( 5, 5, new Cell( "y" ) );
        sheet.selectWorksheet( null );

        Recorder recorder = new Recorder();
        sheet.format( null, recorder );

        Assert.assertEquals( 1 + 9 + 1, recorder.tokens.size() );
        Table table = (Table) recorder.tokens.get( 0 );
        Assert.assertEquals( 3, table.getColumns() );
        Assert.assertEquals( 0, table.getBorder() );
        Assert.assertNull( recorder.tokens.get( 10 ) );
        String[] texts = { "Month", "Sales", "", "Jan", "", "", "", "", "x" };
        for ( int i = 0; i < texts.length; i++ ) {
            SimpleCell cell = (SimpleCell) recorder.tokens.get( i + 1 );
            Assert.assertEquals( "cell " + i, texts[ i ], cell.stringValue() );
            Assert.assertEquals( "cell " + i, i < 3, cell.getBold() );
            Assert.assertEquals( "cell " + i, i % 3 == 0 ? new Color( 0xEE, 0xEE, 0xEE ) : null, cell.getBackgroundColor() );
        }
        Assert.assertEquals( 16f, recorder.tokens.get( 2 ).getFontSize(), 0 );
        Assert.assertTrue( recorder.tokens.get( 9 ).getItalic() );
        // Cells made for the selection are copies: the base stays plain.
        Assert.assertNull( sheet.getBase().getProperty( "BGCOLOR" ) );
    }

}
