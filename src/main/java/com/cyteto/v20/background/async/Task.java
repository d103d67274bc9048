/*
 * Holds one unit of background work, its owning user and its lifecycle timestamps, and can mirror
 * them into an EventLog "Task" record. A subclass supplies perform, and a TaskWorker thread calls
 * execute. execute moves the state to Running, runs perform inside a transaction on a fresh
 * Application for the task's user, and then records Success or Error with the response message.
 * Once a record exists and its link is kept in taskLink, each state change is also written to it,
 * so a restart can rebuild the task through the no-arg constructor followed by load.
 */
package com.cyteto.v20.background.async;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.components.impl.ApplicationFactory;
import com.cyteto.v20.application.components.impl.StandardApplicationFactory;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.DateTime;

public abstract class Task {
    // persistent

    // worker name
    private String worker;

    // execution state
    private State state;

    // when state = created
    private DateTime created;

    // when state = running
    private DateTime started;

    // when state = success or error
    private DateTime finished;

    // optional context, some document
    private DocumentLink context;

    private User user;

    private DocumentLink taskLink;

    /**
     * Runs inside a transaction on an Application created for the task's user. The validity of the
     * returned Response decides whether the task ends as Success or Error.
     */
    public abstract Response perform( Application application );


    /**
     * TaskManager.initTasks calls this constructor by reflection and then fills the instance with
     * load from its stored record.
     */
    public Task() {
        // default constructor, used for reflection
    }


    /**
     * The context document is stored only as a cleaned link. When persist is true, the record is
     * written at once, and later running and finish calls update that same record.
     */
    public Task( Document context, String worker, boolean persist ) {
        Application application = context.getApplication();
        DocumentLink link = context.createDocumentLink();
        user = application.getUser();
        this.worker = worker;
        state = State.New;
        created = new DateTime();
        if ( context != null ) {
            this.context = link.clean();
        }
        if ( persist ) {
            persist( application );
        }
    }


    public Task( Application application, String worker, boolean persist ) {
        user = application.getUser();
        this.worker = worker;
        state = State.New;
        created = new DateTime();
        if ( persist ) {
            persist( application );
        }
    }


    /**
     * This constructor never persists, so taskLink stays null and state changes are kept only in
     * memory.
     */
    public Task( User user, String worker ) {
        this.user = user;
        this.worker = worker;
        state = State.New;
        created = new DateTime();
    }


    /**
     * running is called first, so the state is Running even if the call fails. call catches its
     * own exceptions and returns an invalid Response, so finish normally still runs and marks the
     * task as Error.
     */
    public void execute( Application application ) {
        running( application );
        try {
            Response response = call();
            finish( application, response );
        } catch ( Exception e ) {
        }
    }


    /**
     * Creates a new Application per execution for the stored user, separate from the worker's
     * Application that is passed to execute. endTransaction runs in finally only when creation
     * succeeded.
     */
    private Response call() throws Exception {
        Application application = null;
        try {
            application = getApplicationFactory().create( user );
            application.startTransaction();
            return perform( application );
        } catch ( Exception ex ) {
            BsmLogger.log( ex );
        } finally {
            if ( application != null ) {
                application.endTransaction();
            }
        }
        // Reached only after an exception has been logged. Its invalid Response makes finish
        // record Error.
        return new Response( false, "could not execute task" );
    }


    /**
     * Shared by all Task instances and created lazily on the first execution.
     * setApplicationFactory replaces it for every later execution.
     */
    private static ApplicationFactory applicationFactory;


    private ApplicationFactory getApplicationFactory() {
        if ( applicationFactory == null ) {
            applicationFactory = new StandardApplicationFactory();
        }
        return applicationFactory;
    }


    public static void setApplicationFactory( ApplicationFactory applicationFactory ) {
        Task.applicationFactory = applicationFactory;
    }


    /**
     * Get workerId
     * 
     * @return
     */
    public String getWorker() {
        return worker;
    }


    /**
     * Set workerId
     * 
     * @param worker
     */
    public void setWorker( String worker ) {
        this.worker = worker;
    }


    /**
     * Get taskstate
     * 
     * @return
     */
    public State getState() {
        return state;
    }


    /**
     * Get context
     * 
     * @return
     */
    public DocumentLink getContext() {
        return context;
    }


    public DateTime getCreated() {
        return created;
    }


    public DateTime getStarted() {
        return started;
    }


    public DateTime getFinished() {
        return finished;
    }


