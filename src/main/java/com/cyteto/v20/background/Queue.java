package com.cyteto.v20.background;

import com.cyteto.v20.background.task.BsmUserTask;
import com.cyteto.v20.background.task.PresentResultAction;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * The queue of user tasks run in the background: waiting, running and finished entries. A
 * finished task stays with its result until the session that started it takes it (or discards
 * it).
 */
public class Queue {

    private static final Queue INSTANCE = new Queue();

    private final List<QueueEntry> waiting = new LinkedList<QueueEntry>();

    private final List<QueueEntry> running = new LinkedList<QueueEntry>();

    private final List<QueueEntry> finished = new LinkedList<QueueEntry>();


    public static Queue getInstance() {
        return INSTANCE;
    }


    public synchronized List<QueueEntry> getWaitingTasks() {
        return new ArrayList<QueueEntry>( waiting );
    }


    public synchronized List<QueueEntry> getRunningTasks() {
        return new ArrayList<QueueEntry>( running );
    }


    /**
     * @return the finished tasks of the given session, oldest first
     */
    public synchronized List<QueueEntry> getFinishedTasks( String sessionId ) {
        List<QueueEntry> result = new ArrayList<QueueEntry>();
        for ( QueueEntry entry : finished ) {
            if ( entry.sessionId.equals( sessionId ) ) {
                result.add( entry );
            }
        }
        return result;
    }


    /**
     * @return the number of finished tasks of all sessions
     */
    public synchronized int getTotalFinishedTasks() {
        return finished.size();
    }


    public synchronized void removeFinishedTask( String sessionId, BsmUserTask task ) {
        Iterator<QueueEntry> i = finished.iterator();
        while ( i.hasNext() ) {
            QueueEntry entry = i.next();
            if ( entry.task == task && entry.sessionId.equals( sessionId ) ) {
                i.remove();
                unlink( entry );
            }
        }
    }


    /**
     * Drops the finished tasks of a session, e.g. when it ends.
     */
    public synchronized void removeFinishedTasks( String sessionId ) {
        Iterator<QueueEntry> i = finished.iterator();
        while ( i.hasNext() ) {
            QueueEntry entry = i.next();
            if ( entry.sessionId.equals( sessionId ) ) {
                i.remove();
                unlink( entry );
            }
        }
    }


    public synchronized void removeAllFinishedTask() {
        for ( QueueEntry entry : finished ) {
            unlink( entry );
        }
        finished.clear();
    }


    /**
     * Interrupts the running task; it ends as finished without a result.
     */
    public synchronized void stopCurrentTask() {
        for ( QueueEntry entry : running ) {
            if ( entry.future != null ) {
                entry.future.cancel( true );
            }
        }
    }


    /**
     * Drops all waiting tasks and interrupts the running one.
     */
    public synchronized void stopAllTasks() {
        for ( QueueEntry entry : waiting ) {
            if ( entry.future != null ) {
                entry.future.cancel( false );
            }
        }
        waiting.clear();
        stopCurrentTask();
    }


    private void unlink( QueueEntry entry ) {
        PresentResultAction result = entry.getPresentResultAction();
        if ( result != null ) {
            result.unlink();
        }
        entry.task.unlink();
    }



}
