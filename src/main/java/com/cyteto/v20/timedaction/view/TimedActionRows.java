/*
 * Collects the rows of one section of the timed action view, holding either finished (past) or
 * upcoming occurrences. add turns each action at a given time into a cell text and either merges
 * it into an existing row or stores a new row under that time, so rows stay in time order in a
 * TreeMap. For upcoming sections the row count is capped by the system property
 * "bsm.timedActionView.maxRows", which defaults to 1000. Once the cap is hit, add returns false so
 * callers stop feeding it.
 */
package com.cyteto.v20.timedaction.view;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.timedaction.impl.TimedActionDocument;
import com.cyteto.v20.util.DateTime;

import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class TimedActionRows {

    private TimedActionColumns columns;
    private SortedMap<DateTime, TimedActionRow> rows = new TreeMap<>();
    private boolean finished;
    /**
     * Row limit read once per instance; zero or a negative value disables it, because the check
     * requires max > 0.
     */
    private int max;


    public TimedActionRows(TimedActionColumns columns, boolean finished ) {
        this.max = Value.toInt(System.getProperty("bsm.timedActionView.maxRows", "1000"));
        this.columns = columns;
        this.finished = finished;
    }


    public Collection<TimedActionRow> getRows() {
        return rows.values();
    }


    public boolean isFinished() {
        return finished;
    }


    public boolean add( DateTime date, List<TimedActionDocument> actions ) {

        for ( TimedActionDocument action : actions ) {

            Document document = action.getDocument();
            String worker = action.getWorker();
            String column = columns.getColumn( worker );
            String value = createValue( document, date );

            boolean add = rows.isEmpty();

            // Tries each existing row in time order; add ends up true only if no row accepted the
            // value.
            for ( TimedActionRow row : rows.values() ) {
                if ( row.merge( date, column, value ) ) {
                    add = false;
                    break;
                } else {
                    add = true;
                }
            }

            // stop adding if max is reached.
            // but justs for non-finished occurrences,so that
            // recent occurrences will be displayed and are never crowded out
            // by many older occurrences
            if ( !finished && max > 0 && rows.size() >= max ) return false;

            if ( add ) {
                rows.put( date, new TimedActionRow( date, column, value ) );
            }

        }

        return true;
    }


    /**
     * Cell text is the document's display name. For finished rows it is followed by " (discarded)"
     * or by duration and delay, e.g. duration 15 and delay 5 give "Name (duration 15min / delay
     * 5min)"; zero values are left out.
     */
    private String createValue( Document document, DateTime date ) {

        StringBuilder name = new StringBuilder();

        name.append( document.getDisplayName( false ) );

        if ( finished ) {
            DateTime last = document.dateTimeValue( "LastOccurrence" );
            if ( last != null ) {
                // Seconds and milliseconds are cleared so these times compare equal to the row
                // time, which sortTimedActions truncates to the minute in the same way.
                last.set( Calendar.SECOND, 0 );
                last.set( Calendar.MILLISECOND, 0 );
            }
            DateTime discarded = document.dateTimeValue( "Discarded" );
            if ( discarded != null ) {
                discarded.set( Calendar.SECOND, 0 );
                discarded.set( Calendar.MILLISECOND, 0 );
            }
            // The label applies only to the row built from the Discarded time, and only when the
            // action has no last occurrence or its last occurrence lies before the discard.
            boolean isDiscarded = discarded != null
                && date.equals( discarded )
                && ( last == null || last.compare(discarded) < 0 );
            if ( isDiscarded ) {
                name.append( " (discarded)" );
            } else {
                int duration = document.intValue( "Duration" );
                int delay = document.intValue( "Delay" );
                if ( duration > 0 || delay > 0 ) {
                    name.append(" (");
                    if (duration > 0) {
                        name.append("duration ").append(duration).append("min");
                    }
                    if (duration > 0 && delay > 0) {
                        name.append(" / ");
                    }
                    if (delay > 0) {
                        name.append("delay ").append(delay).append("min");
                    }
                    name.append(")");
                }
            }
        }


        return name.toString();
    }






}
