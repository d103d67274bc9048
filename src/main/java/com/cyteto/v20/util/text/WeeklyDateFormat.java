/*
 * Writes and reads week labels through the inherited DateFormat calendar, which the constructor
 * sets to ISO week rules. format reads the week number and week-based year from that calendar.
 * parse matches the prefix and week/year at the parse position and asks the same calendar for that
 * week's Monday, so the shared calendar makes an instance unfit for use by two threads at once.
 */
package com.cyteto.v20.util.text;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Formats a date as prefix, ISO calendar week and two-digit week-based year, e.g. "CW 05/24".
 * Parsing gives the Monday of that week.
 */
public class WeeklyDateFormat extends DateFormat
{

	private static final long serialVersionUID = 1L;

	private final String prefix;



	public WeeklyDateFormat( String prefix )
	{
		this.prefix = prefix == null ? "" : prefix;
		calendar = Calendar.getInstance();
		// Monday as the first day and at least four days in the first week are the ISO 8601 rules:
		// week 1 is the week that holds the first Thursday.
		calendar.setFirstDayOfWeek( Calendar.MONDAY );
		calendar.setMinimalDaysInFirstWeek( 4 );
		numberFormat = NumberFormat.getIntegerInstance();
	}



	@Override
	public StringBuffer format( Date date, StringBuffer toAppendTo, FieldPosition fieldPosition )
	{
		calendar.setTime( date );
		int week = calendar.get( Calendar.WEEK_OF_YEAR );
		// The week-based year can differ from the calendar year around new year. 31 December 2024
		// lies in week 1 of 2025 and gives "01/25".
		int year = calendar.getWeekYear() % 100;
		return toAppendTo.append( prefix ).append( week < 10 ? "0" : "" ).append( week ).append( '/' )
				.append( year < 10 ? "0" : "" ).append( year );
	}



	@Override
	public Date parse( String source, ParsePosition pos )
	{
		// Quoting the prefix makes characters such as "." in it match literally.
		Matcher matcher = Pattern.compile( Pattern.quote( prefix ) + "(\\d{1,2})/(\\d{2,4})" ).matcher( source );
		matcher.region( pos.getIndex(), source.length() );
		if ( !matcher.lookingAt() ) {
			pos.setErrorIndex( pos.getIndex() );
			return null;
		}
		int week = Integer.parseInt( matcher.group( 1 ) );
		int year = Integer.parseInt( matcher.group( 2 ) );
		// A two-digit year is read as 20xx.
		if ( matcher.group( 2 ).length() == 2 ) {
			year += 2000;
		}
		calendar.clear();
		// The week rules set in the constructor apply here, so week 5 of 2024 gives Monday 29
		// January 2024.
		calendar.setWeekDate( year, week, Calendar.MONDAY );
		pos.setIndex( matcher.end() );
		return calendar.getTime();
	}

}
