package com.cyteto.v20.util.time;

/**
 * Defines the base for a recurring event.<br>
 * HOURLY is relative to the base date<br>
 * DAILY is the same time every day relative to base date<br>
 * WEEKLY is relative to firstDayOfWeek and on the given weekdays<br>
 * DAY_OF_MONTH is exact day<br>
 * BEGIN_OF_MONTH is the first day of the month<br>
 * END_OF_MONTH is the last day of the month<br>
 * YEARLY is in relation to the base date<br>
 * See {@link RecurringSpec} for details
 * @see RecurringSpec
 */
public enum RecurringPeriod {

    HOURLY,
    DAILY,
    WEEKLY,
    DAY_OF_MONTH,
    /**
     * Offsets on BEGIN_OF_MONTH count forward from the first day; on END_OF_MONTH, backward from
     * the last.
     */
    BEGIN_OF_MONTH,
    END_OF_MONTH,
    YEARLY

}