    /**
     * taskLink is set only after the save succeeds. If any step throws, the error is logged,
     * taskLink stays null, and later state changes are not written anywhere.
     */
    private void persist( Application application ) {
        try {
            Document taskDoc = application.create( "EventLog", "Task" );
            taskDoc.setValue( "Name", new Value( getClass().getSimpleName() ) );
            taskDoc.setValue( "Task", new Value( getClass().getName() ) );
            taskDoc.setValue( "Worker", new Value( worker ) );
            taskDoc.setValue( "Client", new Value( user.getClientId() ) );
            taskDoc.setValue( "User", new Value( user.createDocumentLink() ) );
            taskDoc.setValue( "Context", new Value( context ) );
            taskDoc.setValue( "State", new Value( state ) );
            taskDoc.setValue( "Date", new Value( created ) );
            taskDoc.saveQuietly( false );
            taskLink = taskDoc.createDocumentLink().clean();
        } catch ( Exception ex ) {
            application.log( ex );
        }
    }


    /**
     * Reads back the fields that persist and the state updates wrote. The user id comes from key 0
     * of the stored User link, parsed as an integer. An exception stops reading at that point, so
     * later fields keep their old values; for example, a bad user key leaves created, the dates,
     * worker and state unset.
     */
    public void load( Application application, Document taskDoc ) {
        try {
            taskLink = taskDoc.createDocumentLink().clean();
            context = taskDoc.documentLinkValue( "Context" );

            String clientId = taskDoc.stringValue( "Client" );
            Integer userId = Integer.parseInt( taskDoc.documentLinkValue( "User" ).getKey( 0 ) );
            user = application.getAccessManager().getUserById( clientId, userId );

            created = taskDoc.dateTimeValue( "Date" );
            started = taskDoc.dateTimeValue( "DateStart" );
            finished = taskDoc.dateTimeValue( "DateFinish" );

            worker = taskDoc.stringValue( "Worker" );
            String s = taskDoc.stringValue( "State" );

            // The stored text must match a constant name exactly, such as "Running". Any other
            // text throws, and the error is logged.
            state = State.valueOf( s );
        } catch ( Exception ex ) {
            application.log( ex );
        }
    }


    /**
     * The in-memory state always changes. The record is updated only when one was persisted or
     * loaded.
     */
    private void running( Application application ) {
        state = State.Running;
        started = new DateTime();
        if ( taskLink != null ) {
            try {
                Document taskDoc = application.load( taskLink );
                taskDoc.setValue( "State", new Value( state ) );
                taskDoc.setValue( "DateStart", new Value( started ) );
                taskDoc.saveQuietly( false );
            } catch ( Exception ex ) {
                application.log( ex );
            }
        }
    }


    private void finish( Application application, Response response ) {
        // There are only two outcomes: a valid response gives Success, and anything else gives
        // Error.
        state = response.isValid() ? State.Success : State.Error;
        finished = new DateTime();
        if ( taskLink != null ) {
            try {
                Document taskDoc = application.load( taskLink );
                taskDoc.setValue( "State", new Value( state ) );
                taskDoc.setValue( "DateFinish", new Value( finished ) );
                if ( response.getMessage() != null ) {
                    String message = response.getMessage();
                    // Trims the message to the declared length of the Message field. For example,
                    // with a size of 255, a 300-character message keeps its first 255 characters.
                    // A null size means no limit is applied.
                    Integer size = taskDoc.getField( "Message" ).getSize();
                    if ( size != null ) {
                        if ( message.length() > size.intValue() ) {
                            message = message.substring( 0, size );
                        }
                    }
                    taskDoc.setValue( "Message", new Value( message ) );
                }
                taskDoc.saveQuietly( false );
            } catch ( Exception ex ) {
                application.log( ex );
            }
        }
    }


    /**
     * Builds an unsaved EventLog "Task" document from the in-memory state, including the start and
     * finish dates and, when a record exists, its key 0 as Id. Nothing is saved here.
     */
    public Document toDocument( Application application ) {
        Document document = application.create( "EventLog", "Task" );
        if ( taskLink != null ) {
            document.setValue( "Id", new Value( taskLink.getKey( 0 ) ) );
        }
        document.setValue( "Name", new Value( getClass().getSimpleName() ) );
        document.setValue( "Task", new Value( getClass().getName() ) );
        document.setValue( "Worker", new Value( worker ) );
        document.setValue( "Client", new Value( user.getClientId() ) );
        document.setValue( "User", new Value( user.createDocumentLink() ) );
        document.setValue( "Context", new Value( context ) );
        document.setValue( "State", new Value( state ) );
        document.setValue( "Date", new Value( created ) );
        document.setValue( "DateStart", new Value( started ) );
        document.setValue( "DateFinish", new Value( finished ) );
        return document;
    }


    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
