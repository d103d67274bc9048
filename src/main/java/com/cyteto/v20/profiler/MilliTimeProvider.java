package com.cyteto.v20.profiler;

/**
 * Clock abstraction, so profiling and progress timing can use a replaceable time source.
 */
public interface MilliTimeProvider {
    
    
    /**
     * Current time in milliseconds
     * 
     * @return time in millis
     */
    public long time();

}
