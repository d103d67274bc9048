package com.cyteto.v20.util;

import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.util.range.InsideRangePredicate;
import com.cyteto.v20.util.range.SimpleRange;
import com.cyteto.v20.util.time.PersonDayTime;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;
import java.util.regex.Pattern;

import org.apache.commons.collections.IteratorUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.collections.iterators.EnumerationIterator;

/**
 * Helpers on top of the Commons Collections CollectionUtils, which stays reachable through this
 * class; the addAll calls below resolve to the inherited method.
 */
public class CollectionUtils extends org.apache.commons.collections.CollectionUtils {
	
	
	/**
	 * Returns the default both when the key is absent and when it maps to null. A non-String value
	 * throws ClassCastException.
	 */
	public static String getString( Map map, Object key, String defaultValue ) {
		String result = (String) map.get( key );
		if ( result == null ) {
			return defaultValue;
		}
		return result;
	}
	
	
	/**
	 * Same default rule as getString; a stored value that is not an Integer throws
	 * ClassCastException.
	 */
	public static Integer getInt( Map map, Object key, Integer defaultValue ) {
		Integer result = (Integer) map.get( key );
		if ( result == null ) {
			return defaultValue;
		}
		return result;
	}

	
	/**
	 * The int default is autoboxed, so the result is never null.
	 */
	public static Integer getInt( Map map, Object key, int defaultValue ) {
		Integer result = (Integer) map.get( key );
		if ( result == null ) {
			return defaultValue;
		}
		return result;
	}
	
	
	public static Hashtable getHashtable( Map map, Object key, Hashtable defaultValue ) {
		Hashtable result = (Hashtable) map.get( key );
		if ( result == null ) {
			return defaultValue;
		}
		return result;
	}
	

	public static Vector getVector( Map map, Object key, Vector defaultValue ) {
		Vector result = (Vector) map.get( key );
		if ( result == null ) {
			return defaultValue;
		}
		return result;
	}

	
	public static Collection<String> add( Collection<String> collection, StringTokenizer tokenizer  ) {
		while ( tokenizer.hasMoreTokens() ) {
			collection.add( tokenizer.nextToken() );
		}
		return collection;
	}
	

	public static <T> Collection<T> add( Collection<T> collection, Iterator<T> iterator ) {
		while ( iterator.hasNext() ) {
			collection.add( iterator.next() );
		}
		return collection;
	}
	
	
	/**
	 * Removes all occurrences of the given object value.
	 *
	 */
	public static <K,V> List<K> removeAll( Map<K,V> map, V object ) {
		// The keys are collected first, so the map is not changed while its key set is being
		// iterated.
		List<K> list = findAll( map, object );
		Iterator iterator = list.iterator();
		while ( iterator.hasNext() ) {
			map.remove( iterator.next() );
		}
		return list;
	}
	
	
	/**
	 * Return all keys associated with this object.
	 */
	public static <K,V> List<K> findAll( Map<K,V> map, V object ) {
		// Values are compared by identity (==), not equals, so an equal but distinct object is not
		// matched.
		ArrayList<K> list = new ArrayList<K>();
		for ( K key : map.keySet() ) {
			V currentObject = map.get( key );
			if ( currentObject == object ) {
				list.add( key );
			}
		}
		return list;
	}
	
	
	public static String toString( Collection<?> collection, String separator ) {
		return toString( collection.iterator(), separator );
	}


	public static String toString( Collection<?> collection, String separator, String indexNumberFormat ) {
		return toString( collection.iterator(), separator, indexNumberFormat );
	}
	
	
	public static String toString( Enumeration<?> enumeration, String separator ) {
		return toString( new EnumerationIterator( enumeration ), separator );
	}
	
	
	public static String toString( Enumeration<?> enumeration, String separator, String indexNumberFormat ) {
		return toString( new EnumerationIterator( enumeration ), separator, indexNumberFormat );
	}
	
	
	
	/**
	 * Return a string representation of the passed in iterator.
	 */
	public static String toString( Iterator<?> iterator, String separator ) {
		return toString( iterator, separator, null );
	}
	
	

