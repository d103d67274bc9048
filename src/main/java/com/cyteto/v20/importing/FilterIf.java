package com.cyteto.v20.importing;

import com.cyteto.v20.document.Value;

/**
 * Filter interface to filter out import value before values
 * are saved in a document item.
 */
public interface FilterIf {

	/**
	 * Filter incoming value and return resulting value.
	 * You're allowed to return the passed value itself.
	 * @param value Incoming value.
	 * @return Filter result.
	 */
	public Value filter( Value value );
	
}
