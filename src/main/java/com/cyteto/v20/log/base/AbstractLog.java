package com.cyteto.v20.log.base;

import com.cyteto.v20.application.LocalTime;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.log.Log;

import java.io.Serializable;

/**
 * Base of the logs: the clock that stamps messages logged without a time, and the log's name.
 */
public abstract class AbstractLog implements Log, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Stamps messages without a time; without one, the system clock is used.
     */
    protected transient LocalTime localTime;

    private LocalizeableObject name;


    /**
     * @param localTime the clock of the session, or null for the system clock
     * @param name the name of the log, or null for none
     */
    protected AbstractLog( LocalTime localTime, LocalizeableObject name ) {
        this.localTime = localTime;
        this.name = name;
    }


    public LocalizeableObject getName() {
        return name;
    }

}
