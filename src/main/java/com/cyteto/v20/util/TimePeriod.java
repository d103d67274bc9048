package com.cyteto.v20.util;

import com.cyteto.v20.document.Value;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.Calendar;
import java.util.Date;

/**
 * <p>
 * Encapsulates the start and end time of a period.
 *
 * <p>
 * A TimePeriod can handle such operations as checking the overlap with other
 * TimePeriods, uniting with or cutting other TimePeriods and exposing its
 * length via .getHours(), .getMinutes() etc. It is also capable of parsing
 * various time formats (TimePeriod.parse).
 *
 * <p>
 * A TimePeriod possesses natural ordering.
 *
 * @see com.cyteto.v20.util.TimePeriods
 */
public class TimePeriod implements Comparable<TimePeriod>, Serializable
{

	private static final long serialVersionUID = 1L;

	protected DateTime					start;
	protected DateTime					end;

	protected Double						industrialHours;

	/**
	 * -1 marks a hash that has not been computed yet; once computed the value is kept and reused.
	 */
	private int								hashCode	= -1;

	// -- Zeitformatierung
	public static final byte			HOURS_AND_MINUTES_FORMAT	= 0;
	public static final byte			TIME_FORMAT						= 1;
	public static final byte			DATE_AND_TIME_FORMAT			= 2;
	public static final byte			DURATION_FORMAT				= 3;
	public static final byte			AGE_FORMAT						= 4;
	public static final byte			DATE_FORMAT						= 5;

	public DateTime getStart() {
		return start;
	}

	public DateTime getEnd() {
		return end;
	}

	public TimePeriod()
	{
		set( new DateTime(), new DateTime() );
	}

	public TimePeriod( Date start, Date end )
	{
		this( new DateTime( start ), new DateTime( end ) );
	}

	public TimePeriod( DateTime start, DateTime end )
	{
		set( start, end );
	}

	public TimePeriod( DateTime start, DateTime end, Double industrialHours )
	{
		set( start, end );
		setIndustrialHours( industrialHours );
	}

	public TimePeriod( TimePeriod original )
	{
		set( original.start, original.end );
		industrialHours = original.getIndustrialHours();
	}

	public void setStart( DateTime start )
	{
		set( start, end );
	}

	public void setEnd( DateTime end )
	{
		set( start, end );
	}

	public void setStart( Date start )
	{
		set( new DateTime( start ), end );
	}

	public void setEnd( Date end )
	{
		set( start, new DateTime( end ) );
	}

	/**
	 * Always stores copies with start <= end, swapping the arguments if needed. A null end is
	 * replaced by a new DateTime. industrialHours is recomputed from the length, rounded to 2
	 * decimals, so 90 minutes gives 1.5.
	 */
	public void set( DateTime start, DateTime end )
	{

		boolean zeroDuration = false;

		if( start == null && end == null ) {
			zeroDuration = true;
		}

		if( start == null ) {
			start = new DateTime();
		}

		if( end == null ) {
			end = new DateTime();
		}

		// Equal times keep the given order and give a zero-length period.
		if( start.compare( end ) <= 0 ) {
			this.start = new DateTime( start );
			this.end = new DateTime( end );
		}
		else {
			this.start = new DateTime( end );
			this.end = new DateTime( start );
		}

		// If both ends were null, the hours are set to 0 instead of being derived from the two
		// replacement times.
		if( zeroDuration == true ) {
			industrialHours = 0d;
		}
		else {
			industrialHours = Value.round( getHours(), 2 );
		}

	}

	/** liefert true, wenn die gegebene Zeit vor dem Start liegt */
	public boolean isBefore( DateTime time )
	{
		return isBefore( time.getTime() );
	}

	/** liefert true, wenn die gegebene Zeit nach dem Ende liegt */
	public boolean isAfter( DateTime time )
	{
		return isAfter( time.getTime() );
	}

	/** liefert true, wenn die gegebene Zeit vor dem Start liegt */
	public boolean isBefore( Date time )
	{
		return time.before( start.getTime() );
	}

	/** liefert true, wenn die gegebene Zeit nach dem Ende liegt */
	public boolean isAfter( Date time )
	{
		return time.after( end.getTime() );
	}

