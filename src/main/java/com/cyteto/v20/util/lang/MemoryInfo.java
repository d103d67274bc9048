/*
 * Captures JVM heap figures from Runtime once, at construction, and formats them the same way
 * DiskInfo does. The used percentage is relative to the maximum heap, not to the heap currently
 * reserved. The progress bar is styled once per instance, and each `toString` call overwrites its
 * percentage before rendering.
 */
package com.cyteto.v20.util.lang;

import com.cyteto.v20.util.text.TextProgressBar;

public class MemoryInfo {


	private final TextProgressBar progressBar = new TextProgressBar( 20 );
	private final long total;
	private final long free;
	private final long max;
	private final long used;
	private final long timestamp;


	public MemoryInfo( long timestamp ) {

		this.timestamp = timestamp;

		Runtime runtime = Runtime.getRuntime();

		total = runtime.totalMemory();
		free = runtime.freeMemory();
		max = runtime.maxMemory();
		// Heap actually occupied inside the heap currently reserved; it does not include the part
		// of max that is not yet reserved.
		used = total - free;

		progressBar.setFull( '*' );
		progressBar.setArrow( '*' );
		progressBar.setEmpty( '_' );
		progressBar.setShowPercentNumber( true );
		progressBar.setShowBrackets( true );

	}


	public long getTimestamp() {
		return timestamp;
	}


	public MemorySize getTotal() {
		return new MemorySize( total );
	}


	public MemorySize getFree() {
		return new MemorySize( free );
	}


	public MemorySize getMax() {
		return new MemorySize( max );
	}


	public MemorySize getUsed() {
		return new MemorySize( used );
	}


	public float getPercentUsed() {
		// Example: 256 MB used of a 1024 MB max gives 25.0. If the runtime has no heap limit, max
		// is Long.MAX_VALUE and the result is close to 0.
		return (float) used / (float) max * 100f;
	}


	public String toString() {

		int percent = (int) getPercentUsed();

		// The bar is a shared field, so its percent is reset here from the current snapshot before
		// it is appended.
		progressBar.setProgressPercent( percent );

		return "Memory "
			+ fit( getUsed(), 9 ) + " used of " + fit( getMax(), 9 )
			+ " " + progressBar;
	}


	/**
	 * Same right-alignment as in DiskInfo: ten spaces of padding, then the last `width` characters
	 * are kept.
	 */
	private String fit( Object text, int width ) {
		String padded = "          " + text;
		return padded.substring( padded.length() - width );
	}


}
