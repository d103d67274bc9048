package com.cyteto.v20.util.time;

import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.MathUtils;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Date, but flexible at the scale of days rather than seconds or milliseconds.
 * The granularity can be days, even though a day has different real-world durations, e.g. when daylight saving time starts or ends.
 * Therefore, a day starts at personTime == 0.0 and ends at personTime == 1.0. A real day can then be interpreted in this range, with
 * e.g. 0.5 being half of the day.
 */
public class PersonDayTime implements Comparable<PersonDayTime>, Serializable {


	private static final long	serialVersionUID	= 1L;
	

	private Date		day;
	private double		personTime;
	

	public PersonDayTime( Date day, double personTime ) {
	
		setDay( day );
		// personTime is clamped to 0.0..1.0, so 1.3 is stored as 1.0.
		this.personTime		= Math.max( 0.0, Math.min( 1.0, personTime ) );

	}


	public PersonDayTime( DateTime day, double personTime ) {
	
		setDay( day );
		this.personTime		= Math.max( 0.0, Math.min( 1.0, personTime ) );
		
	}
	
	
	public PersonDayTime( int year, int month, int day, double personTime ) {
		
		this( new DateTime( year, month, day, 0, 0, 0, 0 ).getTime(), personTime );
		
	}
	
	
	public PersonDayTime( PersonDayTime time ) {
	
		this( time.day, time.personTime );
		
	}

	
	public PersonDayTime( Date date, PersonTime time ) {
	
		this( date, time.getTime() );
		
	}


	public int compareTo( PersonDayTime other ) {

		// 1.0 is the end of a day and equals 0.0 of the next day, so such values are compared as
		// the following day.
		if ( personTime == 1.0 ) return normalize().compareTo( other );
		if ( other.personTime == 1.0 ) other = other.normalize();
		
		int comparison	= day.compareTo( other.getDay() );
		
		if ( comparison == 0 ) {
		
			double	diff	= personTime - other.getPersonTime(); 
			// Times within 0.000001 of each other count as equal.
			if ( ! MathUtils.equal( diff, 0, 0.000001 ) ) {
				if ( diff < 0 ) {
					return -1;
				}
				else {
					return 1;
				}
			}
			
			return comparison;

		} else {
		
			return comparison;
		
		}
		
	}
	
	
	public PersonDayTime normalize() {
	
		if ( personTime == 1.0 ) {
		
			DateTime	date	= new DateTime( day );
			date.add( Calendar.DAY_OF_MONTH, 1 );
			
			return new PersonDayTime( date.getTime(), 0.0 );
			
		}
		else {
			return new PersonDayTime( this );
		}
		
	}


	public int compareDay( PersonDayTime other ) {
	
		return this.day.compareTo( other.getDay() );
		
	}
	
	
	/**
	 * When two values compare equal, such as Monday at 1.0 and Tuesday at 0.0, getMin returns the
	 * earlier day and getMax the later one.
	 */
	public static PersonDayTime getMin( PersonDayTime day1, PersonDayTime day2 ) {
		
		if ( day1 == null ) return day2;
		if ( day2 == null ) return day1;
		
		if ( day1.compareTo(  day2 ) < 0 ) return day1;
		if ( day1.compareTo(  day2 ) > 0 ) return day2;
	
		if ( day1.compareDay( day2 ) < 0 ) return day1;
		
		return day2;
		
	}


	public static PersonDayTime getMax( PersonDayTime day1, PersonDayTime day2 ) {
		
		if ( day1 == null ) return day2;
		if ( day2 == null ) return day1;
		
		if ( day1.compareTo(  day2 ) > 0 ) return day1;
		if ( day1.compareTo(  day2 ) < 0 ) return day2;
	
		if ( day1.compareDay( day2 ) > 0 ) return day1;
		
		return day2;
		
	}


	public Date getDay() {
		return day;
	}


	public double getPersonTime() {
		return personTime;		
	}


	public PersonTime getTime() {
		return new PersonTime( personTime );
	}


	@Override
	public String toString() {
	
		return new DateTime( day ).getDateString() + " + " + Value.round( personTime, 2 );
		
	}


