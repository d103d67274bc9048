package com.cyteto.v20.util;

/**
 * Calculates the (weighted) average of numbers.
 * The average value represents 64 Bit double precision
 * floating-point numbers (IEEE 754).
 */
public class Average {

    private long count = 0L;
    private double average = 0.0;
    private double totalWeight = 0.0;


    
    public Average() {
        
    }



    /**
     * Adds a new value to calculate the average of.
     * 
     * @param number
     */
    public void add( double number ) {
        add( number, 1.0 );
    }



    /**
     * Adds a new weighted value to calculate the weighted average of.
     * Values with a weight of zero or a non-finite weight are ignored.
     * 
     * @param number
     * @param weight
     */
    public void add( double number, double weight ) {

        if ( weight == 0.0 ) {
            return;
        }

        if ( !Double.isFinite( weight ) ) {
            return;
        }

        count++;

        double lastWeight = totalWeight;
        totalWeight += weight;

        // example with 4 items:
        //
        // avg = a[1]*0.25 + a[2]*0.25 + a[3]*0.25 + a[4]*0.25

        double pushDown = weight / totalWeight;
        double addenum = number * pushDown;

        // push current average down:
        double avg2 = average * ( lastWeight / totalWeight );
        average = addenum + avg2;

    }



    /**
     * Returns the number of items that have been added to calculate the average.
     * 
     * @return count 
     */
    public long getCount() {
        return count;
    }



    /**
     * Returns the calculated average of this average instance.
     * 
     * @return average
     */
    public double getAverage() {
        return average;
    }
    
    
    public double getTotalWeight() {
        return totalWeight;
    }

}