	/**
	 * Return a string representation of the passed in iterator with a preceding index number.
	 *
	 * @param separator The optional separator used between the iteration elements.
	 * @param indexNumberFormat The optional number format to insert an index number preceding the iteration item. The
	 * number format is without expression and can for example be "00000:". If no format is given, no index numbers will
	 * be inserted. The used index starts at 0.
	 */
	public static String toString( Iterator<?> iterator, String separator, String indexNumberFormat ) {
		NumberFormat numberFormat = null;
		if ( indexNumberFormat != null ) {
			numberFormat = new DecimalFormat( indexNumberFormat );
		}
		// An empty iterator gives an empty string; the separator goes only between items, never
		// before the first one.
		StringBuffer result = new StringBuffer();
		boolean first = true;
		int index = 0;
		while ( iterator.hasNext() ) {
			if ( ! first ) {
				result.append( separator );
			}
			// The index advances only when a format is given. For example, format "00:" with
			// separator ", " gives "00: a, 01: b".
			if ( numberFormat != null ) {
				result.append( numberFormat.format( index ++ ) + " " );
			}
			result.append( iterator.next() );
			first = false;
		}
		return result.toString();
	}
	
	
	/**
	 * Return a string representation of the objects in the array.
	 * 
	 * @param items The array whose elements are added to the result.
	 * @param separator The separator string placed between the array elements.
	 * @return A string representation of this array.
	 */
	public static String toString( Object[] items, String separator ) {
		StringList result = new StringList( separator );
		for ( Object item : items ) {
			// Null items are rendered as "null" by the string concatenation.
			result.add( "" + item );
		}
		return result.toString();
	}
	
	

	/**
	 * Sums up all double values of the objects in this collection.
	 *
	 * @param collection A collection of Number objects.
	 */
	public static double sumDouble( Collection collection ) {
		// Every element must be a non-null Number, or the cast or the unboxing throws. An empty
		// collection sums to 0.
		double result = 0;
		Iterator iterator = collection.iterator();
		while ( iterator.hasNext() ) {
			result += ( (Number) iterator.next() ).doubleValue();
		}		
		return result;
	}
	
	
	/**
	 * Move selected entries up as far as possible.
	 * 
	 * @param list The list with the entries to be moved.
	 * @param selectedIndexes The indexes of the selected entries. Updated to the new positions.
	 */
	public static <T> void top( List<T> list, Set<Integer> selectedIndexes ) {
		// Each pass performs only the first swap of an unselected entry with the selected one
		// after it, then rescans from the start. The loop ends after a pass with no swap. Selected
		// {2} in four entries becomes {1}, then {0}.
		boolean finished = false;
		while ( ! finished && list.size() > 1 && selectedIndexes.size() > 0 ) {
			// Iterate over all objects in the list
			for ( int i = 0; i < list.size() - 1; i ++ ) {
				// Is the current object not selected, but the next one?
				if ( ! selectedIndexes.contains( i ) && selectedIndexes.contains( i + 1 ) ) {
					exchange( i, i + 1, list, selectedIndexes );
					break;
				}
				// This is reached only when no swap happened anywhere in the pass.
				if ( i == list.size() - 2 ) {
					finished = true;
				}
			}
		}
	}
	
	
	/**
	 * Move selected entries down as far as possible.
	 * 
	 * @param list The list with the entries to be moved.
	 * @param selectedIndexes The indexes of the selected entries. Updated to the new positions.
	 */
	public static <T> void bottom( List<T> list, Set<Integer> selectedIndexes ) {
		// This mirrors top, scanning from the end. A pass without a swap sets finished at i == 1.
		boolean finished = false;
		while ( ! finished && list.size() > 1 && selectedIndexes.size() > 0 ) {
			// Iterate over all objects in the list
			for ( int i = list.size() - 1; i > 0; i -- ) {
				// Is the current object not selected, but the next one?
				if ( ! selectedIndexes.contains( i ) && selectedIndexes.contains( i - 1 ) ) {
					exchange( i, i - 1, list, selectedIndexes );
					break;
				}
				if ( i == 1 ) {
					finished = true;
				}
			}
		}
	}
	

