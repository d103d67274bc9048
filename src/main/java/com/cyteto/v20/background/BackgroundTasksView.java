/*
 * Shows background work from two sources: the Queue singleton (waiting, running and this session's
 * finished entries) and the TaskManager singleton (task documents grouped by state). The
 * constructor declares the document fields, the column layouts and the buttons. Each button's
 * action names a handler method below; the handler changes Queue or TaskManager and then calls
 * update. update rebuilds every list and the other-users label from the current singleton state.
 * taskEntries keeps the finished entries from the last update, and showTask relies on it to map a
 * clicked row back to its entry.
 */
package com.cyteto.v20.background;

import com.cyteto.bsm.api.document.FieldProperty;
import com.cyteto.v20.BSM;
import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationValues;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.background.async.State;
import com.cyteto.v20.background.async.Task;
import com.cyteto.v20.background.async.TaskManager;
import com.cyteto.v20.background.task.BsmUserTask;
import com.cyteto.v20.background.task.PresentResultAction;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.format.SimpleColorFormat;
import com.cyteto.v20.document.format.ValueBasedFormat;
import com.cyteto.v20.document.format.ValueBasedFormats;
import com.cyteto.v20.document.template.CollectionField;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.ListStyle;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.cgi.list.ColumnType;
import com.cyteto.v20.gui.cgi.list.CurrentlyOpenedEntry;
import com.cyteto.v20.gui.cgi.list.EditorType;
import com.cyteto.v20.gui.cgi.list.ListColumn;
import com.cyteto.v20.gui.cgi.list.config.SimpleColumnConfig;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.views.NewDocumentLink;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.util.ActionListenerHelper;
import com.cyteto.v20.util.SortOrder;
import com.cyteto.v20.util.range.Range;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;

/**
 * getInstance looks this view up as an application component, and BackgroundTasksAction reaches it
 * that way.
 */
public class BackgroundTasksView extends View implements ApplicationComponent, BackgroundCaptions {

    public static final Gui5Ref REF = new Gui5Ref( "BackgroundTasks" );

    public static final String ICON = "fff_cup";

    public final static LocalizeableObject CAPTION = Loc.name( 2, "BackgroundTask" );

    /**
     * Row colours for the Status column, picked by stateColors in the constructor.
     */
    private static Color WAITING_COLOR  = new Value( "0xFFE78E" ).colorValue();
    private static Color RUNNING_COLOR  = new Value( "0xE2E2E4" ).colorValue();
    private static Color FINISHED_COLOR = new Value( "0xACDEAA" ).colorValue();

    /**
     * Taken from the document in the constructor and cleared and refilled by each update.
     */
    private ValueList waiting;
    private ValueList running;
    private ValueList finished;

    /**
     * Finished queue entries in queue order from the last update; a row's Index value minus one
     * selects its entry here.
     */
    private List<QueueEntry> taskEntries = new ArrayList<QueueEntry>();

    private ActionListenerHelper actions = new ActionListenerHelper( this );
    /**
     * Starts with an empty caption; each update sets it to the count of finished tasks from other
     * sessions.
     */
    private LabelComponent otherUserTaskCountLabel;

