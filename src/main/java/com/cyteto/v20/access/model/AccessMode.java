/*
 * Fixed set of access-mode constants, each with an ordinal used for ordering, name lookup,
 * serialization and conversion from legacy byte codes. Each constructor call takes the next value
 * of a static counter, so the fourteen constants get ordinals 0 to 13 in declaration order. VALS
 * lists them in that same order, so an ordinal indexes back to its constant.
 */
package com.cyteto.v20.access.model;

import java.io.ObjectStreamException;
import java.io.Serializable;

public class AccessMode implements Comparable, Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;
	private static int nextOrdinal = 0;
	private final int	ordinal = nextOrdinal++;

	private AccessMode( String name ) {
		this.name = name;
	}

	public String getName() {return name;}
	public String toString() { return getName(); }

	/**
	 * The ordinal difference is negative when this mode is declared earlier, e.g. OWNER (3)
	 * against FRIEND (5) gives -2; an argument that is not an AccessMode fails the cast.
	 */
	public int compareTo( Object object ) { return ordinal - ((AccessMode)object).ordinal; }

	public static final AccessMode UNEVALUATED				= new AccessMode("UNEVALUATED");
	public static final AccessMode STATIC_ACCESS_RIGHTS	= new AccessMode("STATIC_ACCESS_RIGHTS");
	public static final AccessMode NO_ACCESS_RIGHTS		= new AccessMode("NO_ACCESS_RIGHTS");
	public static final AccessMode OWNER					= new AccessMode("OWNER");
	public static final AccessMode RELATIVE				= new AccessMode("RELATIVE");
	public static final AccessMode FRIEND					= new AccessMode("FRIEND");
	public static final AccessMode GENERAL_RELATIVE		= new AccessMode("GENERAL_RELATIVE");
	public static final AccessMode GENERAL_FRIEND			= new AccessMode("GENERAL_FRIEND");
	public static final AccessMode SERVER_DYNAMIC			= new AccessMode("SERVER_DYNAMIC");
	public static final AccessMode APPLICATION_DYNAMIC	= new AccessMode("APPLICATION_DYNAMIC");
	public static final AccessMode ACCESS_RESTRICTION		= new AccessMode("ACCESS_RESTRICTION");
	public static final AccessMode OTHER					= new AccessMode("OTHER");
	public static final AccessMode NO_CREDENTIALS			= new AccessMode("NO_CREDENTIALS" );
	public static final AccessMode CREDENTIALS				= new AccessMode("CREDENTIALS" );



	/**
	 * This order must match the declaration order, because readResolve looks constants up by
	 * ordinal.
	 */
	private static final AccessMode VALS[]				= {
		UNEVALUATED, STATIC_ACCESS_RIGHTS, NO_ACCESS_RIGHTS, OWNER, RELATIVE, FRIEND,
			GENERAL_RELATIVE, GENERAL_FRIEND, SERVER_DYNAMIC, APPLICATION_DYNAMIC, ACCESS_RESTRICTION,
				OTHER, NO_CREDENTIALS, CREDENTIALS
	};


	/**
	 * Replaces a deserialized copy with the constant of the same ordinal, so comparing with ==
	 * against the constants still works after deserialization.
	 */
	private Object readResolve()  throws ObjectStreamException  { return VALS[ordinal]; }


	/**
	 * Exact, case-sensitive match on the name; an unknown or null name raises
	 * ClassNotFoundException.
	 */
	public static AccessMode forName( String s ) throws ClassNotFoundException {
		for ( int i = 0; i < VALS.length; i++ ) {
			if ( VALS[i].name.equals(s) ) return VALS[i];
		}
		throw new ClassNotFoundException( "Invalid access mode: '" + s + "'" );
	}



	/**
	 * Converts old byte-based storage value to new level code.
	 *
	 * @param level
	 * @return
	 */
	public static AccessMode fromLegacy( byte level ) {
		// Codes -1 and 1 to 10 map to the first eleven constants, e.g. 4 gives RELATIVE; 0, 11 and
		// every other byte give OTHER, so NO_CREDENTIALS and CREDENTIALS are never returned.
		if ( level == -1 ) return UNEVALUATED;
		if ( level == 1 ) return STATIC_ACCESS_RIGHTS;
		if ( level == 2 ) return NO_ACCESS_RIGHTS;
		if ( level == 3 ) return OWNER;
		if ( level == 4 ) return RELATIVE;
		if ( level == 5 ) return FRIEND;
		if ( level == 6 ) return GENERAL_RELATIVE;
		if ( level == 7 ) return GENERAL_FRIEND;
		if ( level == 8 ) return SERVER_DYNAMIC;
		if ( level == 9 ) return APPLICATION_DYNAMIC;
		if ( level == 10 ) return ACCESS_RESTRICTION;
		return OTHER;
	}





}
