/*
 * Describes a grid placement: a width and height in columns and rows, a column and row position,
 * and an optional table and tab name. Instances are immutable, and next and newLine derive
 * neighbouring positions from an existing one. toString and parse convert to and from the text
 * form "{w}x{h}{±x}{±y}:{table}:{tab}". equals and hashCode let instances serve as map keys, as
 * BsmView uses them.
 */
package com.cyteto.bsmapi;

import com.cyteto.bsmapi.utils.BsmApiUtils;

public class BsmGeometry {

	private final int x, y, w, h;
	private final String table, tab;
	
	
	public BsmGeometry(int x, int y, int w, int h, String table, String tab) {
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
		this.table = table;
		this.tab = tab;
	}
	
	
	/**
	 * Moves one column right on the same row, keeping size, table and tab.
	 */
	public BsmGeometry next() {
		return new BsmGeometry( x + 1, y, w, h, table, tab );
	}
	
	
	/**
	 * Starts the following row at column 0, keeping size, table and tab.
	 */
	public BsmGeometry newLine() {
		return new BsmGeometry( 0, y + 1, w, h, table, tab );
	}
	
	
	public String getTable() {
		return table;
	}

	public String getTab() {
		return tab;
	}
	
	
	/**
	 * @return column coordinate starting at 0.
	 */
	public int getX() {
		return x;
	}
	
	
	/**
	 * @return row coordinate starting at 0.
	 */
	public int getY() {
		return y;
	}
	
	
	/**
	 * @return width in columns
	 */
	public int getW() {
		return w;
	}
	
	
	/**
	 * @return height in rows
	 */
	public int getH() {
		return h;
	}
	
	
	public String toString() {
		StringBuffer result = new StringBuffer();

		result.append( "" + w + "x" + h );
		
		// A sign is always written for each coordinate so parse can find where x and y begin; e.g.
		// w=2, h=1, x=3, y=-1, table "T" and no tab give "2x1+3-1:T:".
		result.append( (x<0)? '-' : '+' );
		result.append( "" + Math.abs(x) );
		
		result.append( (y<0)? '-' : '+' );
		result.append( "" + Math.abs(y) );

		result.append( ":" + (table!=null? table : "") );
		result.append( ":" + (tab!=null? tab : "") );
		
		return result.toString();
	}
	

	public static BsmGeometry parse( String input ) {
		if (input == null || input.isEmpty())
			throw new IllegalArgumentException( "Input cannot be null or empty" );
			
		try {
			int x, y, w, h;
			String table = null, tab = null;
			String remainingPart = input;
			// Text after the first colon is the table, and text after a second colon is the tab;
			// empty parts become null, so a null or empty name comes back as null.
			int firstColonPos = input.indexOf(':');
			String geometryPart;
			if ( firstColonPos >= 0 ) {
				geometryPart = input.substring(0, firstColonPos);
				remainingPart = input.substring(firstColonPos + 1);
				int secondColonPos = remainingPart.indexOf(':');
				if ( secondColonPos >= 0 ) {
					String tableStr = remainingPart.substring(0, secondColonPos);
					String tabStr = remainingPart.substring(secondColonPos + 1);
					table = tableStr.isEmpty() ? null : tableStr;
					tab = tabStr.isEmpty() ? null : tabStr;
				} else {
					table = remainingPart.isEmpty() ? null : remainingPart;
				}
			} else {
				geometryPart = input;
			}

			// geometryPart format: "{w}x{h}{x}{y}"
			int xPos = geometryPart.indexOf('x');
			if ( xPos < 0 )
				throw new IllegalArgumentException( "Invalid format: missing 'x' separator" );

			w = Integer.parseInt( geometryPart.substring( 0, xPos ) );

			// Searching for X coordinate. 
			// Must start with + or -
			int signXPos = -1;
			for ( int i = xPos + 1; i < geometryPart.length(); i ++ ) {
				char c = geometryPart.charAt(i);
				if ( (c == '+') || (c == '-') ) {
					signXPos = i;
					break;
				}
			}

			if (signXPos < 0)
				throw new IllegalArgumentException( "Invalid format: missing X coordinate sign" );

			h = Integer.parseInt( geometryPart.substring(xPos + 1, signXPos) );

			// Searching for Y
			int signYPos = -1;
			for (int i = signXPos + 1; i < geometryPart.length(); i++) {
				char c = geometryPart.charAt(i);
				if (c == '+' || c == '-') {
					signYPos = i;
					break;
				}
			}

			if (signYPos < 0)
				throw new IllegalArgumentException("Invalid format: missing Y coordinate sign" );

			// Each substring keeps its leading sign, which parseInt accepts: "2x1+3-1" gives x
			// from "+3" = 3 and y from "-1" = -1.
			x = Integer.parseInt( geometryPart.substring(signXPos, signYPos) );

			y = Integer.parseInt( geometryPart.substring(signYPos) );

			return new BsmGeometry( x, y, w, h, table, tab );

		} catch ( NumberFormatException e ) {
			throw new IllegalArgumentException( "Invalid format: " + e.getMessage(), e );
		}
	}
	
	
	@Override
	public boolean equals( Object obj ) {
		BsmGeometry geometry = ( BsmGeometry ) obj;
		return x == geometry.getX() 
				&& y == geometry.getY() 
				&& w == geometry.getW()
				&& h == geometry.getH()
				&& BsmApiUtils.equal( table, geometry.getTable() )
				&& BsmApiUtils.equal( tab, geometry.getTab() );
	}

	@Override
	public int hashCode() {
		// Matches equals, since the string form contains all six compared fields.
		return toString().hashCode();
	}
	
}