    public BackgroundTasksView( WebBasedApplication application ) {

        super( application, REF );

        setActionListener( actions );
        setIcon( ICON );
        setCaption( CAPTION );

        getDocument().addValue( "Waiting", (byte) 7 );
        getDocument().addValue( "Running", (byte) 7 );
        getDocument().addValue( "Finished", (byte) 7 );

        // Only Waiting and Running open their rows via Ajax; Finished routes opening to showTask
        // instead.
        getDocument().setProperty(
            "Waiting", "UseAjaxToOpen", true );
        getDocument().setProperty(
            "Running", "UseAjaxToOpen", true );

        getDocument().setProperty(
            "Waiting", FieldProperty.ForceReadOnlyList, true );
        getDocument().setProperty(
            "Running", FieldProperty.ForceReadOnlyList, true );
        getDocument().setProperty(
            "Finished", FieldProperty.ForceReadOnlyList, true );

        waiting  = getDocument().collectionValue( "Waiting" );
        running  = getDocument().collectionValue( "Running" );
        finished = getDocument().collectionValue( "Finished" );

        CollectionField waitingField = 
            new CollectionField( getDocument(), "Waiting" );
        waitingField.setListStyle( ListStyle.List );
        waitingField.setEnabled( false );
        waitingField.hideAllTools();
        setComponentSpacing( 5 );

        CollectionField runningField = 
            new CollectionField( getDocument(), "Running" );
        runningField.setListStyle( ListStyle.List );
        runningField.setEnabled( false );
        runningField.hideAllTools();
        setComponentSpacing( 5 );

        CollectionField finishedField = 
            new CollectionField( getDocument(), "Finished" );
        finishedField.setListStyle( ListStyle.List );
        finishedField.setEnabled( false );
        finishedField.hideAllTools();
        // Opening a finished row fires showTask; each actionEvent string in this constructor
        // matches a public handler method of the same name.
        finishedField.setOpenAction( "actionEvent:showTask" );
        setComponentSpacing( 5 );

        SimpleColumnConfig waitingColumnConfig  = new SimpleColumnConfig( application );
        SimpleColumnConfig runningColumnConfig = new SimpleColumnConfig( application );
        SimpleColumnConfig finishedColumnConfig = new SimpleColumnConfig( application );

        // Colours a Status cell by its text. "Waiting" and "Running" each get their own colour,
        // and any other text, such as "Finished", gets the finished colour.
        ValueBasedFormats stateColors = new ValueBasedFormats() {

            private static final long serialVersionUID = 1L;

            @Override
            public SortedMap<Range<Double>, ValueBasedFormat> createRanges(
                ApplicationValues values) {
                return null;
            }

            @Override
            public ValueBasedFormat evaluate( Value value,
                                              ApplicationValues values ) {
                if ( J.equal( "Waiting", value.stringValue() ) ) {
                    return new SimpleColorFormat( WAITING_COLOR );
                } else if ( J.equal( "Running", value.stringValue() ) ) {
                    return new SimpleColorFormat( RUNNING_COLOR );
                } else {
                    return new SimpleColorFormat( FINISHED_COLOR );
                }
            }

            @Override
            public ValueBasedFormat evaluate( Value value,
                                              ApplicationValues values, Document context ) {
                // The context document is ignored; the colour depends on the value alone.
                return evaluate( value, values );
            }

            @Override
            public String format() {
                return null;
            }

            @Override
            public Iterator<ValueBasedFormat> iterator() {
                return null;
            }

        };

        ListColumn stateColumn = new ListColumn( "Status", Loc.name( "Staus" ), SortOrder.UNSORTED, null, stateColors, ColumnType.VALUE, null, false, EditorType.None, null );
        stateColumn.setWidth( 150 );
        // The same column objects are added to all three configs, so a change to one column
        // affects every list.
        waitingColumnConfig.add( stateColumn );
        runningColumnConfig.add( stateColumn );
        finishedColumnConfig.add( stateColumn );

        ListColumn taskColumn = new ListColumn( "Task", Loc.name( "Task" ), SortOrder.UNSORTED, null, null, ColumnType.VALUE, null, false, EditorType.None, null );
        taskColumn.setWidth( 400 );
        waitingColumnConfig.add( taskColumn );
        runningColumnConfig.add( taskColumn );
        finishedColumnConfig.add( taskColumn );

        ListColumn timeColumn = createTimeColumn( "Scheduled" );
        waitingColumnConfig.add( timeColumn );
        runningColumnConfig.add( timeColumn );
        finishedColumnConfig.add( timeColumn );

        timeColumn = createTimeColumn( "Started" );
        waitingColumnConfig.add( timeColumn );
        runningColumnConfig.add( timeColumn );
        finishedColumnConfig.add( timeColumn );

        timeColumn = createTimeColumn( "Finished" );
        waitingColumnConfig.add( timeColumn );
        runningColumnConfig.add( timeColumn );
        finishedColumnConfig.add( timeColumn );

        Geometry geometry = new Geometry();

        // This reload button and the one at the bottom both call reloadTasks, which only
        // refreshes.
        addButton( geometry,
            Loc.system( "Reload" ).toString( application ), null, null,
            "actionEvent:reloadTasks" );
        geometry = geometry.newLine();

        addLabel( geometry, Loc.name( 2, "WaitingTask" ) );
        geometry = geometry.newLine();
        FieldComponent field = addField( geometry, "Waiting" );
        field.setColumnConfig( waitingColumnConfig );
        geometry = geometry.newLine();

        addLabel( geometry, Loc.name( 2, "RunningTask" ) );
        geometry = geometry.newLine();
        field = addField( geometry, "Running" );
        field.setColumnConfig( runningColumnConfig );
        geometry = geometry.newLine();

        addLabel( geometry, Loc.name( 2, "FinishedTask" ) );
        geometry = geometry.newLine();
        field = addField( geometry, "Finished" );
        field.setColumnConfig( finishedColumnConfig );
        geometry = geometry.newLine();

        addButton( geometry,
            Phrase.discard( Loc.name( "Task" ) ).toString( application ), null, null,
            "actionEvent:stopCurrentTask" );
        geometry = geometry.newLine();

        addButton( geometry,
            Phrase.discard( Phrase.all ( Loc.name( 2, "Task" )) ).toString( application ), null, null,
            "actionEvent:stopAllTasks" );
        geometry = geometry.newLine();

        addButton( geometry,
            Phrase.discard( Phrase.all ( Loc.name( 2, "Result" )) ).toString( application ), null, null,
            "actionEvent:discardAllResults" );
        geometry = geometry.newLine();

        otherUserTaskCountLabel = addLabel( geometry, "" );
        geometry = geometry.newLine();
        addButton( geometry,
            Phrase.discard( Phrase.all ( Loc.name( 2, "Result" )) ).append( ": " , Phrase.all( Loc.name( 2, "User" ) ) ).toString( application ), null, null,
            "actionEvent:discardAllUsersResults" );
        geometry = geometry.newLine();

        addLabel( geometry, "========================================" );
        geometry = geometry.newLine();

        addButton( geometry,
            Loc.system( "Reload" ).toString( application ), null, null,
            "actionEvent:reloadTasks" );
        geometry = geometry.newLine();

        Document document = getDocument();

        // The TaskDocs fields list TaskManager task documents of type EventLog.Task, apart from
        // the Queue-based lists above; update replaces their values on each refresh.
        document.addValue( "TaskDocsWaiting", (byte) 7 );
        document.setProperty( "TaskDocsWaiting", FieldProperty.ForceReadOnlyList, true );
        document.setProperty( "TaskDocsWaiting", FieldProperty.AllowedDocumentType, "EventLog.Task" );
        document.setProperty( "TaskDocsWaiting", FieldProperty.ColumnConfig, "Date DESC, Name, State, Context, User" );
        document.setProperty( "TaskDocsWaiting", FieldProperty.Enabled, false );

        document.addValue( "TaskDocsRunning", (byte) 7 );
        document.setProperty( "TaskDocsRunning", FieldProperty.ForceReadOnlyList, true );
        document.setProperty( "TaskDocsRunning", FieldProperty.AllowedDocumentType, "EventLog.Task" );
        document.setProperty( "TaskDocsRunning", FieldProperty.ColumnConfig, "Date DESC, Name, State, Context, User" );
        document.setProperty( "TaskDocsRunning", FieldProperty.Enabled, false );

        document.addValue( "TaskDocsFinished", (byte) 7 );
        document.setProperty( "TaskDocsFinished", FieldProperty.ForceReadOnlyList, true );
        document.setProperty( "TaskDocsFinished", FieldProperty.AllowedDocumentType, "EventLog.Task" );
        document.setProperty( "TaskDocsFinished", FieldProperty.ColumnConfig, "Date DESC, Name, State, Context, User" );
        document.setProperty( "TaskDocsFinished", FieldProperty.Enabled, false );

        addLabel( geometry, "WaitingTaskDocuments" );
        geometry = geometry.next();

        addButton( geometry,
            Phrase.discard( Loc.name( 2, "Task" ) ).toString( application ), null, null,
            "actionEvent:discardWaitingTaskDocuments" );
        geometry = geometry.newLine();

        addField( geometry, "TaskDocsWaiting" );
        geometry = geometry.newLine();

        addLabel( geometry, "RunningTaskDocuments" );
        geometry = geometry.next();

        addButton( geometry,
            Phrase.discard( Loc.name( 2, "Task" ) ).toString( application ), null, null,
            "actionEvent:discardRunningTaskDocuments" );
        geometry = geometry.newLine();

        addField( geometry, "TaskDocsRunning" );
        geometry = geometry.newLine();

        addLabel( geometry, "FinishedTaskDocuments" );
        geometry = geometry.next();

        addButton( geometry,
            Phrase.discard( Loc.name( 2, "Task" ) ).toString( application ), null, null,
            "actionEvent:discardFinishedTaskDocuments" );
        geometry = geometry.newLine();

        addField( geometry, "TaskDocsFinished" );

    }

