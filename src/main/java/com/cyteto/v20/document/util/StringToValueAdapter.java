package com.cyteto.v20.document.util;

import com.cyteto.v20.document.ObjectToValueAdapter;
import com.cyteto.v20.document.Value;

/**
 * Adapts objects to string values by their text; null becomes an empty string value.
 */
public class StringToValueAdapter implements ObjectToValueAdapter {

	@Override
	public Value getValue( Object object ) {
		return new Value( object == null ? (String)null : object.toString() );
	}

}
