/*
 * Day_01 to Day_31 in order, then Last, so for a numbered constant ordinal() is its day minus one.
 */
package com.cyteto.v20.common.constants;

public enum DayOfMonth
{
		Day_01,
		Day_02,
		Day_03,
		Day_04,
		Day_05,
		Day_06,
		Day_07,
		Day_08,
		Day_09,
		Day_10,
		Day_11,
		Day_12,
		Day_13,
		Day_14,
		Day_15,
		Day_16,
		Day_17,
		Day_18,
		Day_19,
		Day_20,
		Day_21,
		Day_22,
		Day_23,
		Day_24,
		Day_25,
		Day_26,
		Day_27,
		Day_28,
		Day_29,
		Day_30,
		Day_31,
		Last;
}
