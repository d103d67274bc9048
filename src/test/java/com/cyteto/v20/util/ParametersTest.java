/*
 * Parses parameter lines, both with Parameters directly and through ListConfig.parseProperty_List,
 * which turns the List property of a list field into settings. The tests cover quoted values,
 * names without a value and looking up names by regex. A numeric setting without a number must
 * fail with a NumberFormatException.
 */
package com.cyteto.v20.util;

import com.cyteto.v20.gui.cgi.list.ListConfig;

import java.util.Arrays;

import org.junit.Assert;
import org.junit.Test;

/**
 * Parameter lines such as the List property of a list field: name=value tokens, quoted values
 * with blanks, names without value.
 */
public class ParametersTest
{

    @Test
    public void listPropertyConfiguresTheList()
    {
        // The double blank between tokens is accepted, and ColumnsPerRow=0 yields the default.
        // NewRows is not given, so it keeps its default, and "yes" reads as true.
        ListConfig config = ListConfig.parseProperty_List( "ColumnsPerRow=0  RowsPerPage=25 ShowCheckBox=yes" );
        Assert.assertEquals( ListConfig.DEFAULT_ColumnsPerRow, config.getColumnsPerRow() );
        Assert.assertEquals( 25, config.getRowsPerPage() );
        Assert.assertEquals( ListConfig.DEFAULT_NewRows, config.getNewRows() );
        Assert.assertTrue( config.getShowCheckBox() );
    }

    @Test
    public void quotedValuesAndBareNames()
    {
        Parameters parameters = new Parameters( "FIELD=Name Caption=\"First name\" x='a=b c' ReadOnly \"p=q r\"" );

        // The five entries are FIELD, Caption, x, ReadOnly and the quoted "p=q r". Quotes around a
        // value are removed, and blanks inside quotes stay.
        Assert.assertEquals( 5, parameters.size() );
        Assert.assertEquals( "First name", parameters.getValue( "Caption" ) );
        Assert.assertEquals( "a=b c", parameters.getValue( "x" ) );
        Assert.assertTrue( parameters.has( "ReadOnly" ) );
        Assert.assertNull( parameters.getValue( "ReadOnly" ) );
        // A token that starts with a quote is a name as a whole, '=' included.
        Assert.assertEquals( "p=q r", parameters.getName( 4 ) );
        Assert.assertNull( parameters.getValue( 4 ) );
        // The regex has to match the whole name, since Caption and ReadOnly also contain capitals
        // but are not expected.
        Assert.assertEquals( Arrays.asList( "FIELD" ), parameters.getNamesRegex( "[A-Z]+" ) );
    }

    @Test
    public void numberWithoutValueIsRefused()
    {
        try {
            // A bare RowsPerPage has no number, and the message names the parameter. A value that
            // is not a number fails too.
            ListConfig.parseProperty_List( "RowsPerPage" );
            Assert.fail();
        } catch ( NumberFormatException expected ) {
            Assert.assertTrue( expected.getMessage(), expected.getMessage().contains( "RowsPerPage" ) );
        }
        try {
            ListConfig.parseProperty_List( "RowsPerPage=many" );
            Assert.fail();
        } catch ( NumberFormatException expected ) {
            // expected
        }
    }
}
