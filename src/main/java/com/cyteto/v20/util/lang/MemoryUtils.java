/*
 * Byte-size helpers built on binary units. They convert to rounded GB or MB, format a readable
 * string in the largest unit that fits, and summarise the heap in MB. They also delegate
 * per-object size estimates to Sizeof. `allocateLoadsOfMemory` fills the heap with strings until
 * free memory falls to a threshold, using MemoryInfo for its progress lines.
 */
package com.cyteto.v20.util.lang;

import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.log.Log;
import com.cyteto.v20.log.LogMessage;
import com.cyteto.v20.util.NumberUtils;
import com.cyteto.v20.util.StringUtils;

import java.util.HashSet;
import java.util.Set;

public class MemoryUtils {


	/**
	 * Each unit is 1024 times the previous one, so MB is 1,048,576 bytes.
	 */
	public static long kB = 1024;
	public static long MB = 1024 * kB;
	public static long GB = 1024 * MB;
	public static long TB = 1024 * GB;


	public static String humanReadable( long bytes ) {

		// The sign is taken before the absolute value so that negative deltas keep their minus in
		// front of the unit.
		String sign = bytes < 0 ? "-" : "";

		bytes = Math.abs( bytes );

		// Thresholds are tested from largest to smallest, so the first match is the largest unit
		// with a value of at least 1, e.g. 1536 bytes gives 1536 / 1024 = 1.5 in kB.
		if ( bytes >= TB ) {
			return sign
				+ NumberUtils.formatNumber( Value.round( (double) bytes / (double) TB, 2 ) )
				+ " TB";
		}
		if ( bytes >= GB ) {
			return sign
				+ NumberUtils.formatNumber( Value.round( (double) bytes / (double) GB, 2 ) )
				+ " GB";
		}
		if ( bytes >= MB ) {
			return sign
				+ NumberUtils.formatNumber( Value.round( (double) bytes / (double) MB, 2 ) )
				+ " MB";
		}
		if ( bytes >= kB ) {
			return sign
				+ NumberUtils.formatNumber( Value.round( (double) bytes / (double) kB, 2 ) )
				+ " kB";
		}
		// Below 1024 the value is shown as whole bytes, with no rounding.
		return sign + NumberUtils.formatNumber( bytes ) + " B";
	}


	public static double gigaBytes( long bytes ) {
		return gigaBytes( bytes, 2 );
	}


	public static double gigaBytes( long bytes, int precision ) {
		return Value.round( (double) bytes / (double) GB, precision );
	}


	public static double megaBytes( long bytes ) {
		return megaBytes( bytes, 2 );
	}


	public static double megaBytes( long bytes, int precision ) {
		return Value.round( (double) bytes / (double) MB, precision );
	}


	public static String getMeminfoString() {

		long total = Runtime.getRuntime().totalMemory();
		long max = Runtime.getRuntime().maxMemory();
		long free = Runtime.getRuntime().freeMemory();

		long used = total - free;

		// Each figure is rounded to 0 decimals and cast to int, giving "used/total(max) MB", e.g.
		// 200/512(4096) MB.
		return NumberUtils.formatInt( (int) megaBytes( used, 0 ) )
			+ "/" + NumberUtils.formatInt( (int) megaBytes( total, 0 ) )
			+ "(" + NumberUtils.formatInt( (int) megaBytes( max, 0 ) ) + ")"
			+ " MB";
	}


	public static int sizeof( ObjectFactory factory ) {
		return Sizeof.sizeof( factory );
	}


	/**
	 * Returns the filled set so that the caller holds the references and the memory stays
	 * allocated. The loop re-reads freeMemory on every pass, and that value is relative to the
	 * current reserved heap, so the loop keeps going as the heap grows.
	 */
	public static Object allocateLoadsOfMemory( int keepXBytesFree, Log logProgress ) {

		Runtime runtime = Runtime.getRuntime();

		Set<String> memory = new HashSet<>();

		int i = 0;
		while ( runtime.freeMemory() > keepXBytesFree ) {
			// The "-i" suffix makes every string distinct; without it the HashSet would keep just
			// one 50,000-character string.
			String longString = StringUtils.repeat( "*", 50000 ) + "-" + i;
			memory.add( longString );
			if ( ( logProgress != null ) ) {
				// Logs on iterations 0, 10000, 20000 and so on, each line carrying a fresh
				// MemoryInfo snapshot.
				if ( i % 10000 == 0 ) {
					logProgress.log( new LogMessage( LogLevel.INFO, Loc.untranslated( i + ": " + new MemoryInfo( System.currentTimeMillis() ) ) ) );
				}
			}
			++i;
		}

		return memory;
	}


}
