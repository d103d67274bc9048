package com.cyteto.v20.consolidator.optimizer;

import com.cyteto.v20.util.Combinator;
import com.cyteto.v20.util.CombinatorModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Combines a number of integers ranges into a set of combinations
 *
 */
public class RangeCombinator implements CombinatorModel {
	
	private List[] sets;
	private Combinator combinator;


	/**
	 * Init the combinator
	 * 
	 * @param ranges for example { 10, 10, 10 } for a set of three elements with 10 options each.
	 * @param limit the maximum number of values
	 */
	public RangeCombinator( int[] ranges, int limit ) {
		// Every combination needs at least one index from each range.
		if( limit < ranges.length ) {
			throw new RuntimeException( "No combination possible if limit < ranges.length" );
		}
		//
		// 1. create list of combinations
		//
		// The limit is distributed over the ranges, keeping at least one
		// value for each of the following ranges. Each range is then split
		// into chunks of at most rangeMax[i] indexes.
		//
		int distributable = limit;
		int[] rangeMax = new int[ranges.length]; 
		// Each range keeps one unit of the limit for every range after it. Example: {50, 50} with
		// limit 30 gives rangeMax {29, 1}. The first range becomes 2 chunks, the second 50, which
		// makes 100 combinations of at most 30 indexes. {10, 10, 10} with 30 gives {10, 10, 10},
		// one combination.
		for( int i = 0; i < ranges.length; i++ ) {
			int available = distributable - (ranges.length - (i+1));
			rangeMax[i] = Math.min( ranges[i], available );
			distributable -= rangeMax[i];
		}
		sets = new List[ranges.length];
		for( int i = 0; i < ranges.length; i++ ) {
			sets[i] = new ArrayList();
			List currentList = null;
			// A range of size 0 yields an empty set. Otherwise the chunks hold consecutive
			// indexes, and the last chunk may be shorter than rangeMax.
			for( int j = 0; j < ranges[i]; j++ ) {
				if( currentList == null ) {
					currentList = new ArrayList();
					sets[i].add( currentList );
				}
				currentList.add( j );
				if( currentList.size() == rangeMax[i] ) {
					currentList = null;
				}
			}
		}
		//
		// 2. feed into combinator
		//
		combinator = new Combinator( this );
	}
	

	@Override
	public int numberOfSets() {
		return sets.length;
	}

	@Override
	public int sizeOfSet( int index ) {
		return sets[index].size();
	}
	
	
	public boolean hasNext() {
		return combinator.hasMore();
	}
	
	
	@SuppressWarnings({ "unchecked" })
	public List[] next() {
		int[] combination = combinator.nextCombination();
		List[] result = new List[sets.length];
		for( int i = 0; i < sets.length; i++ ) {
			// combination[i] selects one chunk from set i.
			result[i] = ( List )sets[i].get( combination[i] );
		}
		return result;
	}

	
	
}
