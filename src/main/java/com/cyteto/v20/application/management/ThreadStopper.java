/*
 * Runs a daemon thread that interrupts threads by id, either registered in code through add() or
 * listed one per line in a control file. Until server shutdown, each pass reads the file, rewrites
 * it with only its header line, and interrupts every live thread whose deadline has passed, then
 * sleeps a minute. Ids and deadlines live in a static map shared by the worker and by callers of
 * add() and remove(). The worker runs only after createInstance() has been called.
 */
package com.cyteto.v20.application.management;

import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.util.FileUtils;
import com.cyteto.v20.util.ThreadUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ThreadStopper 
extends Thread {

    
    private static ThreadStopper ts;
    
    
    private static final String FILENAME = "thread.stop";
    
    
    /**
     * Maps a thread id to an absolute deadline in milliseconds; -1 means the thread is due on the
     * next pass.
     */
    private static Map<Long,Long> ids = new HashMap<>();

    
    private ThreadStopper() {
        
        setDaemon( true );
        setName( "ThreadStopper" );
        
    }
    
    
    @Override 
    public void run() {
        
        while ( ! Server.isShutDown() ) {
            execute();
            sleep();
        }
        
    }
    
    
    /**
     * A wait of 0 or less stores -1; e.g. a wait of 5000 at time 1000 stores 6000. Adding an id
     * again replaces its deadline.
     */
    public static synchronized void add( long id, long wait ) {
        
        long time = -1;
        
        if ( wait > 0 ) 
            time = System.currentTimeMillis() + wait;
        
        ids.put( id, time );
        
    }


    public static synchronized void remove( long id ) {
        
        ids.remove( id );
        
    }
    
    
    private void execute() {
        
        File file = new File( Fullname.fullname( FILENAME ) );
        
        // Order matters: the ids are read before cleanup() overwrites the file, and they are
        // interrupted in this same pass.
        if ( file.exists() ) {
            readFile( file );
        }
        
        cleanup();
        
        stopThreads();
        
    }
    
    
    private void readFile( File file ) {
        
        try {
            
            StringBuffer b = FileUtils.readFile( file );
            
            String[] ids = b.toString().split( "\n" );
            
            for ( String id : ids ) {

                if ( id != null ) {
                    
                    id = id.trim();
                    
                    // Blank lines and lines starting with "#", such as the header written by
                    // cleanup(), are skipped; lines that are not numbers are dropped silently.
                    if ( ! ( id.isEmpty() || id.startsWith( "#" ) ) ) {
                        try {
                            add( Long.parseLong( id ), -1 );
                        } catch ( NumberFormatException x ) {
                            // ignore
                        }
                    }
                    
                }
                
            }
            
        } catch ( IOException x ) {
            // ignore
        }
        
    }


    private void stopThreads() {
        
        // Iterates over a copy so that remove() can change the map while the loop runs.
        Map<Long,Long> threads = new HashMap<>( ids );
        
        long time = System.currentTimeMillis();
        
        for ( long id : threads.keySet() ) {
            
            long target = threads.get( id );
            
            // An id is removed only when a live thread with that id is found; otherwise it stays
            // and is checked again on every later pass.
            if ( time >= target ) {
                
                for ( Thread thread : ThreadUtils.getAllThreads() ) {
                    if ( thread.getId() == id ) {
                        remove( id );
                        try {
                            // interrupt() only sets the thread's interrupt flag or wakes it from a
                            // blocking call; whether the thread then ends is up to its own code.
                            thread.interrupt();
                        } catch ( Throwable x ) {
                            // ignore
                        }
                    }
                }
                
            }
            
        }

    }
    

    private void sleep() {
        
        try {
            Thread.sleep( 60 * 1000 );
        } catch ( InterruptedException ex ) {
            // ignore
        }
        
    }


    private void cleanup() {
        
        File file = new File( Fullname.fullname( FILENAME ) );
        
        if ( file.exists() ) {
            file.delete();
        }
        
        try {
            
            String message = "# insert thread ids to stop threads after one minute (one id per line)";
            
            FileUtils.setText( file, message );
            
        } catch ( Exception ex ) {
            // ignore
        }
        
    }


    public static void createInstance() {
        
        if ( ts == null ) {
            
            ts = new ThreadStopper();
            // Resets the file before the first pass, so ids written to it before start are not
            // applied.
            ts.cleanup();
            
            ts.start();
            
        }
        
    }
    
    
}
