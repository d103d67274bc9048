package com.cyteto.v20.util;

/**
 * Enumerates every combination of one element index per set of a {@link CombinatorModel}, like an
 * odometer: the last set changes fastest. With sets of size 2 and 3 the combinations are {0,0},
 * {0,1}, {0,2}, {1,0}, {1,1}, {1,2}. If any set is empty there is no combination at all.
 */
public class Combinator {

	private final CombinatorModel model;

	/**
	 * The next combination to hand out, or null when all have been returned.
	 */
	private int[] next;


	public Combinator( CombinatorModel model ) {
		this.model = model;
		int count = model.numberOfSets();
		next = new int[count];
		for( int i = 0; i < count; i++ ) {
			if( model.sizeOfSet( i ) <= 0 ) {
				next = null;
				break;
			}
		}
	}


	public boolean hasMore() {
		return next != null;
	}


	/**
	 * @return the indexes of the current combination, one per set
	 * @throws java.util.NoSuchElementException when there is no more combination
	 */
	public int[] nextCombination() {
		if( next == null ) {
			throw new java.util.NoSuchElementException();
		}
		int[] result = next.clone();
		int i = next.length - 1;
		while( i >= 0 ) {
			next[i]++;
			if( next[i] < model.sizeOfSet( i ) ) {
				break;
			}
			next[i] = 0;
			i--;
		}
		// All positions wrapped around: the last combination has been returned.
		if( i < 0 ) {
			next = null;
		}
		return result;
	}

}
