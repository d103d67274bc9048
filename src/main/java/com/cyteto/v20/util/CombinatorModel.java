package com.cyteto.v20.util;

/**
 * The sets whose elements a {@link Combinator} combines: one element of each set per combination.
 */
public interface CombinatorModel {

	int numberOfSets();

	int sizeOfSet( int index );

}
