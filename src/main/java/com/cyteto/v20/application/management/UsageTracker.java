package com.cyteto.v20.application.management;

import com.cyteto.bsmcommons.StringList;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.text.TextProgressBar;

import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Service for tracking various operations performed by the server.
 * <p>
 * In general, this tracker is used as
 * 
 * <pre>
 * UsageTracker.getInstance().start( "myOperationName" );
 * try {
 *     // here we do the operation
 * } finally {
 *     UsageTracker.getInstance().stop( "myOperationName" );
 * }
 * </pre>
 */
public class UsageTracker {
    
    
    /**
     * Single shared instance; all callers add to the same set of trackers.
     */
    private static final UsageTracker instance = new UsageTracker();

    
    public static UsageTracker getInstance() {
        return instance;
    }
    

    /**
     * Sorted map, so the report lists operations by name.
     */
    private final SortedMap<String,SimpleTracker> trackers = new TreeMap<>();
    
    
    private UsageTracker() {
        // avoid instantiation
    }
    
    
    /**
     * Starts measurement for a given operation
     * @param operation Name of operation (e.g. "login")
     */
    public void start( String operation ) {
        
        start( operation, System.currentTimeMillis(), SimpleTracker.getUsedMemory() );
        
    }

    
    /**
     * Starts measurement for a given operation
     * @param operation Name of operation (e.g. "login")
     */
    public void start( String operation, long time, long usedMemory ) {
        
        SimpleTracker tracker = trackers.computeIfAbsent( operation, t -> new SimpleTracker() );
        tracker.start( time, usedMemory );
        
    }

    
    /**
     * Stops measurement for a given operation
     * @param operation Name of operation (e.g. "login")
     */
    public void stop( String operation ) {
        
        stop( operation, System.currentTimeMillis(), SimpleTracker.getUsedMemory() );
        
    }
    

    /**
     * Stops measurement for a given operation
     * @param operation Name of operation (e.g. "login")
     */
    public void stop( String operation, long time, long usedMemory ) {
        
        // Stopping an unknown operation creates an empty tracker whose stop records nothing, since
        // it was never started.
        SimpleTracker tracker = trackers.computeIfAbsent( operation, t -> new SimpleTracker() );
        tracker.stop( time, usedMemory );
        
    }


    /**
     * Creates a report about all operations and their stats
     * 
     * @return The report as a string
     */
    public String createReport() {
        
        StringList report = new StringList( "\n" );
        
        int len = 0;
        
        double maxRuntimePerHour = 0;
        
        // First pass finds the longest name for padding and the largest runtime per hour for
        // scaling the bars.
        for ( String name : trackers.keySet() ) {
            SimpleTracker tracker = trackers.get( name );
            len = Math.max( len,  name.length() );
            maxRuntimePerHour = Math.max( maxRuntimePerHour, tracker.getAvgRuntime() * tracker.getAvgCallsPerHour() );
        }
        
        TextProgressBar progressBar = 
            new TextProgressBar( 20, true, '-', ' ', '>' );
        
        for ( String name : trackers.keySet() ) {
            
            SimpleTracker tracker = trackers.get( name );

            // Average runtime times calls per hour, e.g. 50 ms at 120 calls/h is 6000 ms per hour;
            // with a maximum of 12000 the bar shows 50 percent.
            double runtimePerHour = tracker.getAvgRuntime() * tracker.getAvgCallsPerHour();
            progressBar.setProgressPercent( runtimePerHour / maxRuntimePerHour * 100 );
            
            // Pads names to equal width, e.g. with "search" longest, "login" gets one extra space.
            report.add( name + ": " + StringUtils.repeat( " ", len - name.length() ) + " " + progressBar + " \t " + tracker.showStats() );
            
        }
        
        return report.toString();
        
    }
    
    
    /**
     * Resets statistics
     */
    public void reset() {
        
        // Drops every tracker, including ones with a run still open.
        trackers.clear();
        
    }


}
