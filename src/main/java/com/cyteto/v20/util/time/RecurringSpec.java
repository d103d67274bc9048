/*
 * Holds the parameters of a recurring schedule as a value object that is built fluently: the
 * period kind, a step count, a time of day, weekday flags, a yearly day and month, a day offset
 * and the first day of the week. The only constructor is private. Instances come from create and
 * its period-specific shortcuts, or from loadFromDocument. Each modifier, such as periods, time,
 * weekdays or offset, returns a new instance with all other fields copied and leaves the receiver
 * unchanged. checkValidity is a separate call that rejects a step count below 1 and a weekly spec
 * with no weekday set.
 */
package com.cyteto.v20.util.time;

import com.cyteto.v20.common.Month;
import com.cyteto.v20.document.Document;

public class RecurringSpec {

  /**
   * Every field is assigned by the private constructor, so these initial values are always
   * overwritten; the defaults that take effect are the arguments passed in create.
   */
  private RecurringPeriod period = RecurringPeriod.DAILY;
  /**
   * This is the step between occurrences, in units of period. checkValidity rejects values below
   * 1, and loadFromDocument reads it from the StepPeriods key.
   */
  private int numberOfPeriods = 1;
  private int minuteOfHour = 0; // For RecurringPeriods HOURLY and below
  private int hourOfDay = 0;    // For RecurringPeriods DAILY and below
  /**
   * There is one flag per weekday, and checkValidity requires at least one of them to be true when
   * the period is WEEKLY. create starts with Monday to Friday set.
   */
  private boolean monday = true;
  private boolean tuesday = true;
  private boolean wednesday = true;
  private boolean thursday = true;
  private boolean friday = true;
  private boolean saturday = false;
  private boolean sunday = false;
  private int dayOfMonth = 1;   // For RecurringPeriod YEARLY
  /**
   * This field has no initializer, but create supplies January, and loadFromDocument falls back to
   * January when the Month value is null.
   */
  private Month monthOfYear;    // For RecurringPeriod YEARLY
  private int daysOffset = 0;
  /**
   * It is set together with daysOffset by offset, and loadFromDocument reads it from the
   * OnlyWorkingDays key.
   */
  private boolean offsetIsInWorkingDays = false;
  /**
   * It is set by firstDayOfWeek, and it defaults to MONDAY both in create and when the document
   * value is null.
   */
  private Weekday firstDayOfWeek = Weekday.MONDAY;

  public RecurringPeriod getPeriod() {
    return period;
  }

  public int getNumberOfPeriods() {
    return numberOfPeriods;
  }

  /**
   * Returns the minute of the hour when the RecurringPeriod is HOURLY or below.
   * Ignored otherwise.
   *
   * @return  Minute [0..59]
   */
  public int getMinuteOfHour() {
    return minuteOfHour;
  }

  /**
   * Returns the hour of the day, when the RecurringPeriod is DAILY or below.
   * Ignored otherwise.
   *
   * @return  Hour [0..23]
   */
  public int getHourOfDay() {
    return hourOfDay;
  }

  public boolean isMonday() {
    return monday;
  }

  public boolean isTuesday() {
    return tuesday;
  }

  public boolean isWednesday() {
    return wednesday;
  }

  public boolean isThursday() {
    return thursday;
  }

  public boolean isFriday() {
    return friday;
  }

  public boolean isSaturday() {
    return saturday;
  }

  public boolean isSunday() {
    return sunday;
  }

  /**
   * Only the clause whose constant equals weekday can be true, so the result is that day's flag.
   * For example, on a spec from create, SATURDAY gives false and MONDAY gives true. A null
   * argument matches no clause and yields false.
   */
  public boolean isWeekday( Weekday weekday ) {
    return
      ( weekday == Weekday.MONDAY && monday
      )
      || (
        weekday == Weekday.TUESDAY && tuesday
      )
      || (
        weekday == Weekday.WEDNESDAY && wednesday
      )
      || (
        weekday == Weekday.THURSDAY && thursday
      )
      || (
        weekday == Weekday.FRIDAY && friday
      )
      || (
        weekday == Weekday.SATURDAY && saturday
      )
      || (
        weekday == Weekday.SUNDAY && sunday
      );
  }

  /**
   * Returns day of month when RecurringPeriod is YEARLY.
   *
   * @return  [1..29 || 30 || 31 ]
   */
  public int getDayOfMonth() {
    return dayOfMonth;
  }

  /**
   * Returns month when RecurringPeriod is YEARLY.
   *
   * @return  Month
   */
  public Month getMonthOfYear() {
    return monthOfYear;
  }

