/*
 * Wraps a UNO text cursor with count-based moves and selection changes. NullCollapse uses it to
 * grow or shrink the selection around a placeholder one character at a time, reading the selected
 * text after each step.
 */
package com.cyteto.v20.openoffice.templating;

import com.sun.star.text.XTextCursor;
import com.sun.star.text.XTextRange;

public class TextCursor {
	
	private XTextCursor cursor;
	
	private TextCursor(XTextCursor cursor) {
		this.cursor = cursor;
	}
	
	public static TextCursor of(XTextCursor cursor) {
		return new TextCursor(cursor);
	}
		
	/**
	 * UNO cursor calls take short counts, so values beyond the short range wrap.
	 */
	private static short cast(int count) {
		return (short) count;
	}
	
	public void move(int count) {
		if( count <= 0 ) {
			// A count of 0 takes this branch and only collapses the selection.
			cursor.goLeft( cast(-count), false);
		} else {
			cursor.goRight( cast(count), false);
		}
	}

	public void moveToStart() {
		short steps = cast( getLength() );
		move( -steps );
	}
	
	public void moveToEnd() {
		// Stepping right and back collapses any selection at the cursor position.
		move( 1 );
		move( -1 );
	}
	
	public boolean select(int count) {
		boolean result;
		if( count < 0 ) {
			short steps = cast( Math.abs(count) );
			result = cursor.goLeft( steps, true );
		} else {
			result = cursor.goRight( cast( count ), true );
		}
		return result;
	}
	
	/**
	 * Negative counts step left past the selection and re-select rightward by the same amount;
	 * positive counts drop characters from the left, or extend right when nothing is selected.
	 */
	public boolean leftSelect(int count) {
		boolean result;
		short steps = cast( getLength() );
		if( count < 0 ) {
			// extend the selection to the left
			steps += cast( Math.abs( count ) );
			result = cursor.goLeft( steps, false );
			if( !result ) {
				steps -= cast( Math.abs( count ) );
			}
			cursor.goRight( steps, true );
		} else {
			if( steps > 0 ) {
				steps -= cast( count );
				result = cursor.goLeft( steps, false );
				cursor.goRight( steps, true );
			} else {
				result = select( count );
			}
		}
		return result;
	}
	
	public void selectRange(XTextRange range) {
		cursor.gotoRange( range, false );
	}
	
	public String getString() {
		return cursor.getString();
	}
	
	public void setString(String content) {
		cursor.setString( content );
	}
	
	public int getLength() {
		return cursor.getString().length();
	}
}
