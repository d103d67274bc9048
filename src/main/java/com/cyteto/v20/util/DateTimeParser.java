/*
 * Turns day.month.year dates and hour:minute times, with ':' or '.' as time separators, into
 * LocalDateTime values. parse splits at the first space, reads each half with parseDate and
 * parseTime, and moves the date forward a day when the time reads hour 24; parseTime hands that
 * carry back in LocalTimeWithCarry. Malformed parts raise DateTimeParseException,
 * NumberFormatException, or DateTimeException from LocalDate.of and LocalTime.of.
 */
package com.cyteto.v20.util;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeParseException;

/**
 * Preliminary implementation of a date time string parser.
 * This could/should be removed in favour of {@link LocalDateTime#parse(CharSequence, java.time.format.DateTimeFormatter)}.
 */
public class DateTimeParser {
    
    /**
     * Day on which a bare time is placed when the input holds no date.
     */
    public static final LocalDate EPOCH = LocalDate.of(1970, 1, 1);
    
    
    public static LocalDateTime parse(String input) {
        // Null or blank input gives null rather than an exception.
        if(input==null) return null;
        input = input.trim();
        if(input.length()==0) return null;
        int sep = input.indexOf(' ');
        if(sep!=-1) {
            LocalDate date = parseDate(input.substring(0, sep));
            LocalTimeWithCarry time = parseTime(input.substring(sep+1));
            if(time.nextDay) date = date.plusDays(1);
            return date.atTime(time.time);
        } else try {
            return parseDate(input).atTime(LocalTime.MIDNIGHT);
        } catch(Exception ex) {
            // no date-only string
            return parseTime(input).time.atDate(EPOCH);
        }
    }
    
    
    private static LocalDate parseDate(String input) {
        int firstDot = input.indexOf('.');
        if(firstDot==-1) {
            throw new DateTimeParseException("Invalid date. No '.' found.", input, 0);
        }
        int secondDot = input.indexOf('.', firstDot+1);
        if(secondDot==-1) {
            throw new DateTimeParseException("Invalid date. No second '.' found.", input, firstDot);
        }
        return parseDate(input, firstDot, secondDot);
    }
    
    
    private static LocalDate parseDate(String input, int firstDot, int secondDot) {
        if(firstDot==0) {
            throw new DateTimeParseException("Invalid date. Day missing before first '.'", input, firstDot);
        }
        if(secondDot==firstDot+1) {
            throw new DateTimeParseException("Invalid date. Month missing after first '.'", input, firstDot);
        }
        
        int day = Integer.parseInt(input.substring(0, firstDot));
        int month = Integer.parseInt(input.substring(firstDot+1, secondDot));
        int year = Integer.parseInt(input.substring(secondDot+1));
        // Years below 100 get a century: 0 to 69 become 2000 to 2069, and 70 to 99 become 1970 to
        // 1999; larger years stay as written.
        if(year<100) {
            if(year<70) year += 2000;
            else year += 1900;
        }
        
        
        return LocalDate.of(year, month, day);
    }
    
    
    static class LocalTimeWithCarry {
        LocalTime time;
        boolean nextDay = false;
        public LocalTimeWithCarry(LocalTime time, boolean nextDay) {
            this.time = time;
            this.nextDay = nextDay;
        }
    }
    
    
    private static LocalTimeWithCarry parseTime(String input) {
        int hourSeparator = findFirstTimeSeparaor(input, 0);
        return parseTime(input, hourSeparator);
    }
    
    
    /**
     * Returns the earlier of the next ':' or '.' at or after startIndex, or -1 if neither occurs.
     */
    private static int findFirstTimeSeparaor(String input, int startIndex) {
        int sep1 = input.indexOf(':', startIndex);
        int sep2 = input.indexOf('.', startIndex);
        if(sep1== -1) return sep2;
        if(sep2==-1) return sep1;
        return sep1<sep2 ? sep1 : sep2;
    }
    
    
    private static LocalTimeWithCarry parseTime(String input, int hourSeparator) {
        if(hourSeparator==0) {
            throw new DateTimeParseException("Invalid time. No hour found before the first ':' or '.'", input, 0);
        }
        if(hourSeparator==-1) {
            // no separator at all -> very general
            int hour = 0; 
            int minute = 0;
            // Separator-free times: longer than two characters means the last two digits are
            // minutes, so "930" is 9:30; otherwise the whole text is the hour, and above 24 its
            // last digit becomes the minutes, so "93" is 9:03.
            if(input.length()>2) {
                String hourString = input.substring(0, input.length()-2);
                String minuteString = input.substring(input.length()-2);
                hour = Integer.parseInt(hourString);
                minute = Integer.parseInt(minuteString);
            } else {
                hour = Integer.parseInt(input);
                if(hour>24) {
                    int hour2 = hour/10;
                    minute = hour-hour2*10;
                    hour = hour2;
                }
            }
            // hour 24 is midnight of the next day
            return new LocalTimeWithCarry(LocalTime.of(hour==24 ? 0 : hour, minute), hour==24);
        }
        
        int hour = Integer.parseInt(input.substring(0, hourSeparator));
        int minute = 0;
        int second = 0;
        int millis = 0;
        // Minutes end at the next ':' or '.'; the seconds may be followed by ',' and a millisecond
        // count.
        int minuteSep = findFirstTimeSeparaor(input, hourSeparator+1);
        if(minuteSep==-1) {
            minute = Integer.parseInt(input.substring(hourSeparator+1));
        } else {
            minute = Integer.parseInt(input.substring(hourSeparator+1, minuteSep));
            int secondSep = input.indexOf(',', minuteSep+1);
            if(secondSep==-1) {
                second = Integer.parseInt(input.substring(minuteSep+1));
            } else {
                second = Integer.parseInt(input.substring(minuteSep+1, secondSep));
                // The digits after the comma are taken as a whole number of milliseconds, so ",5"
                // gives 5 ms and ",500" gives 500 ms.
                millis = Integer.parseInt(input.substring(secondSep+1));
            }
        }
        // Hour 24 becomes 00 with nextDay set, so "24:30" reads as 00:30 on the following day.
        return new LocalTimeWithCarry(LocalTime.of(hour==24 ? 0 : hour, minute, second, millis*1000000), hour==24);
    }

}
