package com.cyteto.v20.document;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

/**
 * This class was first used by query to match fields against values. Now,
 *   there is a class Operator which does that, and one might consider
 *   taking that out.
 * Also, a comparison also sometimes refers to the whole document, too,
 *   not only fields. Therefore, there is a target that may be any abstract
 *   value - and this can be represented by a subclass.
 * @deprecated
 */
@Deprecated
public class ComparatorEnum implements Comparable, Serializable {

	private final String name;

	/**
	 * This counter must be declared before the constants. Each constant's ordinal is then its
	 * position in declaration order, starting at 0.
	 */
	private static int nextOrdinal = 0;

	private final int ordinal;
	{
		ordinal = nextOrdinal++;
	}

	private ComparatorEnum(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return getName();
	}

	@Override
	public int compareTo(Object o) {
		// Ordering follows declaration order. The subtraction cannot overflow because ordinals are
		// small and non-negative.
		return ordinal - ((ComparatorEnum) o).ordinal;
	}

	public static final ComparatorEnum LESS 			= new ComparatorEnum("<");
	public static final ComparatorEnum LESS_OR_EQUAL 	= new ComparatorEnum("<=");
	public static final ComparatorEnum EQUAL 			= new ComparatorEnum("=");
	public static final ComparatorEnum NOT_EQUAL 		= new ComparatorEnum("!=");
	public static final ComparatorEnum GREATER_OR_EQUAL = new ComparatorEnum(">=");
	public static final ComparatorEnum GREATER 			= new ComparatorEnum(">");
	public static final ComparatorEnum STARTS_WITH 		= new ComparatorEnum("~*");
	public static final ComparatorEnum ENDS_WITH 		= new ComparatorEnum("*~");
	public static final ComparatorEnum CONTAINS 		= new ComparatorEnum("~");
	public static final ComparatorEnum CONTAINS_ONE 	= new ComparatorEnum("contains");
	public static final ComparatorEnum LINKS_TO = new ComparatorEnum("->");

	/**
	 * This array must list the constants in exactly their declaration order. readResolve uses the
	 * ordinal as an index, so deserialization returns the shared instance.
	 */
	private static final ComparatorEnum[] VALS = {
		LESS,
		LESS_OR_EQUAL,
		EQUAL,
		NOT_EQUAL,
		GREATER_OR_EQUAL,
		GREATER,
		STARTS_WITH,
		ENDS_WITH,
		CONTAINS,
		CONTAINS_ONE,
		LINKS_TO
	};

	/**
	 * Makes a deserialized comparator resolve to the existing constant, so == comparisons such as
	 * those in getValueComparator keep working.
	 */
	private Object readResolve() throws ObjectStreamException {
		return VALS[ordinal];
	}

	public static ComparatorEnum forName(String name) throws ClassNotFoundException {
        for (int i=0; i<VALS.length; i++) {
            if (VALS[i].name.equals(name)) {
                return VALS[i];
            }
        }
        // An unknown name throws instead of returning null.
        throw new ClassNotFoundException("Invalid comparator name: '"+name+"'");
	}

	/**
	 * Maps this comparator to the corresponding Value comparator code.
	 */
	public byte getValueComparator() {
		// A constant added to the class must also be added here, or this method throws for it.
		if (this == LESS) {
			return 2;
		} else if (this == LESS_OR_EQUAL) {
			return 3;
		} else if (this == EQUAL) {
			return 0;
		} else if (this == NOT_EQUAL) {
			return 1;
		} else if (this == GREATER_OR_EQUAL) {
			return 5;
		} else if (this == GREATER) {
			return 4;
		} else if (this == STARTS_WITH) {
			return 6;
		} else if (this == ENDS_WITH) {
			return 7;
		} else if (this == CONTAINS) {
			return 8;
		} else if (this == CONTAINS_ONE) {
			return 9;
		} else if (this == LINKS_TO) {
			return 10;
		} else {
			throw new RuntimeException(toString());
		}
	}

	public static List getAll() {
		return Arrays.asList(VALS);
	}

}
