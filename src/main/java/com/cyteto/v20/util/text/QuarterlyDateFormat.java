/*
 * Turns a date into a period label and back, using the calendar and number format fields inherited
 * from DateFormat, which the constructor fills in. format reads month and year from the shared
 * calendar, and parse rebuilds the first day of the period on that same calendar, so one instance
 * must not be used by two threads at once.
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
 * Formats a date as its quarter and two-digit year, e.g. "Q1/24". Parsing gives the first day of
 * the quarter.
 */
public class QuarterlyDateFormat extends DateFormat
{

	private static final long serialVersionUID = 1L;

	private final String letter;

	private final int months;

	private final Pattern pattern;



	public QuarterlyDateFormat()
	{
		this( "Q", 3 );
	}



	/**
	 * @param letter the letter in front of the period number
	 * @param months the months of one period
	 */
	protected QuarterlyDateFormat( String letter, int months )
	{
		this.letter = letter;
		this.months = months;
		// The period takes exactly one digit, so text such as "Q5/24" matches here and is rejected
		// by the range check in parse.
		pattern = Pattern.compile( letter + "(\\d)/(\\d{2,4})" );
		calendar = Calendar.getInstance();
		numberFormat = NumberFormat.getIntegerInstance();
	}



	@Override
	public StringBuffer format( Date date, StringBuffer toAppendTo, FieldPosition fieldPosition )
	{
		calendar.setTime( date );
		// Months are counted from 0. June (5) gives 5/3+1 = 2 for quarters and 5/6+1 = 1 for half
		// years.
		int period = calendar.get( Calendar.MONTH ) / months + 1;
		int year = calendar.get( Calendar.YEAR ) % 100;
		return toAppendTo.append( letter ).append( period ).append( '/' ).append( year < 10 ? "0" : "" ).append( year );
	}



	@Override
	public Date parse( String source, ParsePosition pos )
	{
		Matcher matcher = pattern.matcher( source );
		matcher.region( pos.getIndex(), source.length() );
		if ( !matcher.lookingAt() ) {
			pos.setErrorIndex( pos.getIndex() );
			return null;
		}
		int period = Integer.parseInt( matcher.group( 1 ) );
		int year = Integer.parseInt( matcher.group( 2 ) );
		// 12 / months is the number of periods in a year: 4 for quarters, 2 for half years.
		if ( period < 1 || period > 12 / months ) {
			pos.setErrorIndex( pos.getIndex() );
			return null;
		}
		// A two-digit year is read as 20xx, so "Q3/24" gives 2024. Three or four digits are used
		// as written.
		if ( matcher.group( 2 ).length() == 2 ) {
			year += 2000;
		}
		// Clearing drops the time of day and any earlier fields, so the result is midnight on day
		// 1 of the period's first month.
		calendar.clear();
		calendar.set( year, ( period - 1 ) * months, 1 );
		pos.setIndex( matcher.end() );
		return calendar.getTime();
	}

}