    private ListColumn createTimeColumn( String name ) {
        // In gui5 mode time cells use the date-time editor; otherwise no editor is attached.
        ListColumn result = new ListColumn( name, Loc.name( name ), SortOrder.UNSORTED, null, null, ColumnType.VALUE, null, false, application.gui5() ? EditorType.DateTime : EditorType.None, null );
        return result;
    }

    public void showTask( ActionEvent actionEvent, View view ) {

        WebBasedApplication application = (WebBasedApplication)this.application;

        Value value = CurrentlyOpenedEntry.getValue( application );
        // If the opened entry does not resolve to a document, nothing is shown or refreshed.
        Document row = value.documentLinkValue().checkDocument();

        if ( row != null ) {

            // update numbers rows from 1, so a row with Index 3 selects taskEntries element 2.
            // This holds only while taskEntries still matches the rows shown from the last update.
            int index = row.intValue( "Index" ) - 1;
            QueueEntry entry    = taskEntries.get( index );
            PresentResultAction presentResultAction = entry.getPresentResultAction();
            presentResultAction.link( application );
            presentResultAction.perform( application );

            // The result leaves this session's finished queue only when the action asks for it;
            // the lists are rebuilt either way.
            if ( presentResultAction.getRemoveResult() ) {
                Queue.getInstance().removeFinishedTask(
                    application.getSessionId(), entry.task );
            }

            update();
            redisplay();

        }

    }

