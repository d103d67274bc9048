/*
 * Central registry that owns the TaskWorker threads by id and a list of every task handed to them.
 * initialize builds the singleton, starts one worker for each active Worker record, deletes old
 * Task records, and then queues stored New and Running tasks again. add assigns a worker when the
 * task names none, choosing the least loaded default worker for its type, and creates a worker on
 * demand for an unknown id. The task list serves queries through getTasks, and cleanupCache prunes
 * it once finished tasks are old enough.
 */
package com.cyteto.v20.background.async;

import com.cyteto.v20.BSM;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.components.impl.ApplicationFactory;
import com.cyteto.v20.application.components.impl.StandardApplicationFactory;
import com.cyteto.v20.chart.ChartBackgroundAction;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryBackgroundAction;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.timedaction.PlannedAction;
import com.cyteto.v20.timedaction.TimedActionManager;
import com.cyteto.v20.timedaction.impl.AbstractPlannedActionDocument;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * TaskManager
 * 
 */
public class TaskManager {

    /**
     * Fallback worker ids. add creates a TaskWorker with one of these ids the first time it is
     * needed, and that worker has no DefaultFor type.
     */
    public static final String DEFAULT_BACKGROUND_ACTION_WORKER = "DefaultBackgroundActionWorker"; // create if not exists
    public static final String DEFAULT_TIMED_ACTION_WORKER = "DefaultTimedActionWorker"; // create if not exists

    /**
     * Both this default and the months default below are made negative by getNegativeIntProperty,
     * so they can be added to the current time as offsets into the past.
     */
    private static final int KEEP_TASKS_IN_MEMORY_MINUTES = 6 * 60; // 6 hours
    private static final int DELETE_SUCCESSFULLY_FINISHED_TASKS_AFTER_MONTHS = 3; // 3 month

    private final ApplicationFactory applicationFactory;

    /**
     * Time in milliseconds of the last prune. The initial 0 lets the first cleanupCache call
     * prune.
     */
    private long lastCleanup = 0;


    /**
     * Lazily builds the singleton with a StandardApplicationFactory when initialize has not been
     * called.
     */
    public static TaskManager getInstance() {
        if ( instance == null ) {
            initialize( new StandardApplicationFactory() );
        }
        return instance;
    }

    private static TaskManager instance;


    /**
     * Keyed by worker id. Each TaskWorker is its own running thread.
     */
    private Map<String, TaskWorker> workers = new HashMap<String, TaskWorker>();

    /**
     * Holds every task added, including finished ones until cleanupCache drops them. cleanupCache
     * and removeTasks replace the list object rather than editing it in place.
     */
    private List<Task> tasks = new ArrayList<Task>();


    public TaskManager( ApplicationFactory applicationFactory ) {
        this.applicationFactory = applicationFactory;
    }


    /**
     * The order matters. Workers are started first so that reloaded tasks join their configured
     * worker. Old records are shredded before initTasks, so tasks deleted there are not queued
     * again.
     */
    public static void initialize( ApplicationFactory applicationFactory ) {
        instance = new TaskManager( applicationFactory );

        Application application = applicationFactory.create( "0" );

        instance.initWorkers( application );
        instance.cleanupTasks( application );
        instance.initTasks( application );
    }


    /**
     * Adds and activates the task
     * 
     * @param task
     */
    public void add( Task task ) {
        // The task is recorded even though it may run at once on its worker thread.
        synchronized ( tasks ) {
            tasks.add( task );
        }
        String id = task.getWorker();
        if ( id == null || id.isEmpty() ) {
            // no worker?
            id = getBestDefaultWorkerId( task );
            task.setWorker( id );
        }
        TaskWorker worker = workers.get( id );
        if ( worker == null ) {
            // An unknown id gets a new thread with no DefaultFor. That worker then counts as a
            // default for no task type in getBestDefaultWorkerId.
            worker = new TaskWorker( id, applicationFactory.create( "0" ) );
            workers.put( id, worker );
        }
        worker.add( task );
    }


    /**
     * removes and stops the task
     * 
     * @param task
     */
    public void remove( Task task ) {
        synchronized ( tasks ) {
            tasks.remove( task );
        }
        String id = task.getWorker();
        if ( id != null ) {
            TaskWorker worker = workers.get( id );
            if ( worker != null ) {
                worker.remove( task );
            }
        }
    }


