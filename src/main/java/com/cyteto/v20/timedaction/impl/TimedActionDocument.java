package com.cyteto.v20.timedaction.impl;

import com.cyteto.v20.access.Calendar;
import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.BsmProperties;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.ChangeState;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.profiler.MilliTimeProvider;
import com.cyteto.v20.timedaction.TimedAction;
import com.cyteto.v20.timedaction.TimedActionState;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.ThreadUtils;
import com.cyteto.v20.util.time.PureDate;

import java.time.LocalDateTime;
import java.util.Date;

public class TimedActionDocument extends AbstractPlannedActionDocument
  implements TimedAction {

  private Date nextOccurrence;
  private Date firstOccurrence;
  private int discardAfter;

  /**
   * Dates absent from the document leave the fields null.
   */
  protected TimedActionDocument ( Document document ) {
    super ( document );

    DateTime date = document.dateTimeValue ( "NextOccurrence" );

    if ( date != null ) {
      nextOccurrence = date.getTime();
    }

    date = document.dateTimeValue ( "FirstOccurrence" );
    if ( date != null ) {
      firstOccurrence = date.getTime();
    }

    discardAfter = document.intValue ( "DiscardAfter" );
  }



  @Override
  public Date getNextOccurrence() {
    return nextOccurrence;
  }



  @Override
  public Date getFirstOccurrence() {
    return firstOccurrence;
  }



  @Override
  public int getDiscardAfter() {
    return discardAfter;
  }



  /**
   * Returns true only when a next occurrence was computed, stored and lies strictly after the
   * current time; exceptions are logged and give false.
   */
  @Override
  public boolean setupNextOccurrence (
    boolean setLastOccurence,
    boolean setNextOccurence,
    MilliTimeProvider timeProvider
  ) {
    Application application = document.getApplication();

    try {

      Document document = this.loadDocument ( application );
      DirectoryService directoryService = application.getComponentOfType (
        DirectoryService.class );

      setupNextOccurrence (
        getName(),
        document,
        new DateTime ( timeProvider.time() ),
        setLastOccurence,
        setNextOccurence,
        directoryService.getCalendar ( getUser() )
      );


      // Returns false whenever setNextOccurence is false, even after a successful update.
      if ( ! setNextOccurence ) {
        return false;
      }

      // Reloads to check the value actually stored; only a stored occurrence strictly after now
      // counts as success.
      document = this.loadDocument ( application );
      DateTime nextOccurrence = document.dateTimeValue ( "NextOccurrence" );
      if ( nextOccurrence == null
        || nextOccurrence.getLocalDateTime() == null ) {
        application.log ( "could not store next occurrence in "
          + document.createDocumentLink() );
        return false;
      }

      LocalDateTime now = new DateTime ( timeProvider.time() )
        .getLocalDateTime();
      LocalDateTime next = nextOccurrence.getLocalDateTime();
      if ( !next.isAfter ( now ) ) {
        application.log ( "invalid next occurrence " + next + " in "
          + document.createDocumentLink() );
        return false;
      }

      return true;
    }
    catch ( Exception ex ) {
      application.log ( ex );
    }

    return false;
  }


  /**
   * Sets up the next occurrence, whose name might be different from the document's name
   * (as it may be a child document to a collection).
   * @param name The name. Used for logging only.
   * @param document The document to set the next occurrence. May be a central
   * configuration or a child, we expect similar fields in both cases.
   * @param now The current datetime. Will be converted to a date in some cases.
   * @param setLastOccurence Sets the reference for the following occurrence.
   * @param setNextOccurence Calculates and sets the next occurrence.
   * @param calendar The start of an occurrence can be shifted to days when the
   * company is open. If {@code calendar==null}, no corrections will apply.
   * @see {@link com.cyteto.v20.access.Calendar}
   */
  public static void setupNextOccurrence (
    String name,
    Document document,
    DateTime now,
    boolean setLastOccurence,
    boolean setNextOccurence,
    Calendar calendar
  ) {
    final Application application = document.getApplication();

    if ( setLastOccurence ) {
      document.setValue ( "LastOccurrence", new Value ( now ) );
    }

    if ( setNextOccurence ) {
      
      DateTime occurrence
        = document.dateTimeValue ( "NextOccurrence" );

      // Falls back to FirstOccurrence; if both are empty, NextOccurrence is left as it is.
      if ( occurrence == null
        || occurrence.isNull() ) {
        
        // this will happen, if NextOccurrence was not initialized
        // after the FirstOccurrence was entered
        occurrence = document.dateTimeValue (
          "FirstOccurrence" );
      }

      // Steps one period at a time until the occurrence lies strictly after now, so missed runs
      // are skipped rather than replayed.
      while ( occurrence != null
        && !occurrence.getTime().after ( now.getTime() ) ) {
        
        occurrence = getNextOccurrence ( name, document, occurrence, calendar );
      }
      
      if ( occurrence != null ) {
        
        document.setValue ( "NextOccurrence", occurrence );
        if ( application != null ) {
          application.logInfo ( "Next occurrence set to '" + occurrence
            + "' for action: " + name );
        }
      }
    }

    if ( document.getChangeState() == ChangeState.NeedUpdate ) {
      try {

        DocumentLink link = document.createDocumentLink();
        // isSaving is read before the save; if the document still needs an update afterwards, the
        // application's saving mark for this link is released.
        boolean isSaving = application.isSaving ( link );
        boolean saved = document.save ( true );
        boolean needUpdate = document.getChangeState()
          == ChangeState.NeedUpdate;
        if ( isSaving && needUpdate ) {
          application.doneSaving ( link );
        }

        boolean debug
          = setNextOccurence
          && BsmProperties.getBoolean (
            "bsm.timedaction.debugNextOccurrence" );

        if ( debug ) {
          application.log ( "timed action " + link + " is saving: "
            + isSaving );
          application.log ( "timed action " + link + " is saved: "
            + saved );
          application.log ( "timed action " + link + " need update: "
              + needUpdate );
          if ( isSaving && needUpdate ) {
            application.log ( "timed action " + link
              + " reset saving state in application" );
          }
        }
      }
      catch ( DatastoreException ex ) {
        application.log ( ex );
      }
      catch ( ApplicationException ex ) {
        application.log ( ex );
      }
    }
  }



  /**
   * Returns the next occurrence, that is the next date, the action would be started.
   * @param referenceDate A reference date, after which the next occurrence must be
   * in future (relative to this date).
   * @return A date after {@code referenceDate}.
   */
  @Override
  public DateTime getNextOccurrence ( DateTime referenceDate ) {


    Application application = document.getApplication();
    DirectoryService directoryService = application.getComponentOfType (
      DirectoryService.class );

    Calendar calendar = directoryService.getCalendar ( getUser() );

    return getNextOccurrence ( getName(), document, referenceDate, calendar );
  }


  /**
   * Returns the next occurrence, that is the next date, the action would be started.
   * Works on integral dates only.
   * @param name The name. Used for logging only.
   * @param document The document to set the next occurrence. May be a central
   * configuration or a child, we expect similar fields in both cases.
   * @param referenceDate A reference date, after which the next occurrence must be
   * in future (relative to this date).
   * @param calendar The start of an occurrence can be shifted to days when the
   * company is open. If {@code calendar==null}, no corrections will apply.
   * @return A date after {@code referenceDate}.
   */
  public static DateTime getNextOccurrence (
    String name,
    Document document,
    DateTime referenceDate,
    Calendar calendar
  ) {

    // addPeriod changes its argument in place, so the reference is held in lastOccurrence for the
    // comparison below.
    DateTime occurrence = new DateTime ( referenceDate );
    DateTime lastOccurrence = new DateTime ( occurrence );

    String period = document.stringValue ( "Period" );

    if ( ! period.equals ( "Weekdaily" ) ) {

      DateTime tmp;

      int repetition = document.intValue ( "Occurrence" );
      // A missing or non-positive Occurrence counts as one period, with a warning.
      if ( repetition < 1 ) {

        Application application = document.getApplication();
        if ( application != null ) {
          application.logWarn (
            "missing repetition for action: " + name );
        }
        repetition = 1;
      }

      addPeriod ( occurrence, period, repetition );
      occurrence = getStartOfPeriod ( occurrence, document, calendar );
      tmp = new DateTime ( lastOccurrence );

      // Aligning to a period start can move the date back, so whole periods are added to tmp from
      // the reference until the aligned start lies strictly after it.
      while ( lastOccurrence.compare ( occurrence ) >= 0 ) {

        addPeriod ( tmp, period, repetition );
        occurrence = getStartOfPeriod ( tmp, document, calendar );
      }

      return occurrence;
    }

    if ( period.equals ( "Weekdaily" ) ) {
      return getNextSelectedWeekday ( occurrence, document );
    }

    return null;
  }



  /**
   * Moves an occurrence to the start of its period (BeginYear, BeginMonth, BeginQuarter), then
   * shifts it by DaysTillAfterPeriod days, counting only working days when OnlyWorkingDays is set.
   * Example: BeginMonth, Apr 15, DaysTillAfterPeriod -2 gives May 1, then Apr 29, the second last
   * day of April.
   */
  private static DateTime getStartOfPeriod (
    DateTime occurence,
    Document document,
    Calendar calendar
  ) {

    boolean onlyWorkingDays = false;
    int days = 0, count = 0;
    Application application = document.getApplication();

    if ( document.hasValue ( "OnlyWorkingDays" )
      && !document.getValue ( "OnlyWorkingDays" ).isNull() ) {
      onlyWorkingDays = document.booleanValue ( "OnlyWorkingDays" );
    }


    if ( document.hasValue ( "DaysTillAfterPeriod" )
      && !document.getValue ( "DaysTillAfterPeriod" ).isNull()
      && document.intValue ( "DaysTillAfterPeriod" ) != 0 ) {

      days = document.intValue ( "DaysTillAfterPeriod" );
      if ( days < 0 ) {
        count = -1;
      }
      else {
        count = 1;
      }
    }

    String period = document.stringValue ( "Period" );

    DateTime ret = new DateTime ( occurence );

    if ( period.equals ( "BeginYear" ) ) {
      ret.set ( java.util.Calendar.DAY_OF_YEAR, 1 );
      // A negative day count is counted back from the start of the following period, so the result
      // falls at the end of the current one.
      if ( days < 0 ) {
        ret.add ( java.util.Calendar.YEAR, 1 );
      }
    }
    else if ( period.equals ( "BeginMonth" ) ) {
      ret.set ( java.util.Calendar.DAY_OF_MONTH, 1 );
      if ( days < 0 ) {
        ret.add ( java.util.Calendar.MONTH, 1 );
      }
    }
    else if ( period.equals ( "BeginQuarter" ) ) {
      int month;
      ret.set ( java.util.Calendar.DAY_OF_MONTH, 1 );

      if ( days < 0 ) {
        ret.add ( java.util.Calendar.MONTH, 1 );
      }

      // java.util.Calendar months are zero-based, so quarters start at 0, 3, 6 and 9; May (4)
      // moves forward to July (6).
      month = ret.get ( java.util.Calendar.MONTH );

      // start of quarter: month%3 == 0
      while ( !( month == 0 || month == 3 || month == 6 || month == 9 ) ) {
        month++;
        month %= 12;
      }

      ret.set ( java.util.Calendar.MONTH, month );
    }

    // holidays and only working days. For weekdaily and hourly, holiday starts must
    // not be avoided.
    final byte NO_HOLIDAY = 0;
    final byte FULL_HOLIDAY = 2;
    // Only a FULL_HOLIDAY result pushes the start forward a day at a time; any other value from
    // the calendar keeps the day. Without a calendar no shift applies.
    if ( days == 0
      && onlyWorkingDays
      && ! period.equals ( "Weekdaily" )
      && ! period.equals ( "Hourly" ) ) {

      if ( calendar != null ) {
        
        // add one day per iteration until we end up in a working day
        while ( calendar.isWorkingDay (
          application,
          new PureDate ( ret ) ) == FULL_HOLIDAY
        ) {
          ret.add ( java.util.Calendar.DAY_OF_MONTH, 1 );
        }   
      }
    }


    // Each step moves one day in the direction of count, but days only shrinks on a counted day,
    // so skipped days lengthen the walk. The aligned start day itself is never counted.
    while ( days != 0 ) {

      ret.add ( java.util.Calendar.DAY_OF_MONTH, count );

      byte holidayMode;
      if ( calendar != null ) {
        holidayMode = calendar.isWorkingDay (
          application,
          new PureDate ( ret ) );
      }
      else {
        holidayMode = NO_HOLIDAY;
      }
      
      boolean isWorkingDay = holidayMode == NO_HOLIDAY ? true : false;

      // without a calendar every day of the week counts
      int workingDaysWeek = calendar != null
        ? calendar.getWorkingDaysWeek().intValue() : 7;
      // DAY_OF_WEEK 1 is Sunday and 7 is Saturday: a week of fewer than seven working days drops
      // Sunday, fewer than six also drops Saturday.
      if ( workingDaysWeek < 7 && ret.get ( java.util.Calendar.DAY_OF_WEEK ) == 1 ) {
        isWorkingDay = false;
      }
      if ( workingDaysWeek < 6 && ret.get ( java.util.Calendar.DAY_OF_WEEK ) == 7 ) {
        isWorkingDay = false;
      }

      // Without OnlyWorkingDays every calendar day counts, whatever the holiday mode.
      if ( onlyWorkingDays && ! isWorkingDay ) {
        continue;
      }
      
      days -= count; // days will be 0 when there are enough days added/subtracted
    }

    return ret;
  }



  private static DateTime getNextSelectedWeekday (
    DateTime current,
    Document timedAction
  ) {
    return DateUtils.getNextSelectedWeekday (
      current,
      timedAction.booleanValue ( "Monday" ),
      timedAction.booleanValue ( "Tuesday" ),
      timedAction.booleanValue ( "Wednesday" ),
      timedAction.booleanValue ( "Thursday" ),
      timedAction.booleanValue ( "Friday" ),
      timedAction.booleanValue ( "Saturday" ),
      timedAction.booleanValue ( "Sunday" ) );
  }



  /**
   * Adds the given number of periods to the occurrence.
   * 
   * @param occurrence
   * @param period
   * @param repetition
   */
  public static void addPeriod ( DateTime occurrence, 
                                 String period, int repetition) {
    // Changes occurrence in place. Null arguments, a repetition below 1 or a period with no case
    // here, such as Weekdaily, leave it unchanged.
    if ( period != null && occurrence != null && repetition > 0 ) {
      if ( period.equals ( "Yearly" ) || period.equals ( "BeginYear" ) ) {
        occurrence.add ( java.util.Calendar.YEAR, repetition );
      }
      else if ( period.equals ( "Monthly" )
        || period.equals ( "BeginMonth" ) ) {
        occurrence.add ( java.util.Calendar.MONTH, repetition );
      }
      else if ( period.equals ( "Weekly" ) ) {
        occurrence.add ( java.util.Calendar.WEEK_OF_YEAR, repetition );
      }
      else if ( period.equals ( "Daily" ) ) {
        occurrence.add ( java.util.Calendar.DAY_OF_YEAR, repetition );
      }
      else if ( period.equals ( "Hourly" ) ) {
        occurrence.add ( java.util.Calendar.HOUR, repetition );
      }
      else if ( period.equals ( "Minutely" ) ) {
        occurrence.add ( java.util.Calendar.MINUTE, repetition );
      }
      else if ( period.equals ( "BeginQuarter" ) ) {
        // One quarter is three months, so repetition 2 adds six.
        occurrence.add ( java.util.Calendar.MONTH, 3 * repetition );
      }
    }
  }



  @Override
  public void log (
    TimedActionState state,
    String message,
    Exception exception ) {

    Application application = document.getApplication();

    try {

      Document document = loadDocument ( application );

      // Status is written only when the field exists and a state is given.
      if ( document.hasValue ( "Status" )
        && state != null ) {
        document.setValue ( "Status", new Value ( state.name() ) );
      }

      if ( document.hasValue ( "Message" ) ) {

        if ( message != null || exception != null ) {

          String text = 
              application.getLocalTime()
              .now()
              .toString() + "   ";
          if ( message != null ) {
            text += message + "\n";
          }

          if ( exception != null ) {
            text += ThreadUtils.getNiceTrace ( exception ) + "\n";
          }

          if ( document.stringValue ( "Message" ) != null ) {
            text += document.stringValue ( "Message" );
          }

          // Newest entries are prepended, so cutting to 4000 characters drops the oldest text.
          if ( text.length() > 4000 ) {
            text = text.substring ( 0, 4000 );
          }

          document.setValue ( "Message", text );
        }
      }

      if ( document.needSave() ) {
        document.saveQuietly ( false );
      }
    }
    catch ( Exception ex ) {
      application.log (
        ex, "Could not log timed action state in timed action document" );
    }
    finally {
      try {
        // The copy loaded above was saved on its own; reloading keeps this instance's document in
        // step with it, also after a failure.
        this.document.reload();
      }
      catch ( DatastoreException ex ) {
        application.log ( ex );
      }
    }

    // Separate try so a failure in the base logging neither hides the document update nor
    // propagates.
    try {
      super.log ( state, message, exception );
    }
    catch ( Exception e ) {
      application.log ( e, "Could not log timed action state" );
    }
  }



  @Override
  public void logDelay ( long start ) {

    try {

      Application application = document.getApplication();

      Document document = loadDocument ( application );

      if ( document.hasValue ( "Delay" ) ) {

        DateTime occurrence = (DateTime) document.dateTimeValue (
          "NextOccurrence" );

        if ( occurrence == null || occurrence.isNull() ) {
          occurrence = (DateTime) document.dateTimeValue (
            "FirstOccurrence" );
        }

        if ( occurrence != null && !occurrence.isNull() ) {

          long plan = occurrence.getTimeMillis();
          // Minutes late against the planned occurrence, rounded: a start 90000 ms after plan
          // gives 1.5, stored as 2. Early or on-time starts leave Delay unchanged.
          double minutes = ( start - plan ) / 1000.0 / 60.0;
          int roundedDelay = (int) Math.round ( minutes );

          if ( roundedDelay > 0 ) {
            document.setValue ( "Delay", roundedDelay );
            if ( document.needSave() ) {
              document.saveQuietly ( false );
            }
          }
        }
      }
    }
    catch ( Exception e ) {
      // ignore
    }
  }




  @Override
  public void logDuration ( long duration ) {
    
    // Durations under 30000 ms round to 0 minutes and are not written; 30000 ms gives 0.5, stored
    // as 1.
    double minutes = duration / 1000.0 / 60.0;
    int roundedDuration = (int) Math.round ( minutes );

    if ( roundedDuration > 0 ) {
      try {
        Application application = document.getApplication();

        Document document = loadDocument ( application );

        if ( document.hasValue ( "Duration" ) ) {
          document.setValue ( "Duration", roundedDuration );
          if ( document.needSave() ) {
            document.saveQuietly ( false );
          }
        }
      }
      catch ( Exception e ) {
        // ignore
      }
    }    
  }



  @Override
  public void discard ( MilliTimeProvider timeProvider ) {

    try {

      // Advances NextOccurrence without touching LastOccurrence; if that fails, the action is not
      // marked discarded and nothing is logged.
      if ( ! setupNextOccurrence ( false, true, timeProvider ) ) {
        return;
      }

      Application application = document.getApplication();
      Document document = loadDocument ( application );

      if ( document.hasValue ( "Discarded" ) ) {
        document.setValue ( "Discarded", new DateTime() );
        if ( document.needSave() ) {
          document.saveQuietly ( false );
        }
      }

      log ( TimedActionState.Timeout, "action could not be started in time", null );
    }
    catch ( Exception ex ) {
      log ( TimedActionState.Exception, "action could not be discarded", null );
    }
  }
}
