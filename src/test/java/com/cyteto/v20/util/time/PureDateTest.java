/*
 * Exercises PureDate's signed day distance and its month and day changes, checking each returned
 * date through its yyyy-MM-dd toString text. Every case builds fresh dates and checks only the
 * returned PureDate. Runs under JUnit 3, whose runner picks up public methods starting with test.
 */
package com.cyteto.v20.util.time;

import com.cyteto.v20.common.Month;

import junit.framework.TestCase;

public class PureDateTest extends TestCase {

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testDistance()
	{
		PureDate d1 = new PureDate( 2009, Month.January, (byte)6 );
		PureDate d2 = new PureDate( 2009, Month.January, (byte)6 );
		// Equal dates give zero both ways; distance counts days from the receiver to the argument,
		// positive when the argument is later.
		assertEquals( 0, d1.distance( d2 ) );
		assertEquals( 0, d2.distance( d1 ) );
		
		d1 = new PureDate( 2009, Month.January, (byte)6 );
		d2 = new PureDate( 2009, Month.January, (byte)7 );
		assertEquals( 1, d1.distance( d2 ) );
		assertEquals( -1, d2.distance( d1 ) );
		
		d1 = new PureDate( 2009, Month.January, (byte)6 );
		d2 = new PureDate( 2009, Month.February, (byte)10 );
		// Across a month boundary: 31 - 6 = 25 days left in January plus 10 into February gives
		// 35.
		assertEquals( 35, d1.distance( d2 ) );
		assertEquals( -35, d2.distance( d1 ) );
	}

	public void testAddMonths()
	{
		PureDate d1, d2;
		
		d1 = new PureDate( 2009, Month.January, 6 );
		d2 = d1.addMonth( 12 );
		assertEquals( "2010-01-06", d2.toString() );
		
		d1 = new PureDate( 2020, Month.June, 15 );
		d2 = d1.addMonth( -1 );
		assertEquals( "2020-05-15", d2.toString() );
		
		d1 = new PureDate( 2020, Month.June, 15 );
		d2 = d1.addMonth( 0 );
		assertEquals( "2020-06-15", d2.toString() );
		
		d1 = new PureDate( 2020, Month.May, 31 );
		d2 = d1.addMonth( 1 );
		// June has no 31st, so the day is expected to be clamped to June 30 rather than rolling
		// into July.
		assertEquals( "2020-06-30", d2.toString() );
		
		d1 = new PureDate( 2020, Month.May, 30 );
		d2 = d1.addMonth( 1 );
		assertEquals( "2020-06-30", d2.toString() );
		
		d1 = new PureDate( 2020, Month.May, 31 );
		d2 = d1.addMonth( -1 );
		assertEquals( "2020-04-30", d2.toString() );
		
		d1 = new PureDate( 2020, Month.May, 30 );
		d2 = d1.addMonth( -1 );
		assertEquals( "2020-04-30", d2.toString() );
	}
	
	public void testSetDay()
	{
		PureDate d1, d2;
		
		d1 = new PureDate( 2009, Month.January, 6 );
		d2 = d1.setDay( 12 );
		assertEquals( "2009-01-12", d2.toString() );
		
		d1 = new PureDate( 2020, Month.June, 15 );
		d2 = d1.setDay( 31 );
		// Unlike addMonth, setDay is expected to roll over: June has 30 days, so day 31 lands one
		// past the end, on July 1.
		assertEquals( "2020-07-01", d2.toString() );
	}

	public void testSetMonth()
	{
		PureDate d1, d2;
		
		d1 = new PureDate( 2009, Month.May, 6 );
		d2 = d1.setMonth( Month.January );
		assertEquals( "2009-01-06", d2.toString() );
	}
	
}
