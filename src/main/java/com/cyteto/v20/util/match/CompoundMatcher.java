package com.cyteto.v20.util.match;

import com.cyteto.v20.util.SimpleCompoundKey;

/**
 * Matches compound keys part by part: the first matcher tests part 0 of the key, the second part
 * 1 and so on. Parts without a matcher are not tested.
 */
public class CompoundMatcher<T extends SimpleCompoundKey> implements Matcher<T>
{

	private final Matcher[] matchers;



	public CompoundMatcher( Matcher... matchers )
	{
		this.matchers = matchers;
	}



	@Override
	@SuppressWarnings( "unchecked" )
	public boolean matches( T key )
	{
		if ( key == null ) {
			return false;
		}
		for ( int i = 0; i < matchers.length; i++ ) {
			if ( matchers[ i ] != null && !matchers[ i ].matches( key.get( i ) ) ) {
				return false;
			}
		}
		return true;
	}

}
