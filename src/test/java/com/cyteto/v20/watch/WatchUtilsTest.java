package com.cyteto.v20.watch;

import com.cyteto.v20.util.range.Range;

import java.math.BigDecimal;

import org.junit.Assert;
import org.junit.Test;

/**
 * The scale of a watch: the span of value and ranges widened on both sides, and the values
 * rounded for display once they are normalized.
 */
public class WatchUtilsTest
{

    private static void assertRange( double low, double high, Range<Double> range )
    {
        Assert.assertEquals( low, range.getLowValue(), 1e-9 );
        Assert.assertEquals( high, range.getHighValue(), 1e-9 );
    }

    @Test
    public void scaleIsWidenedByATenthOfItsSpan()
    {
        assertRange( -10, 110, WatchUtils.expandRange( 0, 100 ) );
        // Without a span, a tenth of the value, or 1 around zero.
        assertRange( 45, 55, WatchUtils.expandRange( 50, 50 ) );
        assertRange( -22, -18, WatchUtils.expandRange( -20, -20 ) );
        assertRange( -1, 1, WatchUtils.expandRange( 0, 0 ) );
    }

    @Test
    public void valuesAndRangeStartsAreRoundedHalfUp()
    {
        WatchResult result = new WatchResult();
        result.setValue( new BigDecimal( "12.345" ) );
        result.setNormalizedValue( new BigDecimal( "33.3333" ) );
        WatchRange range = new WatchRange();
        range.setStartValue( new BigDecimal( "-0.005" ) );
        range.setStartNormalized( new BigDecimal( "8.3350" ) );
        result.getRanges().add( range );
        result.getRanges().add( new WatchRange() );

        result.roundByDigits( 2 );

        Assert.assertEquals( new BigDecimal( "12.35" ), result.getValue() );
        Assert.assertEquals( new BigDecimal( "33.33" ), result.getNormalizedValue() );
        Assert.assertEquals( new BigDecimal( "-0.01" ), range.getStartValue() );
        Assert.assertEquals( new BigDecimal( "8.34" ), range.getStartNormalized() );
        Assert.assertNull( result.getRanges().get( 1 ).getStartValue() );
    }
}
