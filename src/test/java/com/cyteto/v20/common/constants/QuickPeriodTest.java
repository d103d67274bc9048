/*
 * Asks DateUtils for the start and end of quick periods and compares them as day.month.year
 * strings. It also scrolls periods forward and back while a single DateTime carries the year.
 * scroll changes the DateTime it is given, so the year assertions depend on the order of the three
 * calls.
 */
package com.cyteto.v20.common.constants;

import org.junit.Assert;
import org.junit.Test;

import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.TimePeriod;

/**
 * The quick period picker: DateUtils turns a quick period of a year into its dates and scrolls
 * from one period to the next, moving the year when it wraps.
 */
public class QuickPeriodTest
{

    @Test
    public void periodsOfAYearSpanTheirDays()
    {
        assertPeriod( "01.01.2024", "31.12.2024", DateUtils.createPeriod( QuickPeriod.YEAR, 2024 ) );
        assertPeriod( "01.04.2024", "30.06.2024", DateUtils.createPeriod( QuickPeriod.QUARTER2, 2024 ) );
        assertPeriod( "01.10.2024", "31.12.2024", DateUtils.createPeriod( QuickPeriod.QUARTER4, 2024 ) );
        // 2024 is a leap year, so February ends on the 29th.
        assertPeriod( "01.02.2024", "29.02.2024", DateUtils.createPeriod( QuickPeriod.M02_FEBRUARY, 2024 ) );
        assertPeriod( "01.12.2023", "31.12.2023", DateUtils.createPeriod( QuickPeriod.M12_DECEMBER, 2023 ) );
    }

    @Test
    public void scrollingWrapsIntoTheNextOrLastYear()
    {
        DateTime year = new DateTime( 2023, 0, 1 );
        // December plus two months is February of the next year, so the year moves from 2023 to
        // 2024.
        Assert.assertSame( QuickPeriod.M02_FEBRUARY, DateUtils.scroll( QuickPeriod.M12_DECEMBER, year, 2 ) );
        Assert.assertEquals( 2024, year.get( java.util.Calendar.YEAR ) );

        // One step back from the first quarter is the fourth quarter, which moves 2024 back to
        // 2023.
        Assert.assertSame( QuickPeriod.QUARTER4, DateUtils.scroll( QuickPeriod.QUARTER1, year, -1 ) );
        Assert.assertEquals( 2023, year.get( java.util.Calendar.YEAR ) );

        // YEAR scrolls onto itself, one year per step: 2023 plus 3 gives 2026.
        Assert.assertSame( QuickPeriod.YEAR, DateUtils.scroll( QuickPeriod.YEAR, year, 3 ) );
        Assert.assertEquals( 2026, year.get( java.util.Calendar.YEAR ) );
    }

    private static void assertPeriod( String start, String end, TimePeriod period )
    {
        Assert.assertEquals( start, period.getStart().getDateString() );
        Assert.assertEquals( end, period.getEnd().getDateString() );
    }

}
