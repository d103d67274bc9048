package com.cyteto.v20.log.gui;

import com.cyteto.v20.log.LogMessage;
import com.cyteto.v20.log.MemoryLog;

/**
 * A view that shows the messages of a log below a view and takes further messages.
 */
public interface LogView {

    /**
     * How a log is shown: in a small view below the current one, or in a view of its own with a
     * column per detail.
     */
    enum Type {
        Simple,
        Extended
    }


    /**
     * Adds the messages of the log. A close button, once asked for, stays.
     */
    void append( MemoryLog log, boolean closeButton );


    void append( LogMessage message );


    /**
     * A transient log view is dropped with the next action.
     */
    void setTransient( boolean transientView );

}
