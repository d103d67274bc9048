/*
 * Defines two sets of byte codes as constants: period selectors numbered without gaps from 1 to
 * 75, and interval selectors numbered 1 to 5. Because it is an interface, every field is
 * implicitly public, static and final, and a class that implements it can use the names
 * unqualified.
 */
package com.cyteto.v20.util;

public interface DateUtilsConstants {

	/**
	 * Period codes start at 1 and 0 is not assigned, so a zero byte never equals any period
	 * constant; a new code should take the next free number after the highest one in the list.
	 */
	public final static byte	THIS_YEAR							= 1;
	public final static byte	THIS_HALFYEAR						= 2;
	public final static byte	THIS_QUARTER						= 3;
	public final static byte	THIS_MONTH							= 4;
	public final static byte	THIS_WEEK							= 5;
	public final static byte	LAST_YEAR							= 6;
	public final static byte	LAST_HALFYEAR						= 7;
	public final static byte	LAST_QUARTER						= 8;
	public final static byte	LAST_MONTH							= 9;
	public final static byte	LAST_WEEK							= 10;
	public final static byte	LAST_CALENDAR_YEAR					= 11;
	public final static byte	LAST_CALENDAR_MONTH					= 12;
	public final static byte	LAST_CALENDAR_WEEK					= 13;
	public final static byte	NEXT_YEAR							= 14;
	public final static byte	NEXT_HALFYEAR						= 15;
	public final static byte	NEXT_QUARTER						= 16;
	public final static byte	NEXT_MONTH							= 17;
	public final static byte	NEXT_WEEK							= 18;
	public final static byte	NEXT_CALENDAR_YEAR					= 19;
	public final static byte	NEXT_CALENDAR_MONTH					= 20;
	public final static byte	NEXT_CALENDAR_WEEK					= 21;
	public final static byte	TODAY								= 22;
	public final static byte	UNTIL_NOW							= 23;
	public final static byte	YESTERDAY							= 24;
	public final static byte	UNTIL_YESTERDAY						= 25;
	public final static byte	LAST_NINETY_DAYS					= 26;
	public final static byte	NEXT_NINETY_DAYS					= 27;
	public final static byte	NEXT_THREE_MONTHS					= 28;
	public final static byte	THIS_YEAR_UNTIL_LAST_MONTH_END		= 29;
	public final static byte	THIS_CALENDAR_MONTH					= 30;
	public final static byte	THIS_CALENDAR_WEEK					= 31;
	public final static byte	LAST_SIXTY_DAYS						= 32;
	public final static byte	LAST_24_HOURS						= 33;
	public final static byte	NEXT_SIX_MONTHS						= 34;
	public final static byte	FROM_NOW							= 35;
	public final static byte	LAST_2_MONTHS_AND_NEXT_3_MONTHS		= 36;
	/**
	 * The _SECOND constants have their own codes, 37 to 44, which differ from the codes of the
	 * names they extend, so a comparison must name the exact constant.
	 */
	public final static byte	LAST_CALENDAR_YEAR_SECOND			= 37;
	public final static byte	LAST_CALENDAR_MONTH_SECOND			= 38;
	public final static byte	LAST_CALENDAR_WEEK_SECOND			= 39;
	public final static byte	LAST_QUARTER_SECOND					= 40;
	public final static byte	NEXT_CALENDAR_YEAR_SECOND			= 41;
	public final static byte	NEXT_CALENDAR_MONTH_SECOND			= 42;
	public final static byte	NEXT_CALENDAR_WEEK_SECOND			= 43;
	public final static byte	NEXT_QUARTER_SECOND					= 44;
	public final static byte	FIX_PERIOD							= 45;
	public final static byte	LAST_WEEK_BEGIN						= 46;
	public final static byte	LAST_WEEK_END						= 47;
	public final static byte	ACTUAL_WEEK_BEGIN					= 48;
	public final static byte	ACTUAL_WEEK_END						= 49;
	public final static byte	NEXT_WEEK_BEGIN						= 50;
	public final static byte	NEXT_WEEK_END						= 51;
	public final static byte	LAST_YEAR_FULL_MONTH				= 52;
	public final static byte	NEXT_YEAR_FULL_MONTH				= 53;
	public final static byte	LAST_6_MONTHS_AND_NEXT_3_MONTHS		= 54;
	public final static byte	LAST_TERTIARY						= 55;
	public final static byte	THIS_TERTIARY						= 56;
	public final static byte	NEXT_TERTIARY						= 57;
	public final static byte	LAST_2_CAL_MONTHS_AND_NEXT_3_CAL_MONTHS		= 58;
	public final static byte    THIS_MONTH_UNTIL_TODAY				= 59;
	public final static byte    THIS_MONTH_AND_NEXT_2_MONTHS		= 60;
	public final static byte	THIS_MONTH_UNTIL_END_OF_YEAR		= 61;
	public final static byte    LAST_YEAR_UNTIL_LAST_MONTH_END		= 62;
	public final static byte    THIS_CALENDAR_MONTH_AND_LAST_2_MONTHS		= 63;
	public final static byte    THIS_CALENDAR_MONTH_AND_LAST_6_MONTHS		= 64;
	public final static byte    THIS_CALENDAR_MONTH_AND_NEXT_3_MONTHS		= 65;
	public final static byte    THIS_CALENDAR_MONTH_AND_NEXT_6_MONTHS		= 66;
	public final static byte    THIS_CALENDAR_MONTH_AND_NEXT_12_MONTHS		= 67;
	public final static byte	FIRST_HALFYEAR								= 68;
	public final static byte	SECOND_HALFYEAR								= 69;
	public final static byte	YEAR_TO_DATE								= 70;
	public final static byte    LAST_24_CAL_MONTHS_AND_NEXT_60_CAL_MONTHS	= 71;
	public final static byte    THIS_MONTH_UNTIL_YESTERDAY							= 72;
	/**
	 * LAST_YEAR_UNTIL_LAST_MONTH_END2 has code 73 and is not equal to
	 * LAST_YEAR_UNTIL_LAST_MONTH_END at 62, so a test for one does not match the other.
	 */
	public final static byte    LAST_YEAR_UNTIL_LAST_MONTH_END2						= 73;
	public final static byte    THIS_CALENDAR_MONTH_AND_LAST_12_MONTHS				= 74;
	/**
	 * 75 is the highest period code. Because the type is byte, codes can only grow to 127, and a
	 * literal of 128 or more would not compile without a cast that turns it negative.
	 */
	public final static byte    FIX_UNTIL_YESTERDAY									= 75;
	
	
	/**
	 * Interval codes restart at 1, so INTERVAL_DAILY has the same byte value as THIS_YEAR and
	 * INTERVAL_YEARLY the same as THIS_WEEK; a period and an interval must be kept in separate
	 * variables, since the number alone cannot tell them apart.
	 */
	public final static byte	INTERVAL_DAILY							= 1;
	public final static byte	INTERVAL_WEEKLY							= 2;
	public final static byte	INTERVAL_MONTHLY						= 3;
	public final static byte	INTERVAL_QUARTERLY						= 4;
	public final static byte	INTERVAL_YEARLY							= 5;
}