  /**
   * An offset of days. An absolute offset is a number of days added or
   * subtracted to a date.
   * A relative offset additionally takes into account whether or not
   * the resulting date is in a working day and proceeds forward or backward
   * accordingly, taking into account whether certain weekdays (like
   * Sunday, Saturday) are included as working days.
   *
   * @return  Offset in days
   */
  public int getDaysOffset() {
    return daysOffset;
  }

  /**
   * True: daysOffset = #workingDays, false: daysOffset = #absoluteDays
   *
   * @return  Workdays offset
   */
  public boolean isOffsetIsInWorkingDays() {
    return offsetIsInWorkingDays;
  }

  public Weekday getFirstDayOfWeek() {
    return firstDayOfWeek;
  }

  /**
   * Allows to check the validity of the RecurringSpec bean and throws
   * an exception if something is not congruent.
   *
   * @throws RecurringDatesException
   */
  public void checkValidity() throws RecurringDatesException {
    // The step-count rule runs before the weekday rule, so a spec that breaks both reports the
    // step count.
    if(
      getNumberOfPeriods() < 1
    ) {
      throw new RecurringDatesException( "numberOfPeriods must be > 0" );
    }
    // This rule applies only to WEEKLY; for other periods all seven flags may be false. Example:
    // createWeekly().noWeekdays() reaches the throw below, while createDaily().noWeekdays()
    // passes.
    if(
      getPeriod() == RecurringPeriod.WEEKLY
      && !isMonday() && !isTuesday() && !isWednesday() && !isThursday() && !isFriday() && !isSaturday() && !isSunday()
    ) {
      throw new RecurringDatesException( "At least one weekday (mon-sun) must be set for period WEEKLY." );
    }
  }

  /**
   * Every factory and modifier goes through this constructor. It takes minuteOfHour before
   * hourOfDay, which is the reverse of the argument order of time(hour, minute).
   */
  private RecurringSpec(
    RecurringPeriod period,
    int numberOfPeriods,
    int minuteOfHour,
    int hourOfDay,
    int dayOfMonth,
    Month monthOfYear,
    int daysOffset,
    boolean offsetIsInWorkingDays,
    boolean monday,
    boolean tuesday,
    boolean wednesday,
    boolean thursday,
    boolean friday,
    boolean saturday,
    boolean sunday,
    Weekday firstDayOfWeek
  ) {
    this.period = period;
    this.numberOfPeriods = numberOfPeriods;
    this.minuteOfHour = minuteOfHour;
    this.hourOfDay = hourOfDay;
    this.dayOfMonth = dayOfMonth;
    this.monthOfYear = monthOfYear;
    this.daysOffset = daysOffset;
    this.offsetIsInWorkingDays = offsetIsInWorkingDays;
    this.monday = monday;
    this.tuesday = tuesday;
    this.wednesday = wednesday;
    this.thursday = thursday;
    this.friday = friday;
    this.saturday = saturday;
    this.sunday = sunday;
    this.firstDayOfWeek = firstDayOfWeek;
  }

  /**
   * This is the baseline for every factory: one period step, 00:00, day 1 of January, a zero
   * offset in calendar days, Monday to Friday selected, and weeks starting on Monday.
   */
  public static RecurringSpec create( RecurringPeriod period ) {
    return new RecurringSpec(
      period,
      1,
      0,
      0,
      1,
      Month.January,
      0,
      false,
      true,
      true,
      true,
      true,
      true,
      false,
      false,
      Weekday.MONDAY
    );
  }

  /**
   * Like every modifier below, it builds a fresh instance that copies all current fields and
   * replaces only the named ones. The result must therefore be reassigned or chained; discarding
   * it leaves the spec as it was.
   */
  public RecurringSpec firstDayOfWeek( Weekday firstDayOfWeek ) {
    return new RecurringSpec(
      period,
      numberOfPeriods,
      minuteOfHour,
      hourOfDay,
      dayOfMonth,
      monthOfYear,
      daysOffset,
      offsetIsInWorkingDays,
      monday,
      tuesday,
      wednesday,
      thursday,
      friday,
      saturday,
      sunday,
      firstDayOfWeek
    );
  }

  /**
   * The create shortcuts differ only in the period they pass; every other field gets the create
   * defaults.
   */
  public static RecurringSpec createHourly() {
    return create( RecurringPeriod.HOURLY );
  }

  public static RecurringSpec createDaily() {
    return create( RecurringPeriod.DAILY );
  }

  public static RecurringSpec createWeekly() {
    return create( RecurringPeriod.WEEKLY );
  }

  public static RecurringSpec createDayOfMonth() {
    return create( RecurringPeriod.DAY_OF_MONTH );
  }

  public static RecurringSpec createBeginOfMonth() {
    return create( RecurringPeriod.BEGIN_OF_MONTH );
  }

  public static RecurringSpec createEndOfMonth() {
    return create( RecurringPeriod.END_OF_MONTH );
  }