	/**
	 * Move selected entries up by one position.
	 * 
	 * @param list The list with the entries to be moved.
	 * @param selectedIndexes The indexes of the selected entries. Updated to the new positions.
	 */
	public static <T> void up( List<T> list, Set<Integer> selectedIndexes ) {
		// This is a single ascending pass, so a contiguous selected block moves by exactly one
		// place. {1,2} becomes {0,1}, and a selection already at index 0 stays put.
		if ( list.size() > 1 && selectedIndexes.size() > 0 ) {
			// Iterate over all objects in the list
			for ( int i = 0; i < list.size() - 1; i ++ ) {
				// Is the current object not selected, but the next one?
				if ( ! selectedIndexes.contains( i ) && selectedIndexes.contains( i + 1 ) ) {
					exchange( i, i + 1, list, selectedIndexes );
				}
			}
		}
	}
	
	
	/**
	 * Move selected entries down by one position.
	 * 
	 * @param list The list with the entries to be moved.
	 * @param selectedIndexes The indexes of the selected entries. Updated to the new positions.
	 */
	public static <T> void down( List<T> list, Set<Integer> selectedIndexes ) {
		// This is a single descending pass, the mirror of up. A selection already at the last
		// index stays put.
		if ( list.size() > 1 && selectedIndexes.size() > 0 ) {
			// Iterate over all objects in the list
			for ( int i = list.size() - 1; i > 0; i -- ) {
				// Is the current object not selected, but the next one?
				if ( ! selectedIndexes.contains( i ) && selectedIndexes.contains( i - 1 ) ) {
					exchange( i, i - 1, list, selectedIndexes );
				}
			}
		}
	}
	
	
	/**
	 * Swaps both the elements and their selection flags. Both flags are read before either one
	 * changes, so a swap between a selected and an unselected index moves the flag correctly.
	 */
	private static <T> void exchange( int index1, int index2, List<T> list, Set<Integer> selectedIndexes ) {
		T o1 = list.get( index1 );
		list.set( index1, list.get( index2 ) );
		list.set( index2, o1 );
		boolean selected1 = selectedIndexes.contains( index1 );
		boolean selected2 = selectedIndexes.contains( index2 );
		if ( selected1 ) {
			selectedIndexes.add( index2 );
		} else {
			selectedIndexes.remove( index2 );
		}
		if ( selected2 ) {
			selectedIndexes.add( index1 );
		} else {
			selectedIndexes.remove( index1 );
		}
	}
	
	
	/**
	 * Remove the elements with the given indexes from this list. Indexes of elements after the removal of one element
	 * will not change. That is, the indexes refer all to the original, unmodified list.
	 *
	 * @param indexes The indexes of entries in the list to be removed.
	 * @param target The list him self where the indexes entries shall be removed.
	 */
	public static void remove( List target, Collection<Integer> indexes ) {
		// Sorting ascending and subtracting the number already removed maps the original indexes
		// onto the shrinking list. Duplicate indexes collapse in the TreeSet. For example, {3,1}
		// on [a,b,c,d] removes index 1, then 3-1=2, leaving [a,c].
		SortedSet<Integer> sorted = new TreeSet<Integer>();
		sorted.addAll( indexes );
		int removed = 0;
		for ( int index : sorted ) {
			// index - removed is an int, so the positional List.remove(int) is called, not
			// remove(Object).
			target.remove( index - removed );
			removed += 1;
		}
	}
	
	
	/**
	 * Remove the elements with the given indexes from this list. Indexes of elements after the removal of one element
	 * will not change. That is, the indexes refer all to the original, unmodified list.
	 *
	 * @param indexes The indexes of entries in the list to be removed.
	 * @param target The list him self where the indexes entries shall be removed.
	 */
	public static void remove( ValueList target, Collection<Integer> indexes ) {
		// Same index shifting as the List overload above.
		SortedSet<Integer> sorted = new TreeSet<Integer>();
		sorted.addAll( indexes );
		int removed = 0;
		for ( int index : sorted ) {
			target.remove( index - removed );
			removed += 1;
		}
	}
	
	
	

