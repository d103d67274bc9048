package com.cyteto.v20.flow.util;

import com.cyteto.v20.common.Month;
import com.cyteto.v20.common.Weekday;

/**
 * Fluent API to build a CRON expression.
 *
 */
public class EasyCron {

    /**
     * Defaults give "0 0 0 * * ?", firing at 00:00:00; the "?" in the week-day field leaves the
     * day to the day-of-month field.
     */
    private String month = "*";
    private String day = "*";
    private String weekDay = "?";
    private String hour = "0";
    private String minute = "0";
    private String second = "0";


    /**
     * Execute every month.
     * @return Fluent object
     */
    public EasyCron everyMonth() {
        month = "*";
        return this;
    }


    /**
     * Execute at the given month only.
     * @param spec Month
     * @return Fluent object
     */
    public EasyCron atMonth( Month spec ) {
        month = "" + (spec.ordinal() + 1);
        return this;
    }


    /**
     * Execute at the given months only.
     * @param specs Months
     * @return Fluent object
     */
    public EasyCron atMonths( Month... specs ) {

        // The assignment inside the concatenation puts "" before the first value and "," before
        // each later one. For example, March and June give "3,6". With no arguments
        // the field stays an empty string.
        String sep = "";
        month = "";
        for ( Month spec : specs ) {
            month = month + (sep = sep + (spec.ordinal() + 1));
            sep = ",";
        }
        return this;
    }


    /**
     * Execute every day.
     * @return Fluent object
     */
    public EasyCron everyDay() {
        day = "*";
        return this;
    }


    /**
     * Execute at given day only.
     * @param spec Day of month
     * @return Fluent object
     */
    public EasyCron atDay( int spec ) {
        // No range check is done; the int is written as given.
        day = "" + spec;
        return this;
    }


    /**
     * Execute at given days only.
     * @param specs Days of month
     * @return Fluent object
     */
    public EasyCron atDays( int... specs ) {

        String sep = "";
        day = "";
        for ( int spec : specs ) {
            // Same joining as atMonths, e.g. atDays(1, 15) gives "1,15".
            day = day + (sep = sep + spec);
            sep = ",";
        }
        return this;
    }


    /**
     * Ignore week day.
     * @return Fluent object
     */
    public EasyCron everyWeekDay() {
        weekDay = "?";
        return this;
    }


    /**
     * Execute at given week day.
     * @param spec Week day
     * @return Fluent object
     */
    public EasyCron atWeekDay( Weekday spec ) {
        // The upper-cased short name is used as the week-day token; Quartz then wants "?" as the day.
        weekDay = spec.getShortName().toUpperCase();
        day = "?";
        return this;
    }


    /**
     * Execute at given week days only.
     * @param specs Week days
     * @return Fluent object
     */
    public EasyCron atWeekDays( Weekday... specs ) {

        String sep = "";
        weekDay = "";
        day = "?";
        for ( Weekday spec : specs ) {
            // Same joining as atMonths, using upper-cased short names.
            weekDay = weekDay + (sep = sep + spec.getShortName().toUpperCase());
            sep = ",";
        }
        return this;
    }


    /**
     * Execute every hour.
     * @return Fluent object
     */
    public EasyCron everyHour() {
        hour = "*";
        return this;
    }


    /**
     * Execute at given hour.
     * @param spec Hour (0-23)
     * @return Fluent object
     */
    public EasyCron atHour( int spec ) {
        // Written unchecked; the documented 0-23 range is not enforced.
        hour = "" + spec;
        return this;
    }


    /**
     * Execute at given hours.
     * @param specs Hours (0-23)
     * @return Fluent object
     */
    public EasyCron atHours( int... specs ) {

        String sep = "";
        hour = "";
        for ( int spec : specs ) {
            hour = hour + (sep = sep + spec);
            sep = ",";
        }

        return this;
    }


    /**
     * Execute every minute.
     * @return Fluent object
     */
    public EasyCron everyMinute() {
        minute = "*";
        return this;
    }


    /**
     * Execute at given minute.
     * @param spec Minute (0-59)
     * @return Fluent object
     */
    public EasyCron atMinute( int spec ) {
        minute = "" + spec;
        return this;
    }


    /**
     * Execute at given minutes.
     * @param specs Minutes (0-59)
     * @return Fluent object
     */
    public EasyCron atMinutes( int... specs ) {

        String sep = "";
        minute = "";
        for ( int spec : specs ) {
            minute = minute + (sep = sep + spec);
            sep = ",";
        }

        return this;
    }


    /**
     * Execute every second.
     * @return Fluent object
     */
    public EasyCron everySecond() {
        second = "*";
        return this;
    }


    /**
     * Execute at given second.
     * @param secondSpec Second (0-59)
     * @return Fluent object
     */
    public EasyCron atSecond( int secondSpec ) {
        second = "" + secondSpec;
        return this;
    }


    /**
     * Execute at given seconds.
     * @param specs Seconds (0-59)
     * @return Fluent object
     */
    public EasyCron atSeconds( int... specs ) {

        String sep = "";
        second = "";
        for ( int spec : specs ) {
            second = second + (sep = sep + spec);
            sep = ",";
        }

        return this;
    }


    /**
     * Create CRON expression.
     * @return CRON expression
     */
    @Override
    public String toString() {
        // Field order is second, minute, hour, day of month, month, week day, separated by single
        // spaces.
        return second + " " + minute + " " + hour + " " + day + " " + month + " " + weekDay;
    }


    /**
     * Execute at given seconds repeatedly.
     * @param start Start second (0-59)
     * @param repeat Repeat after N seconds
     * @return Fluent object
     */
    public EasyCron atSecondRepeatEvery( int start, int repeat ) {
        // Produces start/step, e.g. atSecondRepeatEvery(0, 15) gives "0/15". Neither value is
        // checked.
        second = start + "/" + repeat;
        return this;
    }


    /**
     * Execute at given minutes repeatedly.
     * @param start Start minute (0-59)
     * @param repeat Repeat after N minutes
     * @return Fluent object
     */
    public EasyCron atMinuteRepeatEvery( int start, int repeat ) {
        minute = start + "/" + repeat;
        return this;
    }


    /**
     * Execute at given hours repeatedly.
     * @param start Start hour (0-23)
     * @param repeat Repeat after N hours
     * @return Fluent object
     */
    public EasyCron atHourRepeatEvery( int start, int repeat ) {
        hour = start + "/" + repeat;
        return this;
    }


    /**
     * Execute at given days repeatedly.
     * @param start Start day of month
     * @param repeat Repeat after N days
     * @return Fluent object
     */
    public EasyCron atDayRepeatEvery( int start, int repeat ) {
        day = start + "/" + repeat;
        return this;
    }


    /**
     * Execute at given months repeatedly.
     * @param start Start month
     * @param repeat Repeat after N months
     * @return Fluent object
     */
    public EasyCron atMonthRepeatEvery( Month start, int repeat ) {
        // The start month counts from 1, as in atMonth.
        month = (start.ordinal() + 1) + "/" + repeat;
        return this;
    }

}