	/** true, wenn time in [ start, end ] liegt */
	public boolean isInside( DateTime time )
	{
		return isInside( time.getTime() );
	}

	/** true, wenn time in [ start, end ] liegt */
	public boolean isInside( Date time )
	{
		if( isBefore( time ) || isAfter( time ) ) {
			return false;
		}
		else {
			return true;
		}
	}

	/** true, wenn tp in [ start, end ] liegt */
	public boolean isInside( TimePeriod tp )
	{
		return isInside( tp.getStart(), tp.getEnd() );
	}

	/** true, wenn start und end in [ this.start, this.end ] liegen */
	public boolean isInside( DateTime start, DateTime end )
	{
		return isInside( start.getTime(), end.getTime() );
	}

	/** true, wenn start und end in [ this.start, this.end ] liegen */
	public boolean isInside( Date start, Date end )
	{
		return isInside( start ) && isInside( end );
	}

	/**
	 * Liefert true, wenn sich timePeriod und this überschneiden (Randpunkte
	 * eingeschlossen).
	 */
	public boolean overlaps( TimePeriod timePeriod )
	{
		// Endpoints count, so 12:00-13:00 and 13:00-14:00 overlap. The last two checks catch
		// timePeriod lying wholly around this.
		if( isInside( timePeriod.start ) || isInside( timePeriod.end ) || timePeriod.isInside( start )
			|| timePeriod.isInside( end ) )
		{
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * true, wenn sich timePeriod und this überschneiden, wobei ein bloßes
	 * Aneinanderstoßen an den Randpunkten nicht als Überschneidung zählt.
	 * Falls einer der Zeiträume die Dauer 0 hat, wird false zurückgegeben.
	 */
	public boolean trueOverlap( TimePeriod timePeriod )
	{
		if( timePeriod.getMsecs() == 0 || getMsecs() == 0 ) {
			return false;
		}

		// Half-open checks mean touching periods such as 12:00-13:00 and 13:00-14:00 give false
		// here.
		if( timePeriod.start.compare( start ) >= 0 && timePeriod.start.compare( end ) < 0 ) {
			return true;
		}
		else if( timePeriod.end.compare( start ) > 0 && timePeriod.end.compare( end ) <= 0 ) {
			return true;
		}
		else if( timePeriod.end.compare( end ) >= 0 && timePeriod.start.compare( start ) <= 0 ) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Perform a union of this with timePeriod. START 12:30 END 13:20 ( this )
	 * |--------------| Union START 12:20 END 13:30 ( param ) |----------------|
	 * Ergebnis: START 12:20 END 13:30 |---------------|
	 */
	public boolean uniteWith( TimePeriod timePeriod )
	{
		if( !overlaps( timePeriod ) ) {
			return false;
		}

		// This only widens. set() then copies and reorders both ends.
		if( timePeriod.start.compare( start ) < 0 ) {
			start = timePeriod.start;
		}

		if( timePeriod.end.compare( end ) > 0 ) {
			end = timePeriod.end;
		}

		set( start, end );

		industrialHours = Value.round( getHours(), 2 );

		return true;
	}

	/**
	 * Perform a simple Intersection between this and (max) only one other
	 * timePeriod. If there is no intersection, null will be returned.
	 */
	public TimePeriod cut( TimePeriod timePeriod )
	{
		if( !overlaps( timePeriod ) ) {
			return null;
		}

		DateTime newStart;
		DateTime newEnd;

		// This takes the later start and the earlier end. For example, 12:00-13:00 cut with
		// 12:30-14:00 gives 12:30-13:00.
		if( timePeriod.isBefore( start ) ) {
			newStart = timePeriod.start;
		}
		else {
			newStart = start;
		}

		if( timePeriod.isAfter( end ) ) {
			newEnd = timePeriod.end;
		}
		else {
			newEnd = end;
		}

		return new TimePeriod( newStart, newEnd );
	}

	/** liefert Millisekunden */
	public long getMsecs()
	{
		// Never negative, because every path through set() keeps start <= end.
		return end.getTime().getTime() - start.getTime().getTime();
	}

	/** liefert Minuten */
	public long getMinutes()
	{
		// Integer division truncates, so 119999 ms gives 1 minute.
		return getMsecs() / 1000 / 60;
	}

	/** liefert Stunden */
	public double getHours()
	{
		return getMsecs() / 1000. / 60. / 60.;
	}

	public void setIndustrialHours( Double industrialHours )
	{
		this.industrialHours = industrialHours;
	}

	public Double getIndustrialHours()
	{
		return industrialHours;
	}

	public Duration getDuration()
	{
		return new Duration( 24, getHours() );
	}

	/**
	 * Setzt die Dauer auf die gegebenen Minuten und behält den Start bei.
	 */
	public void setMinutes( int minutes )
	{
		// end is first reset to start and changed in place. A negative value puts it before start,
		// and set() then swaps the two ends.
		end.setTime( start.getTime() );
		end.add( Calendar.MINUTE, minutes );
		set( start, end );
	}

	/**
	 * Setzt die Dauer auf die gegebenen Stunden und behält den Start bei.
	 */
	public void setTimeInHours( double hours )
	{
		double minutes = hours * 60;

		// The value is rounded to whole minutes, so 1.26 h gives 75.6 and then 76 minutes.
		minutes = Value.round( minutes, 0 );

		setMinutes( (int)minutes );
	}

	/**
	 * Verschiebt die gesamte Zeit-Periode um die gegebenen Minuten
	 */
	public void shiftByMinutes( int minutes )
	{
		// Both ends move by the same amount, so the length and industrialHours stay the same.
		// set() is not called.
		start.add( Calendar.MINUTE, minutes );
		end.add( Calendar.MINUTE, minutes );
	}

	public void shiftByHours( double hours )
	{
		double minutes = hours * 60;

		minutes = Value.round( minutes, 0 );

		shiftByMinutes( (int)minutes );
	}

	public String toString()
	{
		return toString( HOURS_AND_MINUTES_FORMAT );
	}

	/**
	 * liefert eine textuelle Darstellung des TimePeriods
	 */
	public String toString( byte format )
	{

		String result = null;

		int hourStart = start.get( Calendar.HOUR_OF_DAY );

		if( hourStart == 0 && start.compare( end ) > 0 ) {
			hourStart = 24;
		}

		int hourEnd = end.get( Calendar.HOUR_OF_DAY );

		// An end at exactly midnight after the start is shown as 24, so a period ending at the
		// next midnight prints as 22:00-24:00.
		if( hourEnd == 0 && end.compare( start ) > 0 && end.get( Calendar.MINUTE ) == 0 ) {
			hourEnd = 24;
		}

		if( format == HOURS_AND_MINUTES_FORMAT ) {
			result = twoDigits( hourStart ) + ":" + twoDigits( start.get( Calendar.MINUTE ) ) + "-"
				+

				twoDigits( hourEnd ) + ":" + twoDigits( end.get( Calendar.MINUTE ) );

		}
		else if( format == TIME_FORMAT ) {

			result = start.getTimeString() + "-" + end.getTimeString();

		}
		else if( format == DATE_AND_TIME_FORMAT ) {

			result = start.getDateTimeString() + "-" + end.getDateTimeString();

		}
		else if( format == DATE_FORMAT ) {

			result = start.getDateString() + "-" + end.getDateString();

		}

		else if( format == DURATION_FORMAT ) {

			// Whole hours come first, then the rounded remaining minutes, so 1.75 h gives "01:45".
			double duration = getHours();
			int hours = (int)duration;
			int minutes = (int)Value.round( ( duration - hours ) * 60, 0 );
			result = twoDigits( hours ) + ":" + twoDigits( minutes );

		}
		else if( format == AGE_FORMAT ) {

			double duration = getHours();
			// Days are truncated and years are counted as 365 days. 30 h gives "1 d 6:00 h" and
			// 400 days gives "1 y 35 d".
			int days = (int)( duration / 24d );
			int years = days / 365;

			if( days < 1 ) {
				int hours = (int)duration;
				int minutes = (int)Value.round( ( duration - hours ) * 60, 0 );
				result = hours + ":" + twoDigits( minutes ) + " h";
			}
			else if( years < 1 ) {
				result = days + " d ";
				duration -= days * 24;
				int hours = (int)duration;
				int minutes = (int)Value.round( ( duration - hours ) * 60, 0 );
				result += hours + ":" + twoDigits( minutes ) + " h";
			}
			else {
				result = years + " y ";
				days -= 365 * years;
				result += days + " d";
			}

		}

		// Any unlisted format leaves the result null.
		return result;

	}

	/**
	 * Liefert einen Debug-String
	 */
	public String debug()
	{
		return start.getTime().getTime() + "-" + end.getTime().getTime();
	}

	/**
	 * parst einen Zeitraum in der Form 12:30-13:20 oder 1230-1320. Falls
	 * ungültig, liefert die Methode null zurück (keine Exception!).
	 */
	public static TimePeriod parse( String text )
	{
		return parse( text, null );
	}

	public static TimePeriod parse( String text, DateTime date )
	{
		return parse( text, date, HOURS_AND_MINUTES_FORMAT );
	}

	/** parst einen Zeit-Abschnitt von der Form 8:30-9:45 */
	public static TimePeriod parse( String text, DateTime date, byte format )
	{
		return parse( text, date, format, false );
	}

	/**
	 * parst einen Zeit-Abschnitt von der Form 8:30-9:45. Wenn
	 * automaticTimeOrder gesetzt ist, liefert die Methode null, wenn startTime
	 * größer als die endTime ist!
	 */
	public static TimePeriod parse( String text, DateTime date, byte format,
		boolean automaticTimeOrder )
	{

		// Start and end take their day from date, or from a new DateTime when date is null.
		TimePeriod result = date == null ? new TimePeriod() : new TimePeriod( date, date );

		try
		{

			// If there is no "-", indexOf gives -1 and substring throws; the catch below turns
			// this into null.
			int divider = text.indexOf( "-" );

			String startString = text.substring( 0, divider ).trim();
			String endString = text.substring( divider + 1 ).trim();

			if( format == HOURS_AND_MINUTES_FORMAT ) {

				divider = startString.indexOf( ":" );

				String hoursString = startString;
				String minutesString = "00";

				if( divider != -1 ) {
					hoursString = startString.substring( 0, divider ).trim();
					minutesString = startString.substring( divider + 1 ).trim();
				}
				else {
					// Without a colon, the last two digits are the minutes: "1230" gives 12:30 and
					// "930" gives 9:30. Up to two digits are read as hours only, so "9" gives
					// 9:00.
					if( startString.length() > 2 ) {
						hoursString = startString.substring( 0, startString.length() - 2 );
						minutesString = startString.substring( startString.length() - 2 );
					}
				}

				int hours = new Value( hoursString ).intValue();
				int minutes = new Value( minutesString ).intValue();

				// Hours are clamped to 0..24, where 24 and below 0 force the minutes to 0. The
				// minutes are then clamped to 0..59.
				if( hours >= 24 ) {
					hours = 24;
					minutes = 0;
				}

				if( hours < 0 ) {
					hours = 0;
					minutes = 0;
				}

				minutes = minutes > 59 ? 59 : minutes;
				minutes = minutes < 0 ? 0 : minutes;

				result.start.set( Calendar.HOUR_OF_DAY, hours );
				result.start.set( Calendar.MINUTE, minutes );
				result.start.set( Calendar.SECOND, 0 );
				result.start.set( Calendar.MILLISECOND, 0 );

				divider = endString.indexOf( ":" );

				hoursString = endString;
				minutesString = "00";

				if( divider != -1 ) {
					hoursString = endString.substring( 0, divider ).trim();
					minutesString = endString.substring( divider + 1 ).trim();
				}
				else {
					if( endString.length() > 2 ) {
						hoursString = endString.substring( 0, endString.length() - 2 );
						minutesString = endString.substring( endString.length() - 2 );
					}
				}

				hours = new Value( hoursString ).intValue();
				minutes = new Value( minutesString ).intValue();

				if( hours >= 24 ) {
					hours = 24;
					minutes = 0;
				}

				if( hours < 0 ) {
					hours = 0;
					minutes = 0;
				}

				minutes = minutes > 59 ? 59 : minutes;
				minutes = minutes < 0 ? 0 : minutes;

				result.end.set( Calendar.HOUR_OF_DAY, hours );
				result.end.set( Calendar.MINUTE, minutes );
				result.end.set( Calendar.SECOND, 0 );
				result.end.set( Calendar.MILLISECOND, 0 );

				// An end earlier than the start is read as crossing midnight, so "22:00-02:00"
				// ends on the next day.
				if( result.end.compare( result.start ) < 0 ) {
					result.end.add( Calendar.DAY_OF_MONTH, 1 );
				}

			}
			else if( format == TIME_FORMAT ) {
				result.start = date == null ? new DateTime() : new DateTime( date );
				result.start.setTimeFromTimeString( startString, false );
				result.end = date == null ? new DateTime() : new DateTime( date );
				result.end.setTimeFromTimeString( endString, false );
			}
			else if( format == DATE_FORMAT ) {
				result.start = new DateTime( startString );
				result.end = new DateTime( endString );
			}
			else {
				result.start = new DateTime();
				result.start.setTimeFromDateTimeString( startString, false );
				result.end = new DateTime();
				result.end.setTimeFromDateTimeString( endString, false );
			}

			// In the hours-and-minutes format the end has already been moved to the next day, so
			// only the other formats can return null here.
			if( automaticTimeOrder ) {

				if( result.end.compare( result.start ) < 0 ) {
					return null;
				}

			}

			// Reorders the ends and recomputes industrialHours for the parsed values.
			result.set( result.start, result.end );

		}
		catch( Exception ex ) {
			result = null;
		}

		return result;

	}

	private static String twoDigits( int number )
	{
		if( number < 10 ) {
			return "0" + number;
		}
		else {
			return "" + number;
		}

	}

	/**
	 * Liefert die Teile dieses Zeitabschnitts, die übrig bleiben, wenn die
	 * gegebene Zeitperiode herausgeschnitten wird. Stimmt die Ober- oder
	 * Untergrenze der gegebenen Zeitperiode mit der this-Periode überein,
	 * entsteht an dieser Seite kein Teil.
	 * 
	 * Beispiel:
	 * 
	 * Schnittzeit = 12:00-12:30 Urspruengliche Zeit = 00:00 - 12:30 Ergebnis:
	 * 00:00-12:00
	 * 
	 * If the this-TimePeriod is wholly inside schnittzeit, an empty set will
	 * be returned!
	 */
	public TimePeriods cutOut( TimePeriod schnittzeit )
	{
		// If there is no overlap, the result holds this same instance. Otherwise the part after
		// the cut is added before the part in front of it. For example, 08:00-12:00 minus
		// 09:00-10:00 gives 10:00-12:00 and 08:00-09:00.
		TimePeriods result = new TimePeriods();

		if( !overlaps( schnittzeit ) ) {
			result.add( this );
			return result;
		}

		if( isInside( schnittzeit.getEnd() ) && schnittzeit.getEnd().compare( end ) != 0 ) {
			result.add( new TimePeriod( schnittzeit.getEnd(), end ) );
		}
		if( isInside( schnittzeit.getStart() ) && schnittzeit.getStart().compare( start ) != 0 ) {
			result.add( new TimePeriod( start, schnittzeit.getStart() ) );
		}

		return result;
	}

	/**
	 * @param year
	 *            e.g. 2012
	 * @param day
	 *            day of the year
	 */
	public void setDay( int year, int day )
	{
		// addDay detects an end at midnight exactly one day after the start's day, such as 22:00
		// to 00:00. The end then stays on the following day after the move.
		boolean addDay = false;

		DateTime endCopy = new DateTime( end );
		endCopy.add( Calendar.DAY_OF_YEAR, -1 );

		if( endCopy.get( Calendar.DAY_OF_YEAR ) == start.get( Calendar.DAY_OF_YEAR ) &&
			endCopy.get( Calendar.YEAR ) == start.get( Calendar.YEAR ) )
		{
			if( endCopy.get( Calendar.HOUR_OF_DAY ) == 0 &&
				endCopy.get( Calendar.MINUTE ) == 0 &&
				endCopy.get( Calendar.SECOND ) == 0 &&
				endCopy.get( Calendar.MILLISECOND ) == 0 )
			{
				addDay = true;
			}
		}

		start.set( Calendar.YEAR, year );
		start.set( Calendar.DAY_OF_YEAR, day );
		end.set( Calendar.YEAR, year );
		end.set( Calendar.DAY_OF_YEAR, day );
		if( addDay ) {
			end.add( Calendar.DAY_OF_YEAR, 1 );
		}

		// set() would recompute industrialHours, so the stored value is restored afterwards.
		Double saveIndustrialHours = industrialHours;
		set( start, end );
		industrialHours = saveIndustrialHours;
	}

	public boolean equals( Object o )
	{
		TimePeriod other = (TimePeriod)o;
		// Only start and end are compared; industrialHours is ignored.
		return start.equals( other.start ) && end.equals( other.end );
	}

	/**
	 * Ordering is by start only, so periods with the same start and different ends compare as 0.
	 */
	public int compareTo( TimePeriod other )
	{
		if( start == null ) {
			return other.start == null ? 0 : -1;
		}
		else {
			if( other.start == null ) {
				return start == null ? 0 : 1;
			}
			else {
				return start.compare( other.start );
			}
		}
	}

	public int hashCode()
	{
		if( hashCode == -1 ) {
			// The hash is derived from the date-time text of both ends.
			hashCode = toString( DATE_AND_TIME_FORMAT ).hashCode();
		}
		return hashCode;
	}

	/**
	 * Returns the parts of other that lie outside this. For example, this 10:00-12:00 and other
	 * 09:00-13:00 give 09:00-10:00 and 12:00-13:00. The result is empty when other lies inside
	 * this.
	 */
	public TimePeriods extendToInclude( TimePeriod other )
	{
		TimePeriods extensions = new TimePeriods();

		if( !isInside( other ) ) {

			if( other.isInside( this ) ) {
				extensions.add( other.getStart(), start );
				extensions.add( end, other.getEnd() );
			}
			else {
				if( trueOverlap( other ) ) {
					if( isBefore( other.getStart() ) ) {
						extensions.add( other.getStart(), start );
					}
					else {
						extensions.add( end, other.getEnd() );
					}
				}
				else {
					if( isBefore( other.getStart() ) ) {
						extensions.add( other.getStart(), start );
					}
					else {
						extensions.add( end, other.getEnd() );
					}
				}
			}

		}

		return extensions;

	}

	/**
	 * The part before the hole is kept, and the remaining length is placed right after the hole's
	 * end. For example, 08:00-12:00 with the hole 10:00-11:00 gives 08:00-10:00 and 11:00-13:00.
	 */
	public TimePeriods cutAndMove( TimePeriod hole )
	{
		TimePeriods periods = new TimePeriods();

		if( !overlaps( hole ) ) {
			periods.add( this );
		}
		else {

			double sum = 0;

			// ersten Teil VOR dem Loch einfügen
			if( isInside( hole.getStart() ) && hole.getStart().compare( start ) != 0 ) {
				TimePeriod firstPeriod = new TimePeriod( start, hole.getStart() );
				periods.add( firstPeriod );
				sum += firstPeriod.getHours();
			}

			// This is not null here, because overlaps() was checked above.
			TimePeriod overlappingPeriod = this.cut( hole ); // Überschneidung mit hole

			// A hole that only touches an edge gives a zero-length overlap, so nothing is moved.
			if( overlappingPeriod.getDuration().getHours() > 0 ) {
				LocalDateTime newEnd =
					hole.getEnd().getLocalDateTime().plusMinutes( Math.round( ( getHours() - sum ) * 60 ) );
				TimePeriod secondPeriod = new TimePeriod( hole.getEnd(), new DateTime( newEnd ) );
				periods.add( secondPeriod );
			}

			// If no piece was produced, the period is returned unchanged.
			if( periods.size() == 0 ) {
				periods.add( this );
			}

		}

		return periods;

	}

}