	/**
	 * Return the entry with the given index from the iterator.
	 * 
	 * @param iterator The iterator over which to iterate and get the given entry.
	 * @param index The index of the entry to get.
	 */
	public static <T> T getByIndex( Iterator<T> iterator, int index ) {
		
		// Starting at -1 makes i the index of the entry read last. A negative index, or one past
		// the end, leaves i != index and throws.
		int i = -1;
		T entry = null;
		while ( i < index && iterator.hasNext() ) {
			i ++;
			entry = iterator.next();
		}
		
		if ( ( i < 0 ) || ( i != index ) ) {
			throw new ArrayIndexOutOfBoundsException( index );
		}
		
		return entry;
		
	}
	
	
	public static <T> T getByIndex( Collection<T> collection, int index ) {
		return getByIndex( collection.iterator(), index );
	}
	
	
	/**
	 * Remove all entries starting with that size.
	 */
	public static <T> void cutToSize( Collection<T> collection, int size ) {
		// Keeps the first size elements in iteration order. The collection is cleared and
		// refilled, so it must support clear and addAll.
		if ( collection.size() > size ) {
			List<T> temp = new ArrayList<T>( Math.min( size, collection.size() ) );
			for ( Iterator<T> iterator = collection.iterator(); iterator.hasNext() && ( temp.size() < size ); ) {
				temp.add( iterator.next() );
			}
			collection.clear();
			collection.addAll( temp );
		}
	}
	
	
	public static Collection<String> getEntriesStartingWith( Collection<?> entries, String text ) {
		return getEntriesStartingWith( (Iterable<?>) entries, text );
	}
	
	
	/**
	 * Null entries are skipped; other entries are compared by their toString.
	 */
	public static Collection<String> getEntriesStartingWith( Iterable<?> entries, String text ) {
		List<String> result = new ArrayList<String>();
		for ( Object entry : entries ) {
			if ( entry != null ) {
				String name = entry.toString();
				if ( name.startsWith( text ) ) {
					result.add( name );
				}
			}
		}
		return result;
	}
	
	
	public static Collection<String> getEntriesMatching( Collection<?> entries, String regex ) {
		return getEntriesMatching( (Iterable<?>) entries, regex );
	}
	
	
	public static Collection<String> getEntriesMatching( Iterable<?> entries, String regex ) {
		// matches() requires the whole string to match, not just a part of it.
		Pattern pattern = Pattern.compile( regex );
		List<String> result = new ArrayList<String>();
		for ( Object entry : entries ) {
			if ( entry != null ) {
				String name = entry.toString();
				if ( pattern.matcher( name ).matches() ) {
					result.add( name );
				}
			}
		}
		return result;
	}
	
	
	public static boolean contains( ValueList collection, Value value, boolean considerLinkCaptions ) {
		// A null value is never reported as contained.
		if ( value.isNull() ) {
			return false;
		}
		if ( ! considerLinkCaptions ) {
			return collection.contains( value );
		} else {
			for ( Iterator iterator = collection.iterator(); iterator.hasNext(); ) {
				Value currentValue = (Value) iterator.next();
				if ( currentValue.equals( value ) ) {
					return true;
				} else {
					// Type 8: document link value
					if ( ( ! currentValue.isNull() ) && ( currentValue.getType() == 8 ) ) {
						// Maybe a caption change happened - check against the new caption
						String caption = currentValue.documentLinkValue().checkCaption();
						// A document link entry also counts as a match when its checked caption
						// equals the string of value.
						if ( StringUtils.equal( caption, value.stringValue(), true, false, false ) ) {
							return true;
						}
					}
				}
			}
			return false;
		} 
	}
	
	
	/**
	 * Put the value from an arbitrary key into a map. Collection values will be put as
	 * name.0, name.1, etc.
	 */
	public static void value2Map( String name, Value value, Map<String,String> target, boolean setNullValues ) {
		// Type 7: collection value
		if ( value.getType() == 7 ) {
			// Stale name.N keys are removed first, so a shorter list does not leave entries from a
			// longer one behind.
			for ( String entry : getEntriesStartingWith( target.keySet(), name + "." ) ) {
				target.remove( entry );
			}
			ValueList valueList = value.collectionValue();
			for ( int i = 0; i < valueList.size(); i ++ ) {
				Value entry = valueList.get( i );
				// Skipped null entries leave gaps in the indexes, such as name.0 and name.2 with
				// no name.1.
				if ( setNullValues || ! entry.isNull() ) {
					target.put( name + "." + i, entry.stringValue() );
				}
			}
		} else {
			if ( ! value.isNull() ) {
				target.put( name, value.stringValue() );
			} else {
				if ( setNullValues ) {
					target.put( name, value.stringValue() );
				} else {
					target.remove( name );
				}
			}
		}
	}
	
	
	/**
	 * Read the value of a key from a map. Collection values will be read from
	 * name.0, name.1, etc.
	 */
	public static Value map2Value( Map<?,?> source, String name ) {
		// An exact key takes precedence over indexed keys of the same name.
		if ( source.containsKey( name ) ) {
			return new Value( "" + source.get( name ) );
		} else {
			Collection<String> indexedEntries = getEntriesStartingWith( source.keySet(), name + "." );
			if ( indexedEntries.size() == 0 ) {
				return new Value( (byte) 0 );
			} else {
				// The TreeMap orders indexes numerically, so name.10 comes after name.2, and gaps
				// are closed in the resulting list.
				TreeMap<Integer,Value> sorted = new TreeMap<Integer,Value>();
				for ( String indexedName : indexedEntries ) {
					int sep = indexedName.indexOf( '.' );
					int index = Value.toInt( indexedName.substring( sep + 1 ) );
					sorted.put( index, new Value( "" + source.get( indexedName ) ) );
				}
				ValueList collection = new ValueList();
				for ( Value value : sorted.values() ) {
					collection.add( value );
				}
				return new Value( collection );
			}
		}
	}
	