    public void discardAllResults( ActionEvent actionEvent, View view ) {

        WebBasedApplication application = (WebBasedApplication)this.application;

        // Only entries from this session's last update are removed; other sessions' finished
        // results stay.
        for ( QueueEntry entry : taskEntries ) {
            Queue.getInstance().removeFinishedTask(
                application.getSessionId(), entry.task );
        }

        update();
        redisplay();

    }

    public void discardAllUsersResults( ActionEvent actionEvent, View view ) {

        // Non-administrators get a refusal message and nothing is removed.
        if ( !application.getUser().getAdministrativeAccess() ) {
            application.bubble( Phrase.notAllowed( Phrase.discard( Phrase.all( Loc.name( 2, "Result" ) ) ).append( ": " , Phrase.all( Loc.name( 2, "User" ) ) ) ) );
            return;
        }

        // Takes no session id, unlike discardAllResults, which removes only this session's
        // entries.
        Queue.getInstance().removeAllFinishedTask();

        update();
        redisplay();

    }

    public void reloadTasks( ActionEvent actionEvent, View view ) {

        update();
        redisplay();

    }

    public void stopCurrentTask( ActionEvent actionEvent, View view ) {

        // Stops through the Queue singleton, then rebuilds the lists so the change shows at once.
        Queue.getInstance().stopCurrentTask();
        update();
        redisplay();

    }

    public void stopAllTasks( ActionEvent actionEvent, View view ) {

        Queue.getInstance().stopAllTasks();
        update();
        redisplay();

    }

    public void discardWaitingTaskDocuments( ActionEvent event, View view ) {

        ValueList taskDocuments =
            view.getDocument().collectionValue( "TaskDocsWaiting" );
        // The listed task documents are shredded first, then the TaskManager tasks in state New
        // are removed before the lists are rebuilt.
        deleteTaskDocuments( view.getApplication(), taskDocuments );
        TaskManager.getInstance().removeTasks( State.New );
        update();
        redisplay();

    }

    public void discardRunningTaskDocuments( ActionEvent event, View view ) {

        ValueList taskDocuments =
            view.getDocument().collectionValue( "TaskDocsRunning" );
        deleteTaskDocuments( view.getApplication(), taskDocuments );
        TaskManager.getInstance().removeTasks( State.Running );
        update();
        redisplay();

    }

    public void discardFinishedTaskDocuments( ActionEvent event, View view ) {

        ValueList taskDocuments =
            view.getDocument().collectionValue( "TaskDocsFinished" );
        deleteTaskDocuments( view.getApplication(), taskDocuments );
        // Both Success and Error tasks are removed because update shows them together in
        // TaskDocsFinished.
        TaskManager.getInstance().removeTasks( State.Success );
        TaskManager.getInstance().removeTasks( State.Error );
        update();
        redisplay();

    }

    /**
     * Loads and shreds each linked document; a failure on one document is swallowed so the
     * remaining ones are still attempted.
     */
    private void deleteTaskDocuments(
        Application application, ValueList taskDocuments ) {

        for ( Value taskDocument: taskDocuments ) {

            try {
                Document doc = application.load( taskDocument.documentLinkValue() );
                BSM.shredder( doc );
            }
            catch ( Exception ignored ) {
            }

        }

    }

