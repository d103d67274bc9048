/*
 * Splits a date range into contiguous pieces with inclusive day bounds, each carrying a summed
 * BigDecimal value. add clamps the incoming range to this node's bounds, then adds to a leaf that
 * matches exactly, splits a leaf into two or three children, or forwards the range to existing
 * children. getPieces returns the leaves in order.
 */
package com.cyteto.v20.util;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

public class TimespanValue {

	private LocalDate begin;
	private LocalDate end;
	private BigDecimal value;
	private List<TimespanValue> subs;


	/**
	 * new BigDecimal(double) keeps the double's exact binary value, so 0.1 becomes a long decimal
	 * expansion rather than exactly 0.1.
	 */
	public TimespanValue( DateTime begin, DateTime end, double value ) {
		this( begin.getLocalDate(), end.getLocalDate(), new BigDecimal( value ) );
	}


	public TimespanValue( LocalDate begin, LocalDate end, BigDecimal value ) {
		this.subs = new ArrayList<>();
		this.begin = begin;
		this.end = end;
		this.value = value;
	}


	public LocalDate getBegin() {
		return begin;
	}

	public LocalDate getEnd() {
		return end;
	}

	public BigDecimal getValue() {
		return value;
	}


	public void add( DateTime begin, DateTime end, double value ) {
		add( begin.getLocalDate(), end.getLocalDate(), new BigDecimal( value ) );
	}


	public void add( LocalDate begin, LocalDate end, BigDecimal value ) {

		// Bounds are inclusive days, so a range ending on this.begin still counts as overlapping.
		if( begin.isAfter( this.end ) || end.isBefore( this.begin ) ) {
			// no overlap
			return;
		}

		if( begin.isBefore( this.begin ) ) {
			begin = this.begin;
		}

		if( end.isAfter( this.end ) ) {
			end = this.end;
		}

		if( subs.isEmpty() && this.begin.isEqual( begin ) && this.end.isEqual( end ) ) {
			// complete overlap, accumulate value
			this.value = this.value.add( value );
		}

		else if( subs.isEmpty() ) {
			// partly overlap, create subs
			if( this.begin.isEqual( begin ) ) {
				// For example, node 1–10 March with value 5, adding 1–3 March with value 2, gives
				// children 1–3 March at 7 and 4–10 March at 5.
				subs.add( new TimespanValue( begin, end, this.value.add( value ) ) );
				subs.add( new TimespanValue( end.plusDays( 1 ), this.end, this.value ) );
			} else if( this.end.isEqual( end ) ) {
				subs.add( new TimespanValue( this.begin, begin.minusDays( 1 ), this.value ) );
				subs.add( new TimespanValue( begin, end, this.value.add( value ) ) );
			} else {
				subs.add( new TimespanValue( this.begin, begin.minusDays( 1 ), this.value ) );
				subs.add( new TimespanValue( begin, end, this.value.add( value ) ) );
				subs.add( new TimespanValue( end.plusDays( 1 ), this.end, this.value ) );
			}
			// Once split, the children hold the amounts, so getValue on this node returns null.
			this.value = null;
		}

		else{
			// overlaps with subs, extend subs
			for( TimespanValue sub : subs ) {
				// Each child clamps the range itself and returns early when there is no overlap,
				// so only affected children change.
				sub.add( begin, end, value );
			}
		}

	}


	/**
	 * Collects leaves depth-first, so pieces come out in the children's chronological creation
	 * order.
	 */
	public List<TimespanValue> getPieces() {

		List<TimespanValue> pieces = new ArrayList<>();

		if( subs.isEmpty() ) {
			pieces.add( this );
		} else {
			for( TimespanValue sub : subs ) {
				pieces.addAll( sub.getPieces() );
			}
		}

		return pieces;

	}


	@Override
	public String toString() {

		StringBuilder result = new StringBuilder();

		if( subs.isEmpty() ) {
			result
				.append( begin.format( DateTime.DATE_FORMAT ) )
				.append( " - " )
				.append( end.format( DateTime.DATE_FORMAT ) )
				.append( " " )
				.append( value );
		}

		else {
			result
				.append( subs );
		}

		return result.toString();

	}

}
