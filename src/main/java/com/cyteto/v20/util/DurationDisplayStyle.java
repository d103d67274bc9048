package com.cyteto.v20.util;

/**
 * How a duration in hours is shown: CLASSIC as hours and minutes ("7:30"), INDUSTRIAL as decimal
 * hours ("7.50").
 */
public enum DurationDisplayStyle {

	CLASSIC,
	INDUSTRIAL

}
