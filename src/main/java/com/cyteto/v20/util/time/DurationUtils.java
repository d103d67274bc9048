/*
 * Turns millisecond durations into text in three styles. formatLegacy picks one unit by size and
 * prints one rounded number. format builds a compact string of week, day, hour, minute, second and
 * millisecond parts down to a chosen ChronoUnit. formatTranslateTruncate writes translated unit
 * words down to a Calendar field. Each style splits the milliseconds with java.time.Duration into
 * per-unit remainders, and hoursToMinutes and minutesToHours convert fractional hours.
 */
package com.cyteto.v20.util.time;

import com.cyteto.v20.application.Server;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.util.NumberUtils;
import com.cyteto.v20.util.StringUtils;

import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;

public class DurationUtils {

    public static int hoursToMinutes( double hours ) {

        // 1.5 hours gives 90.0 before rounding to zero places.
        return (int) Value.round( hours * 60, 0 );

    }


    public static double minutesToHours( int minutes ) {

        return (double) minutes / (double) 60.0;

    }


    /**
     * Format a duration in milliseconds to human readable language
     * @param duration  The time in milliseconds
     * @return          A representation in human readable language
     * @deprecated  Use the translated method instead.
     * @see     #formatTranslate( Translator, long )
     */
    @Deprecated
    public static String formatLegacy( long duration ) {
        return formatLegacy( duration, 6 );
    }


    @Deprecated
    public static String formatLegacy( long duration, int precision ) {

        // The thresholds are ms below 1000, seconds below 60, minutes below 60 and hours below 72,
        // so up to three days stay in hours; e.g. 90000 ms is 90 s, which is shown as 1.5 min.
        if ( duration < 1000 ) {
            return duration + " ms";
        }

        float s = (float) duration / (float) 1000f;

        if ( s < 60 ) {
            return NumberUtils.formatNumber( Value.round( s, precision ) ) + " s";
        }

        s /= (float) 60f; // min

        if ( s < 60 ) {
            return NumberUtils.formatNumber( Value.round( s, precision ) ) + " min";
        }

        s /= 60.0f; // h

        if ( s < 72 ) {
            return NumberUtils.formatNumber( Value.round( s, precision ) ) + " h";
        }

        s /= 24.0f; // d

        return NumberUtils.formatNumber( Value.round( s, precision ) ) + " days";

    }


    /**
     * Format elapsed time until duration is greater than the desired granularity.
     * @param   duration        Milliseconds.
     * @param   granularity     E.g. ChronoUnit.SECONDS to omit fragments of a second.
     * @return                  String indicating days, hours, seconds, milliseconds, whatever you want.
     */
    @SuppressWarnings( "Duplicates" )
    public static String format( long duration, ChronoUnit granularity ) {
        return format( duration, granularity, 0 );
    }


    /**
     * Format elapsed time until duration is greater than the desired granularity.
     * @param   duration        Milliseconds.
     * @param   granularity     E.g. ChronoUnit.SECONDS to omit fragments of a second.
     * @param   minLength       Minimal number of characters (e.g. use this to generate log outputs that are always of the same length).
     * @return                  String indicating days, hours, seconds, milliseconds, whatever you want.
     */
    @SuppressWarnings( "Duplicates" )
    public static String format( long duration, ChronoUnit granularity, int minLength ) {

        if ( granularity == null ) granularity = ChronoUnit.MILLIS;
        // ChronoUnit constants are ordered from NANOS upward, so these two lines clamp the
        // granularity into the range MILLIS to WEEKS.
        if ( granularity.compareTo( ChronoUnit.MILLIS ) < 0 ) granularity = ChronoUnit.MILLIS;
        if ( granularity.compareTo( ChronoUnit.WEEKS ) > 0 )  granularity = ChronoUnit.WEEKS;

        // Zero and negative durations return a bare "0", without the minLength treatment.
        if ( duration <= 0 ) return "0";

        java.time.Duration  d           = Duration.ofMillis( duration );
        // Each part is the remainder within its parent unit; e.g. 694861001 ms is 8 days 1 h 1 min
        // 1 s 1 ms, giving WEEK 1, DAY 1, HOUR 1, MINUTE 1, SECOND 1 and MILLISECOND 1.
        long                WEEK        = d.toDays() / 7;
        long                DAY         = d.toDays() - WEEK * 7;
        long                HOUR        = d.toHours() - d.toDays() * 24;
        long                MINUTE      = d.toMinutes() - d.toHours() * 60;
        long                SECOND      = d.getSeconds() - d.toMinutes() * 60;
        long                MILLISECOND = d.toMillis() - d.getSeconds() * 1000;
        StringBuilder       result      = new StringBuilder();

        // Weeks are written whenever they are nonzero, whatever the granularity.
        if ( WEEK > 0 ) {
            result.append( WEEK + "w" );
        }

        // A part is kept only if the granularity is finer than that part's parent unit, so SECONDS
        // stops after the seconds part and WEEKS leaves only weeks.
        if ( granularity.compareTo( ChronoUnit.WEEKS ) < 0 ) concat( result, DAY, "d", 2 );
        if ( granularity.compareTo( ChronoUnit.DAYS  ) < 0 ) concat( result, HOUR, "h", 3 );
        if ( granularity.compareTo( ChronoUnit.HOURS  ) < 0 ) concat( result, MINUTE, "m", 3 );
        if ( granularity.compareTo( ChronoUnit.MINUTES  ) < 0 ) concat( result, SECOND, "s", 3 );
        if ( granularity.compareTo( ChronoUnit.SECONDS  ) < 0 ) concat( result, MILLISECOND, "ms", 5 );

        return StringUtils.expand( result.toString().trim(), minLength );

    }


