/*
 * Checks how Aggregator builds report totals from rows of a ReportDefinition. In the first test a
 * region aggregator and a city aggregator are fed each row, outer first; the city aggregator is
 * chained to the region one. After each row, hasTotal tells whether a group has just ended, and
 * getResults then holds the totals of that ended group. A plain total with no group column is
 * checked against unusable values, and the stored aggregate codes are checked last.
 */
package com.cyteto.v20.report;

import org.junit.Assert;
import org.junit.Test;

import com.cyteto.v20.document.Type;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.AppFreeTranslator;
import com.cyteto.v20.report.stream.Row;

/**
 * Report totals and subtotals as Report joins its aggregators: one total over all rows and one
 * aggregator per group column, chained from the outermost group inwards, each told every row.
 */
public class AggregatorTest
{

    /**
     * JUnit creates a new test instance for each test method, so the columns added by one test
     * never reach another, and column indexes follow the order of that test's column calls.
     */
    private final ReportDefinition definition = new ReportDefinition( "Sales", (AppFreeTranslator) null, null );

    /**
     * Adds one column with the given aggregate and group flag; all the other arguments of add stay
     * fixed.
     */
    private void column( String field, Aggregator.Type aggregate, boolean group )
    {
        definition.add( field, true, aggregate, group, false, null, null, -1, -1, -1, -1, false, null, false, false, false,
                null, null, null, null, null, true, null );
    }

    /**
     * Cell i is bound to definition column i, so a row may not hold more values than columns were
     * added. The formatted value adds " pcs" to the value's text, so a formatted result such as "3
     * pcs" is easy to tell from a raw one; a null value keeps a null formatted value.
     */
    private Row row( int index, Value... values )
    {
        Row row = new Row( index );
        for ( int i = 0; i < values.length; i++ ) {
            ReportCell cell = new ReportCell( i, null, -1, definition.get( i ) );
            cell.setValue( values[ i ] );
            cell.setFormattedValue( values[ i ] == null ? null : new Value( values[ i ].stringValue() + " pcs" ) );
            row.set( i, cell );
        }
        return row;
    }

