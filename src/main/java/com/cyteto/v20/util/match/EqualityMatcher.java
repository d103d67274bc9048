package com.cyteto.v20.util.match;

import java.util.Objects;

/**
 * Matches objects equal to the given one; null matches null.
 */
public class EqualityMatcher implements Matcher<Object>
{

	private final Object expected;



	public EqualityMatcher( Object expected )
	{
		this.expected = expected;
	}



	@Override
	public boolean matches( Object object )
	{
		return Objects.equals( expected, object );
	}

}
