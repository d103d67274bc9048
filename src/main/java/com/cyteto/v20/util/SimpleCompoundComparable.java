package com.cyteto.v20.util;

/**
 * A {@link SimpleCompoundKey} whose parts are compared in order: the first differing part decides.
 * Null sorts before any value, and a key that is a prefix of another sorts first, so the key with no
 * parts is the smallest. Parts that cannot be compared with each other are compared by their text.
 */
public class SimpleCompoundComparable extends SimpleCompoundKey implements CompoundComparable {

	private static final long serialVersionUID = 1L;


	public SimpleCompoundComparable( Object... keys ) {
		super( keys );
	}


	@Override
	public int compareTo( CompoundComparable o ) {
		if( !( o instanceof SimpleCompoundKey ) ) {
			throw new ClassCastException( "Cannot compare with " + o );
		}
		SimpleCompoundKey other = (SimpleCompoundKey) o;
		int length = Math.min( size(), other.size() );
		for( int i = 0; i < length; i++ ) {
			int result = compare( get( i ), other.get( i ) );
			if( result != 0 ) {
				return result;
			}
		}
		return Integer.compare( size(), other.size() );
	}


	@SuppressWarnings( { "unchecked", "rawtypes" } )
	private static int compare( Object a, Object b ) {
		if( a == b ) {
			return 0;
		}
		if( a == null ) {
			return -1;
		}
		if( b == null ) {
			return 1;
		}
		if( a instanceof Comparable ) {
			try {
				return ( (Comparable) a ).compareTo( b );
			}
			catch( ClassCastException ex ) {
				// Not comparable with each other: fall back to the text below.
			}
		}
		return String.valueOf( a ).compareTo( String.valueOf( b ) );
	}

}