    /**
     * A space separator is added whenever something already precedes, even for a zero part. A zero
     * part after earlier text is written as StringUtils.expand of an empty string at the same
     * width, which keeps later parts in their columns, while zero parts before any text are
     * skipped. format trims the outer spaces this leaves.
     */
    private static void concat( StringBuilder result, long duration, String unit, int length ) {

        if ( result.length() > 0 ) result.append( " " );
        if ( duration > 0 ) {
            result.append( StringUtils.expand( duration + unit, length ) );
        }
        else if ( result.length() > 0 ) {
            result.append( StringUtils.expand( "", length ) );
        }

    }


    public static String formatTranslate( Translator translator, long milliseconds ) {

        // Calendar.MILLISECOND matches none of the early returns, so every nonzero part is
        // written.
        return formatTranslateTruncate( translator, milliseconds, Calendar.MILLISECOND );

    }


    private static String translateFormat( Translator t, long value, String unit ) {

        // Only a value of exactly 1 uses the singular category. The category and the English unit
        // name together form the key passed to Loc.local.
        boolean singular = value == 1;
        String  category = "TranslateFormat";
        if ( ! singular ) category += ".Plural";

        return value + " " + Loc.local( category, unit ).toString( t );

    }


    public static String formatTranslateTruncate( Translator translator, long milliseconds, int unit ) {

        // A null translator falls back to the server object.
        if ( translator == null ) translator = Server.getServer();

        java.time.Duration  d           = Duration.ofMillis( milliseconds );
        // Unlike format, days are not folded into weeks here.
        long                DAY         = d.toDays();
        long                HOUR        = d.toHours() - DAY * 24;
        long                MINUTE      = d.toMinutes() - d.toHours() * 60;
        long                SECOND      = d.getSeconds() - d.toMinutes() * 60;
        long                MILLISECOND = d.toMillis() - d.getSeconds() * 1000;


        String result = "";

        if ( DAY > 0 ) {
            result += translateFormat( translator, DAY, "day" );
        }

        // Parts are added largest first and only when nonzero, and the unit field says where to
        // stop. E.g. 3661000 ms with Calendar.MINUTE gives 1 hour 1 minute in the translator's
        // words, and a duration under one second with Calendar.SECOND gives an empty string. HOUR
        // and HOUR_OF_DAY both stop after hours; any other field runs on to milliseconds.
        if ( unit == Calendar.DAY_OF_MONTH     ) return result;

        if ( HOUR > 0 ) {
            if ( !result.isEmpty() ) result = result + " ";
            result += translateFormat( translator, HOUR, "hour" );
        }

        if ( unit == Calendar.HOUR             ) return result;
        if ( unit == Calendar.HOUR_OF_DAY      ) return result;

        if ( MINUTE > 0 ) {
            if ( !result.isEmpty() ) result = result + " ";
            result += translateFormat( translator, MINUTE, "minute" );
        }

        if ( unit == Calendar.MINUTE           ) return result;

        if ( SECOND > 0 ) {
            if ( !result.isEmpty() ) result = result + " ";
            result += translateFormat( translator, SECOND, "second" );
        }

        if ( unit == Calendar.SECOND           ) return result;

        if ( MILLISECOND > 0 ) {
            if ( !result.isEmpty() ) result = result + " ";
            result += translateFormat( translator, MILLISECOND, "millisecond" );
        }

        return result;

    }

}
