package com.cyteto.v20.background;

import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.background.task.BsmUserTask;
import com.cyteto.v20.background.task.PresentResultAction;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Type;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.DateTime;

import java.util.concurrent.Future;

/**
 * A user task in the background {@link Queue}, with the session that started it and the times
 * it was scheduled, started and finished.
 */
public class QueueEntry {

    public final BsmUserTask task;

    final String sessionId;

    final DateTime scheduled = new DateTime();

    volatile DateTime started;

    volatile DateTime finished;

    volatile Future<PresentResultAction> future;

    private volatile PresentResultAction presentResultAction;


    QueueEntry( String sessionId, BsmUserTask task ) {
        this.sessionId = sessionId;
        this.task = task;
    }


    /**
     * @return the result of the finished task, or null while it has not finished
     */
    public PresentResultAction getPresentResultAction() {
        return presentResultAction;
    }


    void setPresentResultAction( PresentResultAction presentResultAction ) {
        this.presentResultAction = presentResultAction;
    }


    /**
     * @return a row for the list of tasks: index, status, task description and its times
     */
    public Document createDocument( WebBasedApplication application, int index, String status ) {
        Document row = new Document( application );
        row.addValue( "Index", new Value( index ) );
        row.addValue( "Status", new Value( status ) );
        row.addValue( "Task", new Value( task.describe().toString( application ) ) );
        row.addValue( "Scheduled", new Value( scheduled ) );
        row.addValue( "Started", started == null ? new Value( Type.DATETIME ) : new Value( started ) );
        row.addValue( "Finished", finished == null ? new Value( Type.DATETIME ) : new Value( finished ) );
        return row;
    }

}