	/**
	 * Merge two lists, that have a common subset of entries. Entries only in the second list are inserted after the
	 * nearest preceding entry that is contained in the first list.
	 */
	public static <T> List<T> merge( List<T> list1, List<T> list2 ) {
		
		// Each entry found only in list2 is grouped under its merge parent in list1. Equality uses
		// equals and hashCode.
		Map<T,List<T>> allChildren = new HashMap<T,List<T>>();
		for ( T entry2 : list2 ) {
			if ( ! list1.contains( entry2 ) ) {
				T entry1 = findMergeParent( entry2, list1, list2 );
				List<T> children = allChildren.get( entry1 );
				if ( children == null ) {
					children = new ArrayList<T>();
					allChildren.put( entry1, children );
				}
				children.add( entry2 );
			}
		}
		
		List<T> result = new ArrayList<T>();
		// For example, list1 [a,c] and list2 [a,b,c,d] give [a,b,c,d]: b follows a and d follows
		// c.
		for ( T entry1 : list1 ) {
			result.add( entry1 );
			List<T> children = allChildren.get( entry1 );
			if ( children != null ) {
				for ( T child : children ) {
					result.add( child );
				}
			}
		}
		return result;
		
	}
	
	
	/**
	 * Walks backwards through list2 to the nearest entry that is also in list1. An entry with no
	 * such predecessor goes after the last entry of list1.
	 */
	private static <T> T findMergeParent( T entry2, List<T> list1, List<T> list2 ) {
		if ( list1.contains( entry2 ) ) {
			return entry2;
		} else {
			int index2 = list2.indexOf( entry2 );
			if ( index2 == 0 ) {
				return list1.get( list1.size() - 1 );
			} else {
				index2 --;
				return findMergeParent( list2.get( index2 ), list1, list2 );
			}
		}
	}
	


