/*
 * Runs the tasks of one worker id on its own daemon thread, which is started by the constructor.
 * Tasks run one at a time in arrival order, using the Application passed at construction. add,
 * remove and shutdown wake the thread through the monitor of the queue list.
 */
package com.cyteto.v20.background.async;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.Server;

import java.util.ArrayList;
import java.util.List;

/**
 * TaskWorker
 * 
 */
public class TaskWorker extends Thread {

    /**
     * Set false by shutdown. The loop also ends when Server reports shutdown.
     */
    private boolean active = true;

    private List<Task> tasks = new ArrayList<Task>();

    /**
     * The task now executing, held outside the queue so that getTaskCount can include it.
     */
    private Task running;

    private String workerId;

    private DefaultTaskType defaultFor;

    private Application application;


    public TaskWorker( String id, Application application ) {
        workerId = id;
        this.application = application;
        setName( "TaskWorker_" + id );
        setDaemon( true );
        // The thread starts here, so it may begin waiting before the caller sets DefaultFor.
        start();
    }


    protected void add( Task task ) {
        synchronized ( tasks ) {
            tasks.add( task );
            tasks.notifyAll();
        }
    }


    protected void remove( Task task ) {
        synchronized ( tasks ) {
            tasks.remove( task );
            tasks.notifyAll();
        }
    }


    public void shutdown() {
        active = false;
        synchronized ( tasks ) {
            tasks.notifyAll();
        }
    }


    @Override
    public void run() {
        while ( active && !Server.isShutDown() ) {
            try {
                synchronized ( tasks ) {
                    // It waits only when the queue is empty. A wake-up from remove or shutdown can
                    // leave the list still empty, so the check below runs again.
                    if ( tasks.isEmpty() ) {
                        try {
                            tasks.wait();
                        } catch ( InterruptedException e ) {
                            // ignore
                        }
                    }
                    if ( !tasks.isEmpty() ) {
                        // Takes the oldest task first.
                        running = tasks.remove( 0 );
                    }
                }
                // The task runs outside the lock, so add and remove calls are not blocked while it
                // executes.
                if ( running != null ) {
                    running.execute( application );
                    running = null;
                }
            } catch ( Throwable ex ) {
                running = null;
                BsmLogger.logger.fatal( "Error in TaskWorker", ex );
            }
        }
    }


    public String getWorkerId() {
        return workerId;
    }


    public boolean isDefaultFor( DefaultTaskType type ) {
        return defaultFor == type;
    }


    public void setDefaultFor( DefaultTaskType defaultFor ) {
        this.defaultFor = defaultFor;
    }


    /**
     * Unknown text or null clears the type. For example, "BackgroundQuery" maps to
     * BackgroundQuery, while "Foo" gives null.
     */
    public void setDefaultFor( String defaultFor ) {
        DefaultTaskType type = null;
        if ( defaultFor != null ) {
            try {
                type = DefaultTaskType.valueOf( defaultFor );
            } catch ( Exception e ) {
                // ignore
            }
        }
        this.defaultFor = type;
    }


    /**
     * Counts queued tasks plus the one running; for example, 2 queued and 1 running gives 3.
     * TaskManager compares these counts to pick the least loaded default worker.
     */
    public int getTaskCount() {
        synchronized ( tasks ) {
            return tasks.size() + ( running == null ? 0 : 1 );
        }
    }


    @Override
    public String toString() {
        return getName();
    }
}
