/*
 * Adds a schedule to a planned action: first and next occurrence, a discard-after count, and
 * setupNextOccurrence, which the manager calls to advance the schedule and which reports whether
 * it did.
 */
package com.cyteto.v20.timedaction;

import com.cyteto.v20.profiler.MilliTimeProvider;
import com.cyteto.v20.util.DateTime;

import java.util.Date;

/**
 * A planned action that is executed at scheduled occurrences.
 */
public interface TimedAction extends PlannedAction {

  public Date getNextOccurrence();

  public Date getFirstOccurrence();

  public int getDiscardAfter();

  
  public boolean setupNextOccurrence( 
    boolean setLastOccurrence, 
    boolean setNextOccurrence, 
    MilliTimeProvider timeProvider );
  
  public DateTime getNextOccurrence( DateTime currentTime );
  
}