	public static <T> ArrayList<T> asList( Iterator<T> iterator ) {
		ArrayList<T> list = new ArrayList<T>();
		addAll( list, iterator );
		return list;
	}
	
	
	public static <T> ArrayList<T> asList( Iterable<T> iterable ) {
		ArrayList<T> list = new ArrayList<T>();
		addAll( list, iterable.iterator() );
		return list;
	}
	
	
	/**
	 * Move an entry from an old position in a list to a new position.
	 * 
	 * @param list The list
	 * @param from The old position
	 * @param to The new position
	 */
	public static <T> List<T> moveBefore( List<T> list, int from, int to ) {
		// Removing from an earlier index shifts the target down by one. For example, [a,b,c,d]
		// with from 0 and to 2 gives [b,a,c,d], so a lands before c.
		if ( from != to ) {
			T entry = list.remove( from );
			if ( from < to ) {
				to -= 1;
			}
			list.add( to, entry );
		}
		return list;
	}
	
	
	public static <T extends Comparable<? super T>> List<T> sort( List<T> list ) {
		Collections.sort( list );
		return list;
	}
	
	
	public static <T extends Comparable<? super T>> List<T> sort( List<T> list, Comparator<T> comparator ) {
		Collections.sort( list, comparator );
		return list;
	}
	
	
	@Deprecated
	public static DateList<Double> getAll( DateList<Double> dateList, PersonDayTime startDay, PersonDayTime endDay ) {
		
		Date startDate = startDay != null ? startDay.getDay() : null;
		Date endDate = endDay != null ? endDay.getDay() : null;
		
		DateList<Double> result = dateList.getAll( startDate, endDate );
		
		if ( ( startDate != null )
			&& ( endDate != null )
			&& startDate.equals( endDate ) ) {
			
			// A negative span is clamped to 0. For example, start 0.25 and end 0.75 on the same
			// day weight that day by 0.5.
			double dayPart = Math.max( 0, endDay.getPersonTime() - startDay.getPersonTime() );
			if ( result.containsKey( startDate ) ) {
				double dayValue = result.get( startDate );
				result.put( startDate, dayValue * dayPart );
			}
			
		} else {
		
			if ( ( startDate != null ) && ( result.containsKey( startDate ) ) ) {
				if ( result.containsKey( startDate ) ) {
					double startValue = result.get( startDate );
					// The start day counts only the part after the start time: time 0.25 keeps
					// 0.75 of the value.
					double startPart =  1 - startDay.getPersonTime();
					result.put( startDate, startValue * startPart );
				}
			}
			
			if ( ( endDate != null ) && ( result.containsKey( endDate ) ) ) {
				if ( result.containsKey( endDate ) ) {
					double endValue = result.get( endDate ) ;
					double endPart = endDay.getPersonTime();
					result.put( endDate, endValue * endPart );
				}
			}
		
		}
		
		return result;
		
	}
	
	
	public static double sumAll( DateList<Double> dateList, PersonDayTime startDay, PersonDayTime endDay ) {
		
		// The weighting rules are the same as in getAll, but the values are only summed and
		// dateList is never written.
		Date startDate = startDay != null ? startDay.getDay() : null;
		Date endDate = endDay != null ? endDay.getDay() : null;
		
		if ( ( startDate != null )
			&& ( endDate != null )
			&& startDate.equals( endDate ) ) {
			
			double dayPart = Math.max( 0, endDay.getPersonTime() - startDay.getPersonTime() );
			if ( dateList.containsKey( startDate ) ) {
				double dayValue = dateList.get( startDate );
				return dayValue * dayPart;
			} else {
				return 0.0;
			}
			
		} else {
		
			double result = 0.0;
			
			Predicate insideRange = new InsideRangePredicate<Date>( new SimpleRange<Date>( startDate, true, endDate, true ) );
			
			for ( Iterator<Date> iterator = IteratorUtils.filteredIterator( dateList.keySet().iterator(), insideRange ); iterator.hasNext(); ) {
				
				Date date = iterator.next();
				double value = dateList.get( date );
				
				// Only the two boundary days are weighted; every day strictly inside the range
				// counts in full. For example, value 8 with start time 0.25 adds 6.
				if ( ( startDate != null ) && date.equals( startDate ) ) {
					
					double startPart =  1 - startDay.getPersonTime();
					result += value * startPart;
					
				} else if ( ( endDate != null ) && ( date.equals( endDate ) ) ) {
					
					double endPart = endDay.getPersonTime();
					result += value * endPart;
					
				} else {
					
					result += value;
					
				}
				
			}
			
			return result;
			
		}
		
	}
	
	
	/**
	 * This consumes the iterator.
	 */
	public static int count( Iterator iterator ) {
		int result = 0;
		while ( iterator.hasNext() ) {
			result ++;
			iterator.next();
		}
		return result;
	}
	
	
	/**
	 * Splits a collection into parts with the given amount of elements per part.
	 * 
	 * @param maxElementsPerPart The amount of elements per part. That is: If this is 100 and the input collection has 102
	 * elements, the result collection has 2 parts, with the first part having 100 and the second having 2 elements. 
	 */
	public static <T> Collection<Collection<T>> split( Collection<T> collection, int maxElementsPerPart ) {
		
		// The first part is created up front, so an empty input yields one empty part rather than
		// none.
		Collection<Collection<T>> result = new ArrayList<Collection<T>>();
		Collection<T> part = new ArrayList<T>();
		result.add( part );
		
		for ( T element : collection ) {
			if ( part.size() >= maxElementsPerPart ) {
				part = new ArrayList<T>();
				result.add( part );
			}
			part.add( element );
		}
		
		return result;
		
	}
	
	
	
	
}