  public static RecurringSpec createYearly() {
    return create( RecurringPeriod.YEARLY );
  }

  /**
   * Any int is accepted here; a value below 1 is rejected only later, by checkValidity.
   */
  public RecurringSpec periods( int periods ) {
    return new RecurringSpec(
      period,
      periods,
      minuteOfHour,
      hourOfDay,
      dayOfMonth,
      monthOfYear,
      daysOffset,
      offsetIsInWorkingDays,
      monday,
      tuesday,
      wednesday,
      thursday,
      friday,
      saturday,
      sunday,
      firstDayOfWeek
    );
  }

  /**
   * All seven flags are replaced at once, unlike the single-day methods that follow, which can
   * only switch a day on.
   */
  public RecurringSpec weekdays(
    boolean monday,
    boolean tuesday,
    boolean wednesday,
    boolean thursday,
    boolean friday,
    boolean saturday,
    boolean sunday
  ) {
    return new RecurringSpec(
      period,
      numberOfPeriods,
      minuteOfHour,
      hourOfDay,
      dayOfMonth,
      monthOfYear,
      daysOffset,
      offsetIsInWorkingDays,
      monday,
      tuesday,
      wednesday,
      thursday,
      friday,
      saturday,
      sunday,
      firstDayOfWeek
    );
  }

  /**
   * Only Monday is set to true and the other flags are kept, so on a spec from create, where
   * Monday to Friday are already set, nothing changes. To select particular days, start from
   * noWeekdays(): for example, noWeekdays().monday().thursday() leaves just those two set.
   */
  public RecurringSpec monday() {
    return new RecurringSpec(
      period,
      numberOfPeriods,
      minuteOfHour,
      hourOfDay,
      dayOfMonth,
      monthOfYear,
      daysOffset,
      offsetIsInWorkingDays,
      true,
      tuesday,
      wednesday,
      thursday,
      friday,
      saturday,
      sunday,
      firstDayOfWeek
    );
  }

  public RecurringSpec tuesday() {
    return new RecurringSpec(
      period,
      numberOfPeriods,
      minuteOfHour,
      hourOfDay,
      dayOfMonth,
      monthOfYear,
      daysOffset,
      offsetIsInWorkingDays,
      monday,
      true,
      wednesday,
      thursday,
      friday,
      saturday,
      sunday,
      firstDayOfWeek
    );
  }

  public RecurringSpec wednesday() {
    return new RecurringSpec(
      period,
      numberOfPeriods,
      minuteOfHour,
      hourOfDay,
      dayOfMonth,
      monthOfYear,
      daysOffset,
      offsetIsInWorkingDays,
      monday,
      tuesday,
      true,
      thursday,
      friday,
      saturday,
      sunday,
      firstDayOfWeek
    );
  }

  public RecurringSpec thursday() {
    return new RecurringSpec(
      period,
      numberOfPeriods,
      minuteOfHour,
      hourOfDay,
      dayOfMonth,
      monthOfYear,
      daysOffset,
      offsetIsInWorkingDays,
      monday,
      tuesday,
      wednesday,
      true,
      friday,
      saturday,
      sunday,
      firstDayOfWeek
    );
  }

  public RecurringSpec friday() {
    return new RecurringSpec(
      period,
      numberOfPeriods,
      minuteOfHour,
      hourOfDay,
      dayOfMonth,
      monthOfYear,
      daysOffset,
      offsetIsInWorkingDays,
      monday,
      tuesday,
      wednesday,
      thursday,
      true,
      saturday,
      sunday,
      firstDayOfWeek
    );
  }

  /**
   * On a spec from create this yields Monday to Saturday, not Saturday alone.
   */
  public RecurringSpec saturday() {
    return new RecurringSpec(
      period,
      numberOfPeriods,
      minuteOfHour,
      hourOfDay,
      dayOfMonth,
      monthOfYear,
      daysOffset,
      offsetIsInWorkingDays,
      monday,
      tuesday,
      wednesday,
      thursday,
      friday,
      true,
      sunday,
      firstDayOfWeek
    );
  }

  public RecurringSpec sunday() {
    return new RecurringSpec(
      period,
      numberOfPeriods,
      minuteOfHour,
      hourOfDay,
      dayOfMonth,
      monthOfYear,
      daysOffset,
      offsetIsInWorkingDays,
      monday,
      tuesday,
      wednesday,
      thursday,
      friday,
      saturday,
      true,
      firstDayOfWeek
    );
  }

  /**
   * The result has no day selected, which checkValidity rejects for WEEKLY until at least one day
   * is switched back on.
   */
  public RecurringSpec noWeekdays() {
    return weekdays(
      false,
      false,
      false,
      false,
      false,
      false,
      false
    );
  }

