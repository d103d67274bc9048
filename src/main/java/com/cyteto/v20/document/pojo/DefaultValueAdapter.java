package com.cyteto.v20.document.pojo;

import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.util.UnsupportedValueTypeException;
import com.cyteto.v20.document.util.ValueUtils;

/**
 * Converts plain Java objects (strings, numbers, dates, documents, collections...) to Values of
 * the matching type.
 */
public class DefaultValueAdapter {

	private DefaultValueAdapter() {
	}


	/**
	 * @throws IllegalArgumentException if the object has no Value counterpart
	 */
	public static Value makeValue( Object o ) {
		try {
			return ValueUtils.fromObject( o );
		} catch( UnsupportedValueTypeException ex ) {
			throw new IllegalArgumentException( ex.getMessage(), ex );
		}
	}

}
