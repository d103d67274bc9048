package com.cyteto.v20.util.thread;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Interrupts the creating thread when the given time has passed, unless deactivate is called
 * first. A blocking call in that thread then ends with an InterruptedException.
 */
public class Timeout {

    private static final Timer TIMER = new Timer( "Timeout", true );

    private final TimerTask task;


    public Timeout( long milliseconds ) {
        final Thread thread = Thread.currentThread();
        task = new TimerTask() {
            @Override
            public void run() {
                thread.interrupt();
            }
        };
        TIMER.schedule( task, Math.max( 0L, milliseconds ) );
    }


    /**
     * Cancels the timeout. Calling it more than once, or after the timeout fired, does nothing.
     */
    public void deactivate() {
        task.cancel();
    }

}
