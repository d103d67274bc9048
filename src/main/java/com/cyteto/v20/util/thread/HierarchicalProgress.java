/*
 * Tracks how many of a known total of units are done, using timestamps passed in by the caller,
 * and derives percent, elapsed time, average time per unit and remaining time from them.
 */
package com.cyteto.v20.util.thread;

public class HierarchicalProgress {

    private int total;
    private int count = 0;
    private long startTime;
    private long currentTime;
    private HierarchicalProgress parent;


    public HierarchicalProgress(int total, long timestamp) {
        this(null, total, timestamp);
    }


    public HierarchicalProgress(HierarchicalProgress parent, int total, long timestamp ) {
        this.total = total;
        this.parent = parent;
        this.startTime = timestamp;
    }


    public void count(int increment, long timestamp ) {
        this.count += increment;
        // The count is clamped at total, so over-counting never yields more than 100 percent or a
        // negative remaining estimate.
        if ( count>total ){
            count = total;
        }
        this.currentTime = timestamp;
    }


    public int getTotal() {
        return total;
    }


    public int getCount() {
        return count;
    }


    public double getPercent(){
        return (double) count/total * 100;
    }


    public long getTimeElapsed() {
        return currentTime-startTime;
    }


    public double getAvgTimePerCount() {
        return (double) getTimeElapsed() / count;
    }


    public long getEstimatedRemainingTime(){
        // Example: total 200, count 50 and elapsed 10000 give 200 per count and 150 * 200 = 30000
        // remaining. With count 0 the division yields Infinity or NaN, which the cast turns into
        // Long.MAX_VALUE or 0.
        return (long) (getAvgTimePerCount()*(total-count));
    }




}
