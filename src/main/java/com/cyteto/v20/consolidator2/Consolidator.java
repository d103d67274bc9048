/*
 * Runs as a background thread that repeatedly scans the documents of one query and feeds each
 * document to the requests of the current Loop. Callers use getResult, which registers a request
 * in nextLoop and reads the result from the last, current or next loop. run promotes nextLoop to
 * currentLoop, or replays the last loop's requests while requests keep arriving. Otherwise it
 * sleeps on the static requestsAvailable flag until requestWasAdded wakes it. Subclasses supply
 * the default requests, the query and the per-request handling.
 */
package com.cyteto.v20.consolidator2;

import com.cyteto.v20.BSM;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.ComponentApplication;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryIterator;
import com.cyteto.v20.datastore.Transaction;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.multiclient.impl.AllClients;

import java.util.Map;

/**
 * A cache for requested data.
 * <p/>
 * The consolidator iterates over all documents of a given type in the datastore.
 * <p/>
 * For every document, it iterates over a set of requests.
 * <p/>
 */
public abstract class Consolidator extends Thread implements QueryIterator {

    protected Application application;
    protected Datastore datastore;
    private Loop lastLoop;
    private Loop currentLoop;
    private Loop nextLoop;
    private ConsolidatorConfig config;
    /**
     * This value is shared by all consolidator instances; it is both the flag and the monitor that
     * idle threads wait on.
     */
    private static Value requestsAvailable = new Value( false );
    private static long lastRequestTimestamp = 0;
    private static boolean active = true;
    public boolean shutDown = false;

    protected Consolidator( String datastoreName, String threadName, ConsolidatorConfig config ) {
        this.config = config;
        this.application = new ComponentApplication( "0" ); //$NON-NLS-1$
        this.datastore = application.getDatastore( datastoreName );
        this.nextLoop = new Loop();
        createDefaultRequests( nextLoop );
        setName( threadName );
    }

    public static boolean getActive( Transaction transaction ) {
        // A transaction switches the consolidator off only when it stores a value other than "1";
        // a null transaction or a missing key counts as active.
        boolean transactionActive = transaction == null || transaction.get( "bsm.consolidator.active" ) == null || transaction.get( "bsm.consolidator.active" ).equals( "1" );
        // All three must hold: the static flag, the system property (absent means "1") and the
        // transaction setting.
        return active && System.getProperty( "bsm.consolidator.active", "1" ).equals( "1" ) && transactionActive;
    }

    public static void setActive( boolean active ) {
        Consolidator.active = active;
    }

    public static void setActive( boolean active, Transaction transaction ) {
        if( transaction != null ) {
            transaction.put( "bsm.consolidator.active", active ? "1" : "0" );
        }
    }

    /**
     * Adds default requests to the loop
     */
    public abstract void createDefaultRequests( Loop nextLoop );

