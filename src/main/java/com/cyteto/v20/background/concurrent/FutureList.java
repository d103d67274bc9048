/*
 * Runs tasks on one fixed-size thread pool that is created on first use, and collects their
 * results in the order the tasks were added. Each add submits a FutureTask through execute and
 * keeps the returned Future. get and iteration then block on each Future in turn.
 */
package com.cyteto.v20.background.concurrent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * List to handle multiple {@link Future}s. No need to take care about
 * the underlying thread pool since only one {@link ExecutorService} will
 * be used.
 * 
 */
public class FutureList<T> implements Iterable<T> {

    private List<Future<T>> futures = new ArrayList<Future<T>>();

    private ExecutorService executor;

    /**
     * Read only when the first task is submitted, so the pool size is fixed from then on.
     */
    private int threads = 1;
    
    public FutureList( int threads ) {
        this.threads = threads;
    }
    
    public void add( FutureTask<T> future ) {    	
        futures.add( execute( future ) );
    }

    public List<Future<T>> getFutures() {
    	return futures;
    }
    
    /**
     * Waits on each future in add order. A future whose get throws is left out, so the list can be
     * shorter than getFutures and positions need not line up.
     */
    public List<T> get() {
    	List<T> results = new ArrayList<T>();
    	for(Future<?> future : futures) {	
			try {
				results.add( (T) future.get() );
			} catch( Exception e ) {
			}
    	}    	
    	return results;
    }   
    
    @Override
    public Iterator<T> iterator() {
    	// Iterates a finished snapshot, so starting the loop blocks until every task is done.
    	return get().iterator();
    }
    
    /**
     * Builds the pool on the first call and reuses it for every later submission.
     */
    public Future<T> execute( FutureTask<T> task ) {

        if( executor == null ) {
            executor = Executors.newFixedThreadPool( threads );
        }

        return executor.submit( task );
    }

}
