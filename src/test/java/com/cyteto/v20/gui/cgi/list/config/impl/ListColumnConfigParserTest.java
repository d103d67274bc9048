/*
 * Checks that ListColumnConfigParser reads one column spec into its field, group, caption, sort
 * order, sum flag, width and grouping. It also checks that ListColumns built from the parsed specs
 * format back to the exact configuration string, and that malformed specs raise ParseException.
 * The first test needs a parser per comma-separated token and copies each getter into a column
 * before adding it to the ColumnConfig.
 */
package com.cyteto.v20.gui.cgi.list.config.impl;

import java.text.ParseException;
import java.util.StringTokenizer;

import org.junit.Assert;
import org.junit.Test;

import com.cyteto.v20.gui.cgi.list.ColumnConfig;
import com.cyteto.v20.gui.cgi.list.ColumnType;
import com.cyteto.v20.gui.cgi.list.EditorType;
import com.cyteto.v20.gui.cgi.list.ListColumn;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.util.SortOrder;

/**
 * The column configuration of a link list: ColumnConfigField reads it column by column, and
 * CollectionField stores the columns back through ColumnConfig.format.
 */
public class ListColumnConfigParserTest
{

    @Test
    public void configReadsAndFormatsBack() throws Exception
    {
        // Three columns: "Costs/Amount SUM 80" names group Costs, field Amount, a sum and width
        // 80. The round trip at the end needs this exact spelling, including the ", " separators
        // and the upper-case keywords.
        String config = "Timestamp DESC, Costs/Amount SUM 80, InternalRecipients";
        ColumnConfig columns = new ColumnConfig( null );
        // The text is split on "," alone, so every token after the first starts with a space,
        // which the trim before parsing removes.
        StringTokenizer tokens = new StringTokenizer( config, "," );
        while ( tokens.hasMoreTokens() ) {
            ListColumnConfigParser parser = new ListColumnConfigParser( tokens.nextToken().trim() );
            ListColumn column = new ListColumn( parser.getField(), Loc.name( parser.getField() ), parser.getSortOrder(),
                    null, null, ColumnType.VALUE, null, parser.getShowSum(), EditorType.None, null );
            // The group before "/" becomes the column's parent, which is why Amount's parent is
            // expected to be "Costs".
            column.setParent( parser.getGroup() );
            column.setWidth( parser.getWidth() );
            column.setGrouped( parser.isGrouped() );
            columns.add( column );
        }

        Assert.assertEquals( SortOrder.DESCENDING, columns.getColumn( "Timestamp" ).getSortOrder() );
        Assert.assertEquals( "Costs", columns.getColumn( "Amount" ).getParent() );
        // A column written without a sort keyword comes out unsorted.
        Assert.assertEquals( SortOrder.UNSORTED, columns.getColumn( "InternalRecipients" ).getSortOrder() );
        Assert.assertEquals( config, columns.format() );
    }

    @Test
    public void captionAndOptionsInAnyOrder() throws Exception
    {
        // The quoted caption may hold a space, and the lower-case keywords and the width may
        // follow it in any order.
        ListColumnConfigParser parser = new ListColumnConfigParser( "Amount \"Net amount\" sum group 120 asc" );

        Assert.assertEquals( "Amount", parser.getField() );
        Assert.assertEquals( "Net amount", parser.getCaption() );
        Assert.assertTrue( parser.getShowSum() );
        Assert.assertTrue( parser.isGrouped() );
        Assert.assertEquals( 120, parser.getWidth() );
        Assert.assertEquals( SortOrder.ASCENDING, parser.getSortOrder() );
    }

    @Test
    public void malformedColumnIsRefused()
    {
        // ColumnConfigField falls back to the template's columns on a ParseException.
        String[] malformed = { "Amount SUMM", "Amount \"open", "", "Costs/ DESC" };
        // Assert.fail is reached only if a spec parses. The cases are a misspelled keyword, an
        // unclosed quote, an empty spec and a group with no field.
        for ( String column : malformed ) {
            try {
                new ListColumnConfigParser( column );
                Assert.fail( "parsed: " + column );
            } catch ( ParseException expected ) {
                // expected
            }
        }
    }

}
