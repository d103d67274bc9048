/*
 * Collects running statistics for one repeatedly timed operation: each start/stop pair adds a
 * runtime sample and a used-heap delta, and the gap between successive starts adds a frequency
 * sample. The overloads that take explicit time and memory hold all the logic, and the no-argument
 * ones feed them the clock and current heap use. Accumulators are created lazily, so every getter
 * returns 0 until its first sample arrives.
 */
package com.cyteto.v20.application.management;

import com.google.common.math.StatsAccumulator;
import com.cyteto.v20.util.lang.MemorySize;

public class SimpleTracker {
    
    /**
     * 3,600,000 ms, used to turn the mean gap between starts into calls per hour.
     */
    private static final long HOUR_IN_MS = 1000 * 60 * 60;
    
    private Long start;
    private Long lastStart;
    private Long startMemory;
    private StatsAccumulator runtime;
    private StatsAccumulator frequency;
    private StatsAccumulator memory;
    
    
    public void start() {
        
        start( System.currentTimeMillis(), getUsedMemory() );
        
    }
    
    
    public void start( long time, long usedMemory ) {
        
        // A start while already running first closes the open measurement, so each start still
        // yields one runtime sample.
        if ( start != null ) {
            stop( time, usedMemory );
        }
        
        start = time;

        // The first start has no predecessor, so frequency gets a sample only from the second
        // start on; e.g. starts at 0 and 30000 give one period of 30000.
        if ( lastStart != null ) {
            long period = time - lastStart;
            if ( frequency == null ) {
                frequency = new StatsAccumulator();
            }
            frequency.add( period );
        }
        
        startMemory = usedMemory;
        
        lastStart = time;
        
    }


    protected static Long getUsedMemory() {
        Runtime rt = Runtime.getRuntime();
        return rt.totalMemory() - rt.freeMemory();
    }
    
    
    public void stop() {
        
        stop( System.currentTimeMillis(), getUsedMemory() );
        
    }
    
    
    public void stop( long time, long usedMemory ) {
        
        if ( start != null ) {
            long duration = time - start;
            if ( runtime == null ) {
                runtime = new StatsAccumulator();
            }
            runtime.add( duration );
            start = null;
        }
        
        // startMemory is kept after stop, so every stop adds one memory sample against the latest
        // start.
        if ( startMemory != null ) {
            if ( memory == null ) {
                memory = new StatsAccumulator();
            }
            // Can be negative when garbage collection ran during the call.
            memory.add( usedMemory - startMemory );
        }
        
    }
    
    
    public long getCount() {
        return runtime == null ? 0 : runtime.count();
    }
    
    
    public double getAvgRuntime() {
        return runtime == null ? 0 : runtime.mean();
    }
    

    public double getMinRuntime() {
        return runtime == null ? 0 : runtime.min();
    }

    
    public double getMaxRuntime() {
        return runtime == null ? 0 : runtime.max();
    }

    
    public double getAvgCallsPerHour() {
        // A mean gap of 60000 ms gives 3600000 / 60000 = 60 calls per hour.
        return frequency == null ? 0 : HOUR_IN_MS / frequency.mean(); 
    }
    
    
    public double getAvgMemory() {
        return memory == null ? 0 : memory.mean();
    }
    

    public String showStats() {
        
        // Calls per hour are rounded to one decimal: 12.345 becomes 123.45, rounds to 123, and is
        // shown as 12.3.
        return
            "calls: " + getCount() + "\t" + 
            " runtime avg/max: " + Math.round( getAvgRuntime() ) + "/" + Math.round( getMaxRuntime() ) + " ms" + "\t" + 
            " avg calls/h: " + Math.round( getAvgCallsPerHour() * 10.0 ) / 10.0 + "\t" + 
            " avg mem per call: " + new MemorySize( Math.round( getAvgMemory() ) ) + " bytes";
        
    }


    @Override
    public String toString() {
        return showStats();
    }
    
    
}