    @Override
    public void run() {
        Query query = createQuery();
        query.setClientAccess( AllClients.ALL_CLIENTS );
        boolean run = true;
        while( !shutDown ) {
            synchronized( this ) {
                if( nextLoop == null ) {
                    long t0 = System.currentTimeMillis();
                    long diff = t0 - lastRequestTimestamp;
                    // Within keepRunningMillis of the last requestWasAdded call, the last loop's
                    // requests are cloned and run again. After that the flag is cleared, so the
                    // thread goes to sleep below.
                    if( diff < config.getKeepRunningMillis() ) {
                        currentLoop = lastLoop.cloneRequests();
                        run = true;
                    } else {
                        synchronized( requestsAvailable ) {
                            requestsAvailable.setValue( false );
                            run = false;
                        }
                    }
                } else {
                    currentLoop = nextLoop;
                    nextLoop = null;
                    run = true;
                }
            }
            if( run ) {
                currentLoop.start();
                try {
                    datastore.query( query, this );
                } catch( Exception ex ) {
                    BsmLogger.log( "Error during consolidator iteration", ex );
                } finally {
                    // finish runs in finally so the loop is marked finished even when the query
                    // throws.
                    currentLoop.finish();
                }
                if( System.getProperty( "bsm.debug.consolidator.run", "0" ).equals( "1" ) ) {
                    BSM.getLogger( "debug" ).debug(
                            getClass().getSimpleName() + ": " + currentLoop.getCounter() + " documents in " + ( currentLoop.getFinished() - currentLoop.getStarted() ) + " ms " + currentLoop.toString() );
                }
                // A loop becomes lastLoop only after it finishes, and getResult reads lastLoop
                // first.
                lastLoop = currentLoop;
            } // end if run
            synchronized( requestsAvailable ) {
                if( requestsAvailable.booleanValue() == false ) {
                    BSM.getLogger( "debug" ).fatal(
                            getClass().getSimpleName() + ": No requests. Will sleep" );
                    // Only requestWasAdded sets the flag true, so the thread stays here until it
                    // is called; interruptions are logged and the wait resumes.
                    while( requestsAvailable.booleanValue() == false ) {
                        try {
                            requestsAvailable.wait();
                        } catch( InterruptedException ex ) {
                            BsmLogger.log( ex );
                        }
                    }
                }
            }
        } // end while !shutDown
    }


    protected abstract Query createQuery();


    @Override
    public boolean iterate( Document document, boolean useAccessControl ) {
        // Each document increments the counter and goes to every request of the same client.
        // Returning false tells the query to stop once shutDown is set.
        currentLoop.counter++;
        for( Map.Entry<Request, Result> entry : currentLoop.getRequests().entrySet() ) {
            Request request = entry.getKey();
            Result result = entry.getValue();
            if( document.getClientId().equals( request.getClientId() ) ) {
                iterate( request, result, document );
            }
            if( shutDown ) {
                return false;
            }
        }
        return !shutDown;
    }


    protected abstract void iterate( Request request, Result result, Document document );


    /**
     * Puts the request into the nextLoop, waits until a loop has finished
     * and returns the result from the last, current or next loop,
     * whichever has the request first.
     */
    protected Result getResult( Request request ) {
        Result result = null;
        Loop requestLoop = null;
        synchronized( this ) {
            if( nextLoop == null ) {
                nextLoop = new Loop();
            }
            requestLoop = nextLoop;
            requestLoop.addRequest( request );
            // wait releases this monitor, so the run thread can still take nextLoop; the caller
            // polls each second until some loop has finished.
            while( lastLoop == null ) {
                try {
                    wait( 1000 );
                } catch( InterruptedException e ) {
                }
            }
        }
        // The lookup order is the last loop, then the current loop, then the loop the request was
        // added to; null comes back if none of them has it. The mode number appears only in debug
        // output.
        result = getResult( lastLoop, request, -1 );
        if( result == null ) {
            result = getResult( currentLoop, request, 0 );
            if( result == null ) {
                result = getResult( requestLoop, request, 1 );
            }
        }
        return result;
    }


    private static Result getResult( Loop loop, Request request, int mode ) {
        boolean hasRequest = loop != null && loop.hasRequest( request );
        // Unlike the run debug switch, this logging is on unless the property is set to something
        // other than "1".
        if( System.getProperty( "bsm.debug.consolidator.result", "1" ).equals( "1" ) ) {
            BSM.getLogger( "debug" ).debug(
                    Consolidator.class.getSimpleName() + ": get result for '" + request + "' in " + mode + " " + loop + " -> " + hasRequest );
        }
        if( hasRequest ) {
            return loop.getResult( request );
        } else {
            return null;
        }
    }


    public static void requestWasAdded() {
        // The timestamp keeps run replaying loops for keepRunningMillis, and notifyAll wakes every
        // consolidator thread sleeping on the shared flag.
        lastRequestTimestamp = System.currentTimeMillis();
        synchronized( requestsAvailable ) {
            requestsAvailable.setValue( true );
            requestsAvailable.notifyAll();
        }
    }

}
