package com.cyteto.v20.document.anonymizer;

import com.cyteto.v20.util.StringUtils;

import java.io.ObjectStreamException;
import java.io.Serializable;

import org.apache.commons.lang3.RandomStringUtils;

/**
 * Transformation of texts.
 */
public class Transformation implements Comparable, Serializable {
	
	
	
	private final String name;
	/**
	 * Ordinals are handed out in construction order, so the constants below get 0 to 3 in the
	 * order they are declared.
	 */
	private static int nextOrdinal = 0;
	private final int ordinal = nextOrdinal ++;
	
	
	
	private Transformation( String name ) {
		this.name = name;
	}
	
	
	
	public String getName(){
		return name;
	}

	
	
	public String toString(){
		return getName();
	}
	
	
	
	public int compareTo( Object other ){
		// Orders by declaration order; any argument other than a Transformation throws
		// ClassCastException.
		return ordinal - ((Transformation)other).ordinal;
	}

	
	
	public final static Transformation CLEAR = new Transformation("CLEAR");

	
	public final static Transformation SCRAMBLE = new Transformation("SCRAMBLE");

	
	public final static Transformation XXX = new Transformation("XXX");

	
	public final static Transformation RANDOM = new Transformation("RANDOM");

	
	/**
	 * Must list the constants in declaration order, because readResolve uses the ordinal as the
	 * index.
	 */
	private static final Transformation[] VALS = new Transformation[] {CLEAR, SCRAMBLE, XXX, RANDOM};

	
	/**
	 * Returns the canonical constant after deserialization so that the identity checks in
	 * transform keep matching.
	 */
	private Object readResolve() throws ObjectStreamException {
		return VALS[ordinal];
	}

	
	/**
	 * Exact, case-sensitive match on the name.
	 */
	public static Transformation forName( String name ) throws ClassNotFoundException {
		for ( int i=0; i<VALS.length; i++ ) {
			if ( VALS[i].name.equals( name ) ) {
				return VALS[i];
			}
		}
		throw new ClassNotFoundException( "Invalid transformation of values: '" + name +"'" );
	}

	
	/**
	 * Transforms the given original string into a new new string based on the transformation.
	 * @param original the original string to replace.
	 * @param keepCase if true, replacement strings are built such that the case does not change.
	 * @param keepSpaces if true, spaces remain.
	 * @return never null or containing null characters.
	 */
	public String transform( String original, boolean keepCase, boolean keepSpaces ){
		if ( this == CLEAR ) {
			return "";
		} else
		if ( this == SCRAMBLE ) {
			return StringUtils.scramble(original, keepCase, keepSpaces);
		} else
		if ( this == XXX ) {
			return StringUtils.hide(original, 'X', keepCase, keepSpaces);
		} else { // RANDOM
			// Same length as the original but letters only; keepCase and keepSpaces are not
			// applied here.
			return RandomStringUtils.random(original.length(), true, false); 
		}
	}
	
	
	
}
