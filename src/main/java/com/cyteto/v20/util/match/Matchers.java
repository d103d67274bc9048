package com.cyteto.v20.util.match;

/**
 * Common matchers.
 */
public class Matchers
{

	/** Matches everything, null included. */
	public static final Matcher<Object> ALL = new Matcher<Object>() {

		@Override
		public boolean matches( Object object )
		{
			return true;
		}

	};



	/**
	 * Matches objects equal to the given one.
	 */
	public static Matcher<Object> equal( Object expected )
	{
		return new EqualityMatcher( expected );
	}

}