	public boolean after( PersonDayTime time ) {
	
		return compareTo( time ) > 0;
		
	}
	
	
	public boolean before( PersonDayTime time ) {
		
		return compareTo( time ) < 0;
		
	}
	
	
	/**
	 * Maps personTime linearly onto the work day: with a day from 8:00 to 16:00, 0.5 gives 12:00.
	 */
	public Date createRealTime( Time workDayBegin, Time workDayEnd ) {
		
		long	millis	= workDayEnd.getMilliSinceMidnight() - workDayBegin.getMilliSinceMidnight();
		
		return new Time( workDayBegin.getMilliSinceMidnight() + (long) (personTime * millis) ).createDate( day );
		
	}

	
	@Override
	public boolean equals( Object o ) {
	
		if ( ! ( o instanceof PersonDayTime ) ) return false;
		return compareTo( (PersonDayTime) o ) == 0;
		
	}
	
	
	@Override
	public int hashCode() {
	
		return new HashCodeBuilder( 17, 37 ).
			append( day.getTime() ).
			append( personTime ).
			toHashCode();
			
	}
	
	
	private void setDay( Date day ) {
	
		setDay( day == null ? null : new DateTime( day ) );
		
	}
	
	
	/**
	 * Only the day part is kept; the time of day is held in personTime.
	 */
	private	void setDay( DateTime day ) {

		if ( day == null ) {
		
			this.day	= null;
			
		}
		else {
			
			day	= new DateTime( day );
			day.setMidnight( false );
			this.day	= day.getTime();
	
		}
		
	}

	
	/**
	 * Calculates the difference to a given date.
	 * @param	date	target date
	 * @return	difference between "this" and the given date; 0.0 is equal, 1.0 is a day, negative if this is after date
	 */
	public double diff( PersonDayTime date ) {
	
		boolean	negative	= false;
		
		DateTime	counterDate	= new DateTime( this.day );
		counterDate.setMidnight( false );
		double		counterTime	= this.personTime;
	
		DateTime	targetDate	= new DateTime( date.getDay() );
		targetDate.setMidnight( false );
		double		targetTime	= date.personTime;
		
		// The swap makes the day count below always run forward; the sign is restored on return.
		if ( date.before( this ) ) {
			
			negative	= true;
			
			DateTime	temp		= counterDate;
			counterDate				= targetDate;
			targetDate				= temp;
			
			double		tempTime	= counterTime;
			counterTime				= targetTime;
			targetTime				= tempTime;
					
		}
		
		// Whole days are counted in calendar steps rather than milliseconds, so a day of unusual
		// length still counts as 1. For example, Monday 0.75 to Wednesday 0.25 gives 2 + (0.25 -
		// 0.75) = 1.5.
		double		result	= 0;
		
		// Count the whole days until the target day is reached
		
		while ( counterDate.compare( targetDate ) < 0 ) {
			counterDate.add( Calendar.DAY_OF_MONTH, 1 );
			
			if ( counterDate.compare( targetDate ) <= 0 ) result += 1;
		}
		
		// Add the fraction

		result				+= targetTime - counterTime;
		
		return negative ? -result : result;
		
	}


	/**
	 * Calculates a new date shifted by a given "diff" value.
	 * @param	diff			number of days (see "diff" method)
	 * @return	a new date with the diff applied
	 */
	public PersonDayTime add( double diff ) {
	
		DateTime	resultDay	= new DateTime( day );
		resultDay.setMidnight( false );
		// The cast truncates toward zero, so the fraction keeps the sign of diff and carries into
		// the neighbouring day. For example, Monday 0.75 plus 1.5 gives Wednesday 0.25, and Monday
		// 0.25 minus 0.5 gives Sunday 0.75.
		int			days		= (int) diff;
		resultDay.add( Calendar.DAY_OF_MONTH, days );
			
		double		timeDiff	= diff - days;
		double		time		= personTime + timeDiff;
			
		// Exactly 1.0 is not carried; it stays as the end of the day, which compareTo treats as
		// the next day's start.
		if ( time > 1 ) {
		
			resultDay.add( Calendar.DAY_OF_MONTH, 1 );
			time	-= 1.0;
		
		}
		else if ( time < 0 ) {
		
			resultDay.add( Calendar.DAY_OF_MONTH, -1 );
			time	+= 1.0;
			
		}
		
		return new PersonDayTime( resultDay, time );
		
	}
	
}
