/*
 * Substitutes literal text for each '?' in an SQL string. The constructor counts the question
 * marks and detects insert statements. replace records text by 1-based position, and prepare
 * rebuilds the string by splitting on '?' and inserting each recorded text in order. prepare
 * throws if any position it reaches has no replacement.
 */
package com.cyteto.v20.datastore.sql;

import com.cyteto.v20.util.DataTokenizer;

import java.util.HashMap;
import java.util.Map;

public class PreparedString {

	protected String				unprepared;

	protected Map<Integer, String>	replacements;

	private boolean					isInsert;

	private int						size;

	public PreparedString (final String unprepared) {
		this.unprepared = unprepared;
		// Leading whitespace and letter case are ignored, so "  INSERT into t ..." counts as an
		// insert.
		this.isInsert = unprepared.trim().toLowerCase().startsWith ("insert");
		this.size = 0;
		// Counts every '?' character, including any inside quoted literals.
		for (int i = 0; i < unprepared.length(); i++) {
			if (unprepared.charAt (i) == '?') size++;
		}
	}

	public int size () {
		return size;
	}

	public String getUnprepared () {
		return unprepared;
	}

	/**
	 * Replace a question-mark in the unprepared string with a content. The leftmost QM is 1,
	 * the next is 2 (not 0, like with ResultSets).
	 * 
	 * @param index
	 * @param text
	 */
	public void replace (final int index, final String text) {
		// Valid positions run from 1 to size. "a=? and b=?" accepts only 1 and 2.
		if (index < 1 || index > size) {
			throw new ArrayIndexOutOfBoundsException ("Assertion failed: index " + index
								+ " is not available in unprepared. Unprepared=" + unprepared
								+ " Replacement=" + text
								+ " Size=" + size);
		}
		if (replacements == null) replacements = new HashMap<Integer, String>();
		replacements.put (index, text);
	}

	/**
	 * Returns the string with question marks replaced.
	 * 
	 * @return the prepared string
	 */
	public String prepare () {
		String prepared = "";

		DataTokenizer cutter = new DataTokenizer (unprepared, "?");

		// The first token is the text before the first '?'. Each later token is joined after the
		// replacement numbered i.
		if (cutter.hasMoreTokens()) prepared = cutter.nextToken();

		int i = 1;
		while (cutter.hasMoreTokens()) {

			if (replacements == null) {
				throw new NullPointerException ("Assertion failed: No replacement was given for '?' number " + i + " in '" + unprepared
									+ "'");
			}

			String text = replacements.get (i);
			if (text == null) {
				throw new NullPointerException ("Assertion failed: No replacement was given for '?' number " + i + " in '" + unprepared
									+ "'");
			}

			prepared += text;
			i++;
			prepared += cutter.nextToken();
		}

		// A '?' at the very end of the string is filled here, separately from the loop. For
		// example, "x=?" with replacement 1 set to "5" gives "x=5".
		if (unprepared.endsWith ("?")) {
			if (replacements == null) {
				throw new NullPointerException ("Assertion failed: No replacement was given for '?' number " + i + " in '" + unprepared
									+ "'");
			}

			String text = replacements.get (i);
			if (text == null) {
				throw new NullPointerException ("Assertion failed: No replacement was given for '?' number " + i + " in '" + unprepared
									+ "'");
			}

			prepared += text;
		}

		return prepared;
	}

	public boolean isInsert () {
		return isInsert;
	}

}
