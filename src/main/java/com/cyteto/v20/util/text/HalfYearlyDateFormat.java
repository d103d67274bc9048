package com.cyteto.v20.util.text;

/**
 * Formats a date as its half year and two-digit year, e.g. "H1/24". Parsing gives the first day of
 * the half year.
 */
public class HalfYearlyDateFormat extends QuarterlyDateFormat
{

	private static final long serialVersionUID = 1L;



	public HalfYearlyDateFormat()
	{
		super( "H", 6 );
	}

}