    @Test
    public void innerGroupEndsWithItsOuterGroupAndSumsAveragesAndPicksMinima()
    {
        column( "Region", Aggregator.Type.AGG_NO, true );
        column( "City", Aggregator.Type.AGG_NO, true );
        column( "Amount", Aggregator.Type.AGG_SUM, false );
        column( "Price", Aggregator.Type.AGG_AVG, false );
        column( "Quantity", Aggregator.Type.AGG_MIN, false );
        // Only city is given region as its parent, and that link is what lets a change of region
        // close the city group.
        Aggregator region = new Aggregator( null, null, definition, 0, false );
        Aggregator city = new Aggregator( null, region, definition, 1, false );
        Row[] rows = {
            row( 0, new Value( "North" ), new Value( "Bern" ), new Value( 10 ), new Value( 1.0 ), new Value( 5 ) ),
            row( 1, new Value( "North" ), new Value( "Bern" ), new Value( 20 ), new Value( 2.0 ), new Value( 3 ) ),
            row( 2, new Value( "South" ), new Value( "Bern" ), new Value( 5 ), new Value( 4.0 ), new Value( 7 ) ),
            row( 3, new Value( "South" ), new Value( "Chur" ), new Value( 1 ), new Value( 6.0 ), new Value( 2 ) ) };

        region.aggregate( rows[ 0 ], null );
        city.aggregate( rows[ 0 ], null );
        region.aggregate( rows[ 1 ], null );
        city.aggregate( rows[ 1 ], null );
        // Rows 0 and 1 share both region and city, so no group has ended yet.
        Assert.assertFalse( region.hasTotal() || city.hasTotal() );

        // A new region ends the city group too, though the city stays the same.
        region.aggregate( rows[ 2 ], null );
        city.aggregate( rows[ 2 ], null );
        Assert.assertTrue( region.hasTotal() );
        Assert.assertTrue( city.hasTotal() );
        Assert.assertEquals( "North", region.getTotalGroupValue().stringValue() );
        // North: Amount sums 10 + 20 = 30, Price averages (1.0 + 2.0) / 2 = 1.5 as FLOAT, and
        // Quantity takes min(5, 3) = 3. The group column itself has no result.
        Value[] north = region.getResults();
        Assert.assertEquals( 30L, north[ 2 ].longValue() );
        Assert.assertEquals( 1.5, north[ 3 ].doubleValue(), 1e-9 );
        Assert.assertEquals( Type.FLOAT, region.getColumnType( 3 ) );
        Assert.assertEquals( 3L, north[ 4 ].longValue() );
        Assert.assertEquals( "3 pcs", region.getFormattedResults()[ 4 ].stringValue() );
        Assert.assertNull( north[ 0 ] );
        Assert.assertEquals( 30L, city.getResults()[ 2 ].longValue() );

        // Row 3 keeps South but moves from Bern to Chur, so only the city group ends, with the
        // single South Bern row and its amount of 5.
        region.aggregate( rows[ 3 ], null );
        city.aggregate( rows[ 3 ], null );
        Assert.assertFalse( region.hasTotal() );
        Assert.assertTrue( city.hasTotal() );
        Assert.assertEquals( 5L, city.getResults()[ 2 ].longValue() );
        Assert.assertEquals( "Bern", city.getTotalGroupValue().stringValue() );

        // end closes the groups still open, inner first. Region then holds South: 5 + 1 = 6, (4.0
        // + 6.0) / 2 = 5.0, and min(7, 2) = 2.
        city.end();
        region.end();
        Assert.assertEquals( "South", region.getTotalGroupValue().stringValue() );
        Assert.assertEquals( 6L, region.getResults()[ 2 ].longValue() );
        Assert.assertEquals( 5.0, region.getResults()[ 3 ].doubleValue(), 1e-9 );
        Assert.assertEquals( 2L, region.getResults()[ 4 ].longValue() );
        Assert.assertEquals( "Chur", city.getTotalGroupValue().stringValue() );
    }

    @Test
    public void totalSkipsEmptyAndNonNumericValuesAndTurnsFloatWhenMixed()
    {
        column( "Amount", Aggregator.Type.AGG_SUM, false );
        column( "Largest", Aggregator.Type.AGG_MAX, false );
        // The constructor without a group column gives one total over all rows, so hasTotal stays
        // false.
        Aggregator total = new Aggregator( null, null, definition );

        total.aggregate( row( 0, new Value( 10 ), new Value( "b" ) ), null );
        total.aggregate( row( 1, new Value( 2.5 ), new Value( "c" ) ), null );
        total.aggregate( row( 2, new Value( "n/a" ), new Value( "a" ) ), null );
        total.aggregate( row( 3, new Value( Type.INTEGER ), null ), null );

        Value[] results = total.getResults();
        // 10 + 2.5 = 12.5. The text "n/a" and the empty INTEGER value add nothing, and mixing an
        // integer with a float makes the column FLOAT. The maximum of the texts "b", "c" and "a"
        // is "c", and the null of row 3 is skipped.
        Assert.assertEquals( 12.5, results[ 0 ].doubleValue(), 1e-9 );
        Assert.assertEquals( Type.FLOAT, total.getColumnType( 0 ) );
        Assert.assertEquals( "c", results[ 1 ].stringValue() );
        Assert.assertFalse( total.hasTotal() );
    }

    @Test
    public void storedAggregateCodesMapToTheirTypes()
    {
        // Codes outside the known ones, here 9 and -1, return AGG_NO and do not throw.
        Assert.assertEquals( Aggregator.Type.AGG_AVG, Aggregator.aggregateName( (byte) 2 ) );
        Assert.assertEquals( Aggregator.Type.AGG_MAX, Aggregator.aggregateName( (byte) 4 ) );
        Assert.assertEquals( Aggregator.Type.AGG_NO, Aggregator.aggregateName( (byte) 9 ) );
        Assert.assertEquals( Aggregator.Type.AGG_NO, Aggregator.aggregateName( (byte) -1 ) );
    }

}
