/*
 * Takes a snapshot of the disk space of the filesystem that holds the directory
 * `Fullname.fullname(".")` resolves to, all at construction time. It reports the figures as
 * MemorySize values, as a used percentage, and as one aligned text line with a 20-character
 * progress bar. The timestamp is only stored as given.
 */
package com.cyteto.v20.util.lang;

import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.util.text.TextProgressBar;

import java.io.File;

public class DiskInfo {


	private final long timestamp;
	private final long total;
	private final long used;
	private final long free;


	public DiskInfo( long timestamp ) {
		this.timestamp = timestamp;
		File baseDir = new File( Fullname.fullname( "." ) );
		total = baseDir.getTotalSpace();
		// Usable space (what this JVM may write) counts as free, so `used` also includes space the
		// system reserves or denies to this process.
		free = baseDir.getUsableSpace();
		used = total - free;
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


	public MemorySize getUsed() {
		return new MemorySize( used );
	}


	public float getPercentUsed() {
		// If `total` is 0 this is 0f/0f, which gives NaN, and `toString` then casts that to 0.
		return (float) used / (float) total * 100f;
	}


	public String toString() {

		int percent = (int) getPercentUsed();

		TextProgressBar textProgressBar = new TextProgressBar( 20 );
		textProgressBar.setShowPercentNumber( true );
		textProgressBar.setShowBrackets( true );
		textProgressBar.setProgressPercent( percent );
		textProgressBar.setFull( '#' );
		textProgressBar.setArrow( '#' );
		textProgressBar.setEmpty( '_' );

		return "Disk   "
			+ fit( getUsed(), 9 ) + " used of " + fit( getTotal(), 9 )
			+ " " + textProgressBar;
	}


	/**
	 * Prepends ten spaces and keeps the last `width` characters, so text is right-aligned, e.g.
	 * "512 MB" becomes "   512 MB" for width 9; longer text loses its leftmost characters.
	 */
	private String fit( Object text, int width ) {
		String padded = "          " + text;
		return padded.substring( padded.length() - width );
	}


}
