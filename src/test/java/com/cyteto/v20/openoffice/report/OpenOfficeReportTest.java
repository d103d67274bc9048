package com.cyteto.v20.openoffice.report;

import java.awt.Color;

import org.junit.Assert;
import org.junit.Test;

import com.cyteto.v20.document.format.ValueBasedFormatImpl;
import com.cyteto.v20.openoffice.templating.SimpleContextData;
import com.cyteto.v20.openoffice.templating.SimpleTemplateReplacer;

/**
 * What an office report hands the template processor for each cell: its text as HTML carrying the
 * cell's format, collected by the template replacer as placeholder values or rows of a template
 * table. (Filling the template itself needs an office server.)
 */
public class OpenOfficeReportTest
{

    @Test
    public void cellTextCarriesItsFormatAsEscapedHtml()
    {
        ValueBasedFormatImpl format = new ValueBasedFormatImpl();
        format.setForegroundColor( Color.RED );
        format.setItalic( true );

        Assert.assertEquals( "<span style=\"color:#ff0000;background-color:#00ff00;font-weight:bold;font-style:italic;\">a &lt; b</span>",
                OpenOfficeReport.attachFormats( "a < b", true, format, false, Color.GREEN ) );
        // The format's background wins over the given one.
        format.setBackgroundColor( Color.BLUE );
        Assert.assertEquals( "<span style=\"color:#ff0000;background-color:#0000ff;font-style:italic;\">x</span>",
                OpenOfficeReport.attachFormats( "x", false, format, false, Color.GREEN ) );
        // Nothing to attach: the text stays as it is.
        Assert.assertEquals( "a < b", OpenOfficeReport.attachFormats( "a < b", false, null, false, null ) );
    }

    @Test
    public void tableValuesFillRowsColumnByColumn()
    {
        SimpleTemplateReplacer replacer = new SimpleTemplateReplacer( null );
        replacer.replace( "Title", "Orders" );
        // As printColumn hands the cells over, row after row.
        replacer.replacePosition( "Items", "Name", "Pen" );
        replacer.replacePosition( "Items", "Amount", "3" );
        replacer.replacePosition( "Items", "Name", "Ink" );
        replacer.replacePosition( "Items", "Amount", "7" );
        replacer.replacePosition( "Items", "Name", "Pad" );

        SimpleContextData context = replacer.getContext();
        Assert.assertEquals( "Orders", context.getValue( "Title" ).stringValue() );
        Assert.assertEquals( "[Items]", context.getTableNames().toString() );
        Assert.assertEquals( "[Name, Amount]", context.getTableFields( "Items" ).toString() );
        Assert.assertEquals( 3, context.getTableRows( "Items" ).size() );
        Assert.assertEquals( "Ink", context.getTableRows( "Items" ).get( 1 ).getValue( "Name" ).stringValue() );
        Assert.assertEquals( "7", context.getTableRows( "Items" ).get( 1 ).getValue( "Amount" ).stringValue() );
        Assert.assertNull( context.getTableRows( "Items" ).get( 2 ).getValue( "Amount" ) );
        Assert.assertTrue( context.getTableRows( "Other" ).isEmpty() );
    }

}
