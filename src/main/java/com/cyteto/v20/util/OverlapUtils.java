/*
 * Compares and combines date ranges held as DateTime values, and matches lists of days against a
 * range or merges them into runs of consecutive days. getMinPeriod is the shared step behind
 * isOverlapping, countOverlapping and getOverlapping: it combines the starts with DateUtils.getMax
 * and the ends with DateUtils.getMin. The ranges overlap when that period is not inverted, and
 * because the test is compare <= 0, a period whose start equals its end still counts as
 * overlapping.
 */
package com.cyteto.v20.util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class OverlapUtils {
	
	
	
	public static boolean isOverlapping (DateTime start1, DateTime end1,
			DateTime start2, DateTime end2) {
		
		DateTime[] period = getMinPeriod (start1, end1, start2, end2);
		return period[0].compare (period[1]) <= 0;
		
	}
	
	
	
	/** counts the days that the two date ranges are overlapping */
	
	public static long countOverlapping (DateTime start1, DateTime end1,
			DateTime start2, DateTime end2) {
		
		DateTime[] period = getMinPeriod (start1, end1, start2, end2);
		if (period[0].compare (period[1]) <= 0) {
			// The + 1 makes the count include the day of period[1] as well as the day of
			// period[0].
			return period[0].daysUntil (period[1]) + 1;
		} else {
			return 0;
		}
		
	}
	
	
	
	public static DateTime[] getOverlapping (DateTime start1, DateTime end1,
			DateTime start2, DateTime end2) {
		
		DateTime[] period = getMinPeriod (start1, end1, start2, end2);
		if (period[0].compare (period[1]) <= 0) {
			return period;
		} else {
			// Disjoint ranges give null, not an empty array, so callers must check before
			// indexing.
			return null;
		}
		
	}

	
	
	public static DateTime[] getMinPeriod (
			DateTime start1, DateTime end1, DateTime start2, DateTime end2) {
		
		// The returned period may be inverted, with its start after its end, when the ranges do
		// not meet; callers detect this with compare.
		Date start = DateUtils.getMax (
				start1.getTime (), start2.getTime ());
		Date end = DateUtils.getMin (
				end1.getTime (), end2.getTime ());
		
		DateTime[] period = new DateTime[2];
		period[0] = new DateTime (start);
		period[1] = new DateTime (end);
		
		return period;
		
	}
	
	
	
	public static List<DateTime> findGaps (
			DateTime start, DateTime end, List<DateTime> dates) {
		
		List<DateTime> free = new ArrayList<DateTime> ();
		
		// Each Date yielded between start and end becomes a DateTime and is looked up with
		// List.contains, which relies on DateTime.equals and scans the whole list. The cost
		// therefore grows with the number of days times the list size.
		for (Iterator<Date> iter = DateUtils.iterator (
				start.getTime (), end.getTime ());
				iter.hasNext ();) {
			
			Date date = iter.next ();
			DateTime dateTime = new DateTime (date);
			
			if (! dates.contains (dateTime)) {
				
				free.add (dateTime);
				
			}
			
		}
		
		return free;
		
	}
	
	
	
	public static List<DateTime> findMatches (
			DateTime start, DateTime end, List<DateTime> dates) {
		
		List<DateTime> match = new ArrayList<DateTime> ();
		
		for (Iterator<Date> iter = DateUtils.iterator (
				start.getTime (), end.getTime ());
				iter.hasNext ();) {
			
			Date date = iter.next ();
			DateTime dateTime = new DateTime (date);
			
			if (dates.contains (dateTime)) {
				
				match.add (dateTime);
				
			}
			
		}
		
		return match;
		
	}
	
	
	
	/** group a list of {@link DateTime} into ranges of days.*/
	
	public static List<DateTime[]> groupDays (List<DateTime> dates) {
		
		// Sorts the caller's list in place, so its order changes as a side effect; the run
		// detection below needs ascending order.
		Collections.sort (dates);
		
		List<DateTime[]> groups = new ArrayList<DateTime[]> ();
		DateTime first = null;
		DateTime last = null;
		
		for (Iterator<DateTime> iter = dates.iterator (); iter.hasNext ();) {
			
			DateTime date = iter.next ();
			
			if (first == null) {
				
				// start group
				first = date;
				last = date;
				
			} else {
				
				// A new DateTime is built so that adding a day changes next rather than last.
				// Example: the sorted days 1, 2, 3, 5, 5, 6 give groups [1, 3] and [5, 6]; the
				// second 5 lies before next (6), matches neither branch and is skipped, so
				// duplicates vanish.
				DateTime next = new DateTime (last);
				next.add (Calendar.DAY_OF_MONTH, 1);
				if (date.compare (next) == 0) {
					
					// append
					last = date;
					
				} else if (date.compare (next) > 0) {
					
					// close
					DateTime[] group = new DateTime[2];
					group[0] = first;
					group[1] = last;
					groups.add (group);
					
					// start next
					first = date;
					last = date;
					
				}
				
			}
			
		}
		
		// Closes the run still open after the loop; for an empty list first is never set and an
		// empty list is returned.
		if (first != null) {
			
			DateTime[] group = new DateTime[2];
			group[0] = first;
			group[1] = last;
			groups.add (group);
			
			first = null;
			last = null;
			
		}
		
		return groups;
		
	}
	
	
	
}
