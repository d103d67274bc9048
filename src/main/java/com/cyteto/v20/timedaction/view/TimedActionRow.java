/*
 * Holds one report line: a date string, a time string and the cell text per worker column. merge
 * lets further actions at the same date and time fill other columns of the same line.
 */
package com.cyteto.v20.timedaction.view;

import com.cyteto.v20.util.DateTime;

import java.util.HashMap;
import java.util.Map;

public class TimedActionRow {

    private String date;
    private String time;
    
    private Map<String,String> values = new HashMap<>();



    public TimedActionRow( DateTime date, String column, String value ) {
        this.date = date.getDateString();
        this.time = date.getTimeString( false );
        values.put( column, value );
    }


    /**
     * Returns true only when both date and time strings match and the column is still empty; a
     * second action for "Worker0" in the same minute is refused, so the caller has to start
     * another row.
     */
    public boolean merge( DateTime date, String column, String value ) {
        boolean sameDate = this.date.equals( date.getDateString() );
        boolean sameTime = time.equals( date.getTimeString( false ) );
        boolean hasValue = values.containsKey( column );

        if ( sameDate && sameTime && !hasValue ) {
            this.values.put( column, value );
            return true;
        } else {
            return false;
        }
    }


    public String getDate() {
        return date;
    }


    public String getTime() {
        return time;
    }


    public Map<String, String> getValues() {
        return values;
    }

}