    /**
     * An id that is already registered is left as it is, including its DefaultFor. updateWorker
     * changes that value.
     */
    public void startWorker( Document document ) {
        String id = document.stringValue( "Id" );
        if ( workers.get( id ) == null ) {
            TaskWorker worker = new TaskWorker( id, applicationFactory.create( "0" ) );
            worker.setDefaultFor( document.stringValue( "DefaultFor" ) );
            workers.put( id, worker );
        }
    }


    public void updateWorker( Document document ) {
        String id = document.stringValue( "Id" );
        TaskWorker worker = workers.get( id );
        if ( worker != null ) {
            worker.setDefaultFor( document.stringValue( "DefaultFor" ) );
        }
    }


    /**
     * The thread finishes its current task and then exits. Tasks still queued on it are not run or
     * moved elsewhere, and they stay in this manager's list with their current state.
     */
    public void stopWorker( String workerId ) {
        TaskWorker worker = workers.remove( workerId );
        if ( worker != null ) {
            worker.shutdown();
        }
    }


    /**
     * Returns all active tasks. The method removes old instances from the cache.
     * 
     * @param state null for all states
     * @return
     */
    public synchronized List<Task> getTasks( State state ) {
        cleanupCache();
        List<Task> tasks = new ArrayList<Task>();
        if ( state != null ) {
            for ( Task task : this.tasks ) {
                if ( task.getState() == state ) {
                    tasks.add( task );
                }
            }
        } else {
            tasks.addAll( this.tasks );
        }
        return tasks;
    }


    /**
     * Removes finished tasks from memory whose finish time is older than the configured
     * number of minutes. Runs at most once per minute.
     */
    public void cleanupCache() {
        // The property value is made negative. For example, the default of 360 becomes -360, so
        // cutOff is six hours ago.
        int cacheTime = getNegativeIntProperty( "bsm.taskmanager.keepTasksInMemoryMinutes", KEEP_TASKS_IN_MEMORY_MINUTES );
        DateTime cutOff = new DateTime();
        cutOff.add( Calendar.MINUTE, cacheTime );

        // Throttles the prune to at most once every 60 seconds. Calls in between return without
        // changing the list.
        if ( System.currentTimeMillis() - lastCleanup > 60000 ) {
            synchronized ( tasks ) {
                List<Task> newTasks = new ArrayList<Task>();
                for ( Task task : tasks.toArray( new Task[0] ) ) {
                    if ( task.getState() == State.Success || task.getState() == State.Error ) {
                        DateTime finished = task.getFinished();
                        // A finished task is kept only if it finished after cutOff. New and
                        // Running tasks are always kept.
                        if ( finished.compare( cutOff ) > 0 ) {
                            newTasks.add( task );
                        }
                    } else {
                        newTasks.add( task );
                    }
                }
                tasks = newTasks;
            }
            lastCleanup = System.currentTimeMillis();
        }
    }


    /**
     * Affects only this manager's list. Tasks waiting in worker queues are still executed.
     */
    public synchronized void removeTasks( State state ) {
        if ( state != null ) {
            List<Task> tasks = new ArrayList<Task>( this.tasks );
            for ( Task task : this.tasks ) {
                if ( task.getState() == state ) {
                    tasks.remove( task );
                }
            }
            this.tasks = tasks;
        } else {
            this.tasks.clear();
        }
    }


