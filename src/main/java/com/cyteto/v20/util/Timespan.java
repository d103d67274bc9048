/*
 * Holds a date-only range as two LocalDate bounds, converting DateTime or Date inputs through
 * DateTime.getLocalDate. The expand methods only ever widen the range, treating a null bound as
 * unset, so an empty Timespan can collect the overall span of many dates.
 */
package com.cyteto.v20.util;

import java.time.LocalDate;
import java.util.Date;

public class Timespan {

	private LocalDate begin;
	private LocalDate end;


	public Timespan( LocalDate begin, LocalDate end ) {
		this.begin = begin;
		this.end = end;
	}


	public Timespan( DateTime begin, DateTime end ) {
		this.begin = begin.getLocalDate();
		this.end = end.getLocalDate();
	}


	public Timespan( Date begin, Date end ) {
		this.begin = new DateTime( begin ).getLocalDate();
		this.end = new DateTime( end ).getLocalDate();
	}


	/**
	 * Leaves both bounds null, so the first expand call sets them directly.
	 */
	public Timespan() {

	}


	public void setBegin( LocalDate begin ) {
		this.begin = begin;
	}

	public void setEnd( LocalDate end ) {
		this.end = end;
	}


	public LocalDate getBegin() {
		return begin;
	}

	public LocalDate getEnd() {
		return end;
	}

	public DateTime getBeginDateTime() {
		return new DateTime( begin );
	}

	public DateTime getEndDateTime() {
		return new DateTime( end );
	}

	public Date getBeginDate() {
		return new DateTime( begin ).getTime()
			;
	}

	public Date getEndDate() {
		return new DateTime( end ).getTime();
	}


	public void expand( LocalDate date ) {
		expand( date, date );
	}


	public void expand( DateTime begin, DateTime end ) {
		expand( begin.getLocalDate(), end.getLocalDate() );
	}


	/**
	 * A bound is replaced only if it is null or the new date lies further out; for example, 3–10
	 * March expanded with 1–5 March becomes 1–10 March.
	 */
	public void expand( LocalDate begin, LocalDate end ) {
		if( this.begin == null || this.begin.isAfter( begin ) ) {
			this.begin = begin;
		}
		if( this.end == null || this.end.isBefore( end ) ) {
			this.end = end;
		}
	}


	@Override
	public String toString() {

		StringBuilder result = new StringBuilder();

		// Yields an empty string unless both bounds are set.
		if( begin != null && end != null ) {
			result
				.append( begin.format( DateTime.DATE_FORMAT ) )
				.append( " - " )
				.append( end.format( DateTime.DATE_FORMAT ) );
		}

		return result.toString();

	}

}
