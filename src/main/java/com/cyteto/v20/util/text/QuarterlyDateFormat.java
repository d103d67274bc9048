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

	private static final Pattern PATTERN = Pattern.compile( "Q(\\d)/(\\d{2,4})" );



	public QuarterlyDateFormat()
	{
		calendar = Calendar.getInstance();
		numberFormat = NumberFormat.getIntegerInstance();
	}



	@Override
	public StringBuffer format( Date date, StringBuffer toAppendTo, FieldPosition fieldPosition )
	{
		calendar.setTime( date );
		int period = calendar.get( Calendar.MONTH ) / 3 + 1;
		int year = calendar.get( Calendar.YEAR ) % 100;
		return toAppendTo.append( "Q" ).append( period ).append( '/' ).append( year < 10 ? "0" : "" ).append( year );
	}



	@Override
	public Date parse( String source, ParsePosition pos )
	{
		Matcher matcher = PATTERN.matcher( source );
		matcher.region( pos.getIndex(), source.length() );
		if ( !matcher.lookingAt() ) {
			pos.setErrorIndex( pos.getIndex() );
			return null;
		}
		int period = Integer.parseInt( matcher.group( 1 ) );
		int year = Integer.parseInt( matcher.group( 2 ) );
		if ( period < 1 || period > 12 / 3 ) {
			pos.setErrorIndex( pos.getIndex() );
			return null;
		}
		if ( matcher.group( 2 ).length() == 2 ) {
			year += 2000;
		}
		calendar.clear();
		calendar.set( year, ( period - 1 ) * 3, 1 );
		pos.setIndex( matcher.end() );
		return calendar.getTime();
	}

}
