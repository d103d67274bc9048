/*
 * Builds and shows a report of active timed actions laid out in one column per worker. The first
 * section holds past occurrences (last run and discard times), and the second holds upcoming
 * occurrences up to one month ahead. perform queries active workers and active timed actions,
 * derives the column mapping from the worker list and turns both schedules into TimedActionRows.
 * It then writes them into a SimpleReport whose worker columns come from the same list in the same
 * order, so "Worker" plus index matches on both sides.
 */
package com.cyteto.v20.timedaction.view;

import com.cyteto.v20.application.GeneralAction;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.base.DocumentList;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.selection.ReportResult;
import com.cyteto.v20.report.simple.SimpleReport;
import com.cyteto.v20.timedaction.PlannedAction;
import com.cyteto.v20.timedaction.impl.DocumentBasedPlannedAction;
import com.cyteto.v20.timedaction.impl.TimedActionDocument;
import com.cyteto.v20.util.DateTime;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class TimedActionView extends GeneralAction {



    @Override
    public void perform( Object source ) {

        // future occurrences are shown up to one month ahead
        DateTime start = new DateTime();
        start.setMidnight( false );

        // The end bound is one month after the midnight set here; future occurrences at or after
        // it are not listed.
        DateTime end = new DateTime();
        end.setMidnight( true );
        end.add( Calendar.MONTH, 1 );

        List<Document> workers = getActiveWorkers();
        List<TimedActionDocument> timedActions = getActiveTimedActions();
        TimedActionColumns columns = new TimedActionColumns( workers );

        TimedActionRows pastRows = getPastOccurrences( timedActions, columns );
        TimedActionRows futureRows = getFutureOccurrences( timedActions, columns, end );

        // Generate SimpleReport
        SimpleReport report = createReport( workers );

        addRows( report, pastRows );
        addRows( report, futureRows );

        // If building or showing the report throws, perform returns without showing anything.
        try {
            ReportResult result = report.createReport( application, OutputFormat.VIEW );
            this.application.show( result.getView() );
        } catch( Exception ex ) {
            return;
        }
    }


    /**
     * Only documents whose loaded planned action is a TimedActionDocument are kept; any other kind
     * of action loaded from an active "TimedAction" document is dropped.
     */
    private List<TimedActionDocument> getActiveTimedActions() {
        List<TimedActionDocument> actions = new ArrayList<>();
        Query query = Query.create( false, "TimedAction" );
        query.add( "Active", "=", new Value( true ) );
        for ( Document document : application.perform( query ) ) {
            PlannedAction action = DocumentBasedPlannedAction.loadFrom( document );
            if ( action instanceof TimedActionDocument ) {
                actions.add( (TimedActionDocument) action );
            }
        }
        return actions;
    }


    private List<Document> getActiveWorkers() {
        List<Document> workers = new ArrayList<>();
        Query query = Query.create( false, "Worker" );
        query.add( "Active", "=", new Value( true ) );
        DocumentList documents = application.perform( query ).toList();
        for ( Document worker : documents ) {
            workers.add( worker );
        }
        return workers;
    }


    /**
     * Groups actions by the given date field, truncated to the minute, in ascending time order.
     * Actions with no value in that field are left out, and actions due in the same minute share
     * one list.
     */
    private SortedMap<DateTime, List<TimedActionDocument>> sortTimedActions(
        List<TimedActionDocument> actions,
        String dateField
    ) {
        SortedMap<DateTime, List<TimedActionDocument>> sortedTimedActions = new TreeMap<>();

        for ( TimedActionDocument action : actions ) {
            DateTime occurrence = action.getDocument().dateTimeValue( dateField );
            if ( occurrence != null ) {
                occurrence.set( Calendar.SECOND, 0 );
                occurrence.set( Calendar.MILLISECOND, 0 );

                List<TimedActionDocument> list = sortedTimedActions.get( occurrence );
                if ( list == null ) {
                    list = new ArrayList<>();
                    sortedTimedActions.put( occurrence, list );
                }
                list.add( action );
            }
        }
        return sortedTimedActions;
    }


    private TimedActionRows getPastOccurrences(
        List<TimedActionDocument> actions,
        TimedActionColumns columns
    ) {
        // An action can therefore appear twice in the past section: once at its last occurrence
        // and once at its discard time.
        SortedMap<DateTime, List<TimedActionDocument>> past = sortTimedActions(actions,"LastOccurrence");
        SortedMap<DateTime, List<TimedActionDocument>> discarded = sortTimedActions(actions,"Discarded");

        TimedActionRows rows = new TimedActionRows(columns, true);

        for ( Map.Entry<DateTime,List<TimedActionDocument>> entry : past.entrySet() ) {
            // These rows are built as finished, and add returns false only for unfinished rows, so
            // these breaks never trigger and the row limit drops no past entry.
            if ( !rows.add( entry.getKey(), entry.getValue() ) ) break;
        }
        for ( Map.Entry<DateTime,List<TimedActionDocument>> entry : discarded.entrySet() ) {
            if ( !rows.add( entry.getKey(), entry.getValue() ) ) break;
        }

        return rows;
    }


    private TimedActionRows getFutureOccurrences(
        List<TimedActionDocument> actions,
        TimedActionColumns columns,
        DateTime end
    ) {
        // sort occurrences by time
        SortedMap<DateTime, List<TimedActionDocument>> added = new TreeMap<>();
        SortedMap<DateTime, List<TimedActionDocument>> sorted = sortTimedActions(actions, "NextOccurrence");

        for ( Map.Entry<DateTime,List<TimedActionDocument>> entry : sorted.entrySet() ) {

            // iterate all TimedActions that occur at this date
            for ( TimedActionDocument action : entry.getValue() ) {
                // Walks the action's schedule from its next occurrence, asking the action for each
                // following one until it returns null or reaches end.
                DateTime occurrence = new DateTime( entry.getKey() );
                while ( occurrence != null && occurrence.compare( end ) < 0 ) {

                    List<TimedActionDocument> list = added.get( occurrence );
                    if ( list == null ) {
                        list = new ArrayList<>();
                        added.put( occurrence, list );
                    }
                    list.add( action );
                    occurrence = action.getNextOccurrence( occurrence );
                }
            }
        }

        // now build future rows
        TimedActionRows rows = new TimedActionRows( columns, false );
        for ( Map.Entry<DateTime,List<TimedActionDocument>> entry : added.entrySet() ) {
            // Stops at the first time whose actions no longer fit under the row limit, so later
            // occurrences are dropped while the earliest ones stay.
            if ( !rows.add( entry.getKey(), entry.getValue() ) ) break;
        }

        return rows;
    }


    /**
     * Report columns are the date, the time of day with a localized caption, "DefaultWorker" for
     * actions whose worker has no column, then one column per worker captioned "Worker " plus its
     * description.
     */
    private SimpleReport createReport( List<Document> workers ) {
        SimpleReport report = new SimpleReport( "TimedActionView", this.application );
        String caption = Loc.name( "TimeOfDay" ).toString( this.application );
        report.addColumn( "Date", (byte) 0 );
        report.addColumn( "Time", (byte) 0, caption );
        report.addColumn( "DefaultWorker", (byte) 0 );
        for ( int i = 0; i < workers.size(); i++ ) {
            // always use column name instead of id
            String id = "Worker" + i;
            String description =  "Worker " + workers.get(i).stringValue("Description");
            report.addColumn( id, (byte) 0, description );
        }
        report.getReportDefinition().setShowTitle( false );
        return report;
    }


    /**
     * Writes the rows in time order. The date is written only when it changes, and the time only
     * when the date or time changes, so repeated values show as empty cells. Today's date is
     * colored red, and finished rows get a grey background.
     */
    private void addRows( SimpleReport report, TimedActionRows rows ) {

        String today = this.application.getLocalTime().today().getDateString();
        String lastDate = null;
        String lastTime = null;

        for ( TimedActionRow row : rows.getRows() ) {

            if ( lastDate == null || !lastDate.equals( row.getDate() ) ) {
                report.addValue("Date", row.getDate());
                lastDate = row.getDate();
                // Clearing the last time forces the time to be printed on the first row of each
                // new date, even when it equals the previous row's time.
                lastTime = null;
                if ( row.getDate().equals( today ) ) {
                    report.setForegroundColor("#FF0000", "Date");
                }
            }

            if ( lastTime == null || !lastTime.equals( row.getTime() ) ) {
                report.addValue("Time", row.getTime());
                lastTime = row.getTime();
            }

            // Each value goes to the column named by its key, which is either a "Worker" column or
            // "DefaultWorker".
            for ( Map.Entry<String,String> entry : row.getValues().entrySet() ) {
                report.addValue(entry.getKey(), entry.getValue());
            }

            if ( rows.isFinished() ) {
                report.setBackgroundColor("#D3D3D3");
            }

            report.finishRow();
        }
    }


}
