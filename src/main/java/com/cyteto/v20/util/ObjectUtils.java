package com.cyteto.v20.util;

import com.cyteto.v20.document.Value;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Null checks and comparisons for any object. "Null" here also covers an empty string, array,
 * collection or map, and a Value that holds no value.
 */
public class ObjectUtils {

	public static boolean isNull( Object o ) {
		if( o == null ) {
			return true;
		}
		if( o instanceof CharSequence ) {
			return ( (CharSequence) o ).length() == 0;
		}
		if( o instanceof Value ) {
			return ( (Value) o ).isNull();
		}
		if( o instanceof Collection ) {
			return ( (Collection<?>) o ).isEmpty();
		}
		if( o instanceof Map ) {
			return ( (Map<?, ?>) o ).isEmpty();
		}
		if( o.getClass().isArray() ) {
			return Array.getLength( o ) == 0;
		}
		return false;
	}


	public static boolean isNotNull( Object o ) {
		return !isNull( o );
	}


	/**
	 * True if at least one of the objects is null (see {@link #isNull(Object)}).
	 */
	public static boolean areNull( Object... objects ) {
		if( objects == null ) {
			return true;
		}
		for( Object o : objects ) {
			if( isNull( o ) ) {
				return true;
			}
		}
		return false;
	}


	public static boolean areNull( Iterable<Object> objects ) {
		if( objects == null ) {
			return true;
		}
		for( Object o : objects ) {
			if( isNull( o ) ) {
				return true;
			}
		}
		return false;
	}


	/**
	 * True if none of the objects is null (see {@link #isNull(Object)}).
	 */
	public static boolean areNotNull( Object... objects ) {
		return !areNull( objects );
	}


	public static boolean areNotNull( Iterable<Object> objects ) {
		return !areNull( objects );
	}


	/**
	 * Compares with equals.
	 *
	 * @param nullEqualsNull whether two null references count as equal
	 */
	public static boolean equal( Object o1, Object o2, boolean nullEqualsNull ) {
		if( o1 == null && o2 == null ) {
			return nullEqualsNull;
		}
		if( o1 == null || o2 == null ) {
			return false;
		}
		return o1.equals( o2 );
	}


	/**
	 * Lists the fields of the object, one per line.
	 */
	public static String debug( Object object ) {
		if( object == null ) {
			return null;
		}
		return ToStringBuilder.reflectionToString( object, ToStringStyle.MULTI_LINE_STYLE );
	}

}