    /**
     * @return True if any new task has been included in the display.
     */
    public boolean update() {

        // The three queue lists are emptied and rebuilt from Queue, and Index numbering restarts
        // at 1 for each list.
        waiting.clear();
        running.clear();
        finished.clear();

        WebBasedApplication application = (WebBasedApplication)this.application;

        int index = 1;
        for ( QueueEntry entry : Queue.getInstance().getWaitingTasks() ) {
            Document row = entry.createDocument( application, index, "Waiting" );
            // In gui5 mode the row is wrapped in a NewDocumentLink carrying the field name, index
            // and this view's ref; otherwise the row document itself is added.
            if ( application.gui5() ) {
                waiting.add( new NewDocumentLink( "Waiting", index, getRef(), row ) );
            } else {
                waiting.add( row );
            }
            ++index;
        }

        index = 1;
        for ( QueueEntry entry : Queue.getInstance().getRunningTasks() ) {
            Document row = entry.createDocument( application, index, "Running" );
            if ( application.gui5() ) {
                running.add( new NewDocumentLink( "Running", index, getRef(), row ) );
            } else {
                running.add( row );
            }
            ++index;
        }

        boolean foundNewTasks = false;

        // Snapshot of the previous entries, used below to detect finished tasks that were not
        // shown before.
        List<QueueEntry> existingTasks = new ArrayList<QueueEntry>( taskEntries );
        taskEntries.clear();

        index = 1;
        Queue queue = Queue.getInstance();
        for ( QueueEntry entry : queue.getFinishedTasks( application.getSessionId() ) ) {
            BsmUserTask task = entry.task;
            Document row = entry.createDocument( application, index, "Finished" );
            if ( application.gui5() ) {
                // Inserting at position 0 shows finished rows in reverse queue order, while Index
                // and taskEntries keep queue order. With three entries, the top row has Index 3
                // and maps to taskEntries element 2.
                finished.add( 0, new Value( new NewDocumentLink( "Finished", index, getRef(), row ) ) );
            } else {
                finished.add( 0, new Value( row ) );
            }
            ++index;
            taskEntries.add( entry );
            boolean found = false;
            for ( QueueEntry existingTask: existingTasks ) {
                // Matching is by task object identity. For example, if the previous entries held
                // tasks A and B and the queue now gives A, B and C, then C is not found and update
                // returns true.
                if ( task == existingTask.task ) {
                    found = true;
                    break;
                }
            }
            if ( !found ) foundNewTasks = true;
        }

        // finished holds only this session's rows, so with 10 finished tasks in total and 3 here
        // the label shows 7.
        int otherUserTaskCount = queue.getTotalFinishedTasks() - finished.size();

        String caption = Loc.name( 2, "Result" ).append( ": " , Phrase.all( Loc.name( 2, "User" ) ) ).append( "" + otherUserTaskCount ).toString( application );

        otherUserTaskCountLabel.setCaption( caption );

        TaskManager taskManager = TaskManager.getInstance();

        Document document = getDocument();

        // These locals shadow the fields, which are already filled above. They collect TaskManager
        // documents for the three TaskDocs fields and are set as new values.
        ValueList waiting = new ValueList();
        ValueList running = new ValueList();
        ValueList finished = new ValueList();

        for ( Task task : taskManager.getTasks( State.New ) ) {
            waiting.add( task.toDocument( application ) );
        }

        for ( Task task : taskManager.getTasks( State.Running ) ) {
            running.add( task.toDocument( application ) );
        }

        // Success tasks come first, then Error tasks, together forming the finished task-document
        // list.
        List<Task> tasks = taskManager.getTasks( State.Success );
        tasks.addAll( taskManager.getTasks( State.Error ) );

        for ( Task task : tasks ) {
            finished.add( task.toDocument( application ) );
        }

        document.setValue( "TaskDocsWaiting", waiting );
        document.setValue( "TaskDocsRunning", running );
        document.setValue( "TaskDocsFinished", finished );

        redisplay();

        // The first update after construction returns true whenever this session has any finished
        // task, since the snapshot starts empty.
        return foundNewTasks;

    }

    /**
     * Returns the view attached to the application as a component, so callers reuse it instead of
     * building a new view.
     */
    public static BackgroundTasksView getInstance( Application application ) {
        return application.getComponentOfType(BackgroundTasksView.class);
    }

}
