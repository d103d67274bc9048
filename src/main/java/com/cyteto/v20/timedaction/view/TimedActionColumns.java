/*
 * Maps each worker's "Id" value to a column name made of "Worker" plus the worker's list index;
 * TimedActionView uses these names as report column ids, and workers without a column fall back to
 * "DefaultWorker".
 */
package com.cyteto.v20.timedaction.view;

import com.cyteto.v20.document.Document;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TimedActionColumns {

    private Map<String, String> workerToColumn = new HashMap<>();


    public TimedActionColumns( List<Document> workers ) {
        for ( int i = 0; i < workers.size(); i++ ) {
            String workerId = workers.get( i ).stringValue( "Id" );
            // If two workers share an Id, the later index wins for that Id.
            workerToColumn.put( workerId, "Worker" + i );
        }
    }


    public List<String> getColumns() {
        return new ArrayList<>( workerToColumn.values() );
    }


    public String getColumn( String worker ) {
        String column = workerToColumn.get( worker );
        if ( column == null || column.isEmpty() ) column = "DefaultWorker";
        return column;
    }

}
