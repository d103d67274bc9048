package com.cyteto.v20.util;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Compares the entries (files and directories) directly inside two directories by name.
 */
public class DirDiff {

	private final SortedSet<String> leftOnly = new TreeSet<String>();

	private final SortedSet<String> rightOnly = new TreeSet<String>();

	private final SortedSet<String> both = new TreeSet<String>();


	/**
	 * A directory that does not exist counts as empty.
	 */
	public DirDiff( File left, File right ) {
		SortedSet<String> leftNames = names( left );
		SortedSet<String> rightNames = names( right );
		for( String name : leftNames ) {
			if( rightNames.contains( name ) ) {
				both.add( name );
			}
			else {
				leftOnly.add( name );
			}
		}
		for( String name : rightNames ) {
			if( !leftNames.contains( name ) ) {
				rightOnly.add( name );
			}
		}
	}


	private static SortedSet<String> names( File dir ) {
		String[] names = dir.list();
		return names == null ? new TreeSet<String>() : new TreeSet<String>( Arrays.asList( names ) );
	}


	/**
	 * @return names only in the left directory, sorted
	 */
	public SortedSet<String> getLeftOnly() {
		return Collections.unmodifiableSortedSet( leftOnly );
	}


	/**
	 * @return names only in the right directory, sorted
	 */
	public SortedSet<String> getRightOnly() {
		return Collections.unmodifiableSortedSet( rightOnly );
	}


	/**
	 * @return names in both directories, sorted
	 */
	public SortedSet<String> getBoth() {
		return Collections.unmodifiableSortedSet( both );
	}

}
