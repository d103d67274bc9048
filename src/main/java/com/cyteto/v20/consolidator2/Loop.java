package com.cyteto.v20.consolidator2;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One run of a consolidator over all documents, with the requests it answers and their results.
 * Results can be read once the loop has finished.
 */
public class Loop {

    private final Map<Request, Result> requests = new LinkedHashMap<Request, Result>();

    /** Documents iterated in this loop. */
    int counter = 0;

    private long started = 0;

    private long finished = 0;

    /**
     * Adds the request with a new result, unless the loop has it already, and wakes the
     * consolidators.
     */
    public void addRequest( Request request ) {
        synchronized( requests ) {
            if( !requests.containsKey( request ) ) {
                requests.put( request, request.createResult() );
            }
        }
        Consolidator.requestWasAdded();
    }

    public boolean hasRequest( Request request ) {
        synchronized( requests ) {
            return requests.containsKey( request );
        }
    }

    /**
     * A copy of the requests of this loop with their results.
     */
    public Map<Request, Result> getRequests() {
        synchronized( requests ) {
            return new LinkedHashMap<Request, Result>( requests );
        }
    }

    /**
     * A new loop with the same requests, each with a new result.
     */
    public Loop cloneRequests() {
        Loop loop = new Loop();
        synchronized( requests ) {
            for( Request request : requests.keySet() ) {
                loop.requests.put( request, request.createResult() );
            }
        }
        return loop;
    }

    public synchronized void start() {
        started = System.currentTimeMillis();
        finished = 0;
        counter = 0;
    }

    public synchronized void finish() {
        finished = System.currentTimeMillis();
        notifyAll();
    }

    /**
     * The result of the request, once this loop has finished; waits until then.
     */
    public synchronized Result getResult( Request request ) {
        while( finished == 0 ) {
            try {
                wait( 1000 );
            } catch( InterruptedException ex ) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
        synchronized( requests ) {
            return requests.get( request );
        }
    }

    public int getCounter() {
        return counter;
    }

    public long getStarted() {
        return started;
    }

    public long getFinished() {
        return finished;
    }

}