  /**
   * These are the same flags that create sets.
   */
  public RecurringSpec onlyWorkdays() {
    return weekdays(
      true,
      true,
      true,
      true,
      true,
      false,
      false
    );
  }

  public RecurringSpec onlyWeekend() {
    return weekdays(
      false,
      false,
      false,
      false,
      false,
      true,
      true
    );
  }

  public RecurringSpec minute( int minute ) {
    return new RecurringSpec(
      period,
      numberOfPeriods,
      minute,
      hourOfDay,
      dayOfMonth,
      monthOfYear,
      daysOffset,
      offsetIsInWorkingDays,
      monday,
      tuesday,
      wednesday,
      thursday,
      friday,
      saturday,
      sunday,
      firstDayOfWeek
    );
  }

  public RecurringSpec hour( int hour ) {
    return new RecurringSpec(
      period,
      numberOfPeriods,
      minuteOfHour,
      hour,
      dayOfMonth,
      monthOfYear,
      daysOffset,
      offsetIsInWorkingDays,
      monday,
      tuesday,
      wednesday,
      thursday,
      friday,
      saturday,
      sunday,
      firstDayOfWeek
    );
  }

  /**
   * The arguments come as hour then minute and are passed to the constructor in its
   * minute-then-hour order; for example, time(14, 30) gives hourOfDay 14 and minuteOfHour 30.
   */
  public RecurringSpec time( int hour, int minute ) {
    return new RecurringSpec(
      period,
      numberOfPeriods,
      minute,
      hour,
      dayOfMonth,
      monthOfYear,
      daysOffset,
      offsetIsInWorkingDays,
      monday,
      tuesday,
      wednesday,
      thursday,
      friday,
      saturday,
      sunday,
      firstDayOfWeek
    );
  }

  public RecurringSpec dayOfMonth( int dayOfMonth ) {
    return new RecurringSpec(
      period,
      numberOfPeriods,
      minuteOfHour,
      hourOfDay,
      dayOfMonth,
      monthOfYear,
      daysOffset,
      offsetIsInWorkingDays,
      monday,
      tuesday,
      wednesday,
      thursday,
      friday,
      saturday,
      sunday,
      firstDayOfWeek
    );
  }

  /**
   * Day and month are set together, unlike dayOfMonth, which keeps the current month.
   */
  public RecurringSpec date( int day, Month month ) {
    return new RecurringSpec(
      period,
      numberOfPeriods,
      minuteOfHour,
      hourOfDay,
      day,
      month,
      daysOffset,
      offsetIsInWorkingDays,
      monday,
      tuesday,
      wednesday,
      thursday,
      friday,
      saturday,
      sunday,
      firstDayOfWeek
    );
  }

  /**
   * The count and its unit are replaced in one step, so a caller changing only the count must pass
   * isOffsetIsInWorkingDays() back in.
   */
  public RecurringSpec offset( int days, boolean offsetIsInWorkingDays ) {
    return new RecurringSpec(
      period,
      numberOfPeriods,
      minuteOfHour,
      hourOfDay,
      dayOfMonth,
      monthOfYear,
      days,
      offsetIsInWorkingDays,
      monday,
      tuesday,
      wednesday,
      thursday,
      friday,
      saturday,
      sunday,
      firstDayOfWeek
    );
  }

  /**
   * Every field comes straight from the document, bypassing the create defaults, and nothing is
   * validated here. Period and FirstDayOfWeek must hold an exact enum constant name, since valueOf
   * throws IllegalArgumentException otherwise. Month holds a month number converted by
   * Month.forMonthNumber. A null Month falls back to January and a null FirstDayOfWeek to MONDAY.
   */
  public static RecurringSpec loadFromDocument( Document document ) {
    return new RecurringSpec(
      RecurringPeriod.valueOf( document.stringValue( "Period" ) ),
      document.intValue( "StepPeriods" ),
      document.intValue( "Minute" ),
      document.intValue( "Hour" ),
      document.intValue( "Day" ),
      document.isNull( "Month" ) ? Month.January : Month.forMonthNumber( document.intValue( "Month" ) ),
      document.intValue( "DaysOffset" ),
      document.booleanValue( "OnlyWorkingDays" ),
      document.booleanValue( "Monday" ),
      document.booleanValue( "Tuesday" ),
      document.booleanValue( "Wednesday" ),
      document.booleanValue( "Thursday" ),
      document.booleanValue( "Friday" ),
      document.booleanValue( "Saturday" ),
      document.booleanValue( "Sunday" ),
      document.isNull( "FirstDayOfWeek" )
        ? Weekday.MONDAY
        : Weekday.valueOf( document.stringValue( "FirstDayOfWeek" ) )
    );
  }

}
