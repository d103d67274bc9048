package com.cyteto.v20.profiler;

import java.util.regex.Pattern;

import org.junit.Assert;
import org.junit.Test;

/**
 * The profile of one transaction: points entered and left as a stack, counted by point and custom
 * index, with the details of each use in detail mode.
 */
public class LiveProfilerTest
{

    @Test
    public void leavingALevelClosesThePointsInside()
    {
        long start = System.currentTimeMillis();
        LiveProfiler profiler = new LiveProfiler( start );
        profiler.setDetailMode( true );

        int query = profiler.enter( ProfilePoint.SQL_QUERY, 0, "SELECT 1" );
        int execute = profiler.enter( ProfilePoint.SQL_QUERY_EXECUTE, 0, null );
        profiler.leave( execute );
        // The iteration is not left on its own, as after an exception: leaving the query closes it.
        profiler.enter( ProfilePoint.SQL_QUERY_ITERATE, 0, "SELECT 1" );
        profiler.leave( query );
        profiler.leave( -1 );
        profiler.leave( profiler.enter( ProfilePoint.SQL_LOAD, 3, null ) );
        profiler.createMarker( "saved" );
        profiler.stopAll( start + 5000 );

        Assert.assertEquals( 0, query );
        Assert.assertEquals( 1, execute );
        Assert.assertEquals( 5000, profiler.getStartStopTime() );

        String status = profiler.getStatus( "Order in session", false, false );
        Assert.assertTrue( status, status.startsWith( "Order in session\nTotal: 5000 ms\n" ) );
        Assert.assertEquals( 9, status.split( "\n" ).length );
        String count = ": 1 x, \\d+ ms, \\d+ %\n";
        String detail = "    \\d+ ms: SELECT 1\n";
        Assert.assertTrue( status, Pattern.compile( "\nSQL_QUERY" + count + detail ).matcher( status ).find() );
        Assert.assertTrue( status, Pattern.compile( "\nSQL_QUERY_ITERATE" + count + detail ).matcher( status ).find() );
        Assert.assertTrue( status, Pattern.compile( "\nSQL_QUERY_EXECUTE" + count + "[^ ]" ).matcher( status ).find() );
        Assert.assertTrue( status, Pattern.compile( "\nSQL_LOAD-3" + count ).matcher( status ).find() );
        Assert.assertTrue( status, status.matches( "(?s).*\nMarker saved at \\d+ ms\n" ) );
    }

    @Test
    public void runningPointsCountWhenAllAreLeft()
    {
        LiveProfiler profiler = new LiveProfiler( System.currentTimeMillis() );
        profiler.enter( ProfilePoint.REPORT_GENERATE, 0, "<Report>" );
        profiler.createMarker( "a<b" );

        Assert.assertFalse( profiler.getStatus( "Running", false, false ).contains( "REPORT_GENERATE" ) );
        String html = profiler.getStatus( "Running", true, true );
        Assert.assertTrue( html, html.contains( "REPORT_GENERATE: 1 x, " ) );
        // Without detail mode there are no details; the text is escaped for HTML.
        Assert.assertFalse( html, html.contains( "Report&gt;" ) );
        Assert.assertTrue( html, html.contains( "<br>Marker a&lt;b at " ) );
    }
}
