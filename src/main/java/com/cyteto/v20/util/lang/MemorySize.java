package com.cyteto.v20.util.lang;

import java.util.Locale;

/**
 * An amount of memory in bytes. toString gives a short readable form such as "512 KB" or
 * "1.5 GB".
 */
public class MemorySize {


	private static final String[] UNITS = { "B", "KB", "MB", "GB", "TB" };

	private final long bytes;


	public MemorySize( long bytes ) {
		this.bytes = bytes;
	}


	public long getBytes() {
		return bytes;
	}


	/**
	 * Uses the largest unit that keeps the number at 1 or more, with one decimal above bytes.
	 * Negative sizes keep their sign.
	 */
	@Override
	public String toString() {
		double value = Math.abs( (double) bytes );
		int unit = 0;
		while ( value >= 1024 && unit < UNITS.length - 1 ) {
			value /= 1024;
			unit++;
		}
		String sign = bytes < 0 ? "-" : "";
		if ( unit == 0 ) {
			return sign + (long) value + " " + UNITS[ unit ];
		}
		return sign + String.format( Locale.ROOT, "%.1f", value ) + " " + UNITS[ unit ];
	}


}