    /**
     * Only TimedActionTask instances are routed by type. For example, a QueryBackgroundAction with
     * two BackgroundQuery workers holding 3 and 1 tasks goes to the one with 1. Ties keep the
     * first worker found in map order. With no matching worker, a TimedAction gets
     * DEFAULT_TIMED_ACTION_WORKER, and every other case gets DEFAULT_BACKGROUND_ACTION_WORKER.
     */
    private String getBestDefaultWorkerId( Task task ) {
        if ( task instanceof TimedActionManager.TimedActionTask ) {
            DefaultTaskType type = null;
            PlannedAction action = ( (TimedActionManager.TimedActionTask)task ).getAction();
            if ( action instanceof QueryBackgroundAction ) {
                type = DefaultTaskType.BackgroundQuery;
            } else if ( action instanceof ChartBackgroundAction ) {
                type = DefaultTaskType.BackgroundChart;
            } else if ( action instanceof AbstractPlannedActionDocument ) {
                type = DefaultTaskType.TimedAction;
            }
            TaskWorker best = null;
            if ( type != null ) {
                for ( TaskWorker worker : workers.values() ) {
                    if ( worker.isDefaultFor( type ) ) {
                        if ( best == null || worker.getTaskCount() < best.getTaskCount() ) {
                            best = worker;
                        }
                    }
                }
            }
            if ( best != null ) {
                return best.getWorkerId();
            } else {
                if ( type == DefaultTaskType.TimedAction ) {
                    return TaskManager.DEFAULT_TIMED_ACTION_WORKER;
                }
            }
        }
        return TaskManager.DEFAULT_BACKGROUND_ACTION_WORKER;
    }


    /**
     * Loads the Active Worker records of all clients and starts one thread per id.
     */
    private void initWorkers( Application application ) {
        Query query = Query.create( false, "Worker" );
        query.add( "Active", "=", new Value( true ) );

        SQLDatastore.loadAll( query );
        SQLDatastore.allClients( query );

        for ( Document document : application.perform( query ) ) {
            startWorker( document );
        }
    }


    /**
     * The class named in the Task field needs a public no-arg constructor. A record that fails to
     * load is logged and skipped. Records left as Running are queued again and run again, just
     * like New ones.
     */
    private void initTasks( Application application ) {
        CollectionDocument tasks = loadTasks( application, State.New, State.Running );
        for ( Document doc : tasks ) {
            try {
                String name = doc.stringValue( "Task" );
                Class<?> taskClass = Class.forName( name );
                Constructor<?> c = taskClass.getConstructor();
                Task task = (Task)c.newInstance();
                task.load( application, doc );
                add( task );
            } catch ( Exception ex ) {
                application.log( ex );
            }
        }
    }


    /**
     * Deletes every Task record whose Date is on or before the cutoff from
     * DateUtils.getLastOfMonth, using today and the negative month offset. The state of the record
     * is not checked.
     */
    private void cleanupTasks( Application application ) {
        int months = getNegativeIntProperty( "bsm.taskmanager.deleteSuccessfullyFinishedTasksAfterMonths",
                DELETE_SUCCESSFULLY_FINISHED_TASKS_AFTER_MONTHS );
        DateTime date = DateUtils.getLastOfMonth( application.getLocalTime().today(), months );
        CollectionDocument tasks = loadTasks( application );
        for ( Document doc : tasks ) {
            if ( doc.dateTimeValue( "Date" ).compareTo( date ) <= 0 ) {
                try {
                    BSM.shredder( doc );
                } catch ( Exception ex ) {
                    application.log( ex );
                }
            }
        }
    }


    /**
     * Called with no states, it returns every Task record. Several states are combined with OR,
     * and the query covers all clients in the EventLog datastore.
     */
    private static CollectionDocument loadTasks( Application application, State... states ) {
        Query query = Query.create( false, "Task" );
        List<QueryExpression> exps = new ArrayList<QueryExpression>();
        if ( states != null && states.length > 0 ) {
            for ( State state : states ) {
                exps.add( Query.exp( "State", "=", new Value( state ) ) );
            }
            query.add( Query.or( exps ) );
        }

        query.setDatastore( "EventLog" );
        SQLDatastore.loadAll( query );
        SQLDatastore.allClients( query );

        return application.perform( query );
    }


    @Override
    public String toString() {
        return getClass().getSimpleName();
    }


    /**
     * Turns a property into a non-positive number. For example, "3" gives -3 and "-3" stays -3. If
     * the conversion throws, the result stays 0, which makes the cutoff now.
     */
    private static int getNegativeIntProperty( String name, int defaultValue ) {
        int result = 0;
        try {
            result = Value.toInt( System.getProperty( name, "" + defaultValue ) );
        } catch ( Exception ex ) {
            BsmLogger.log( ex );
        }
        if ( result > 0 ) {
            result = -result;
        }
        return result;
    }
}
