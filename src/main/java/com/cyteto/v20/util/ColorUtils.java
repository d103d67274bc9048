/*
 * Converts between java.awt.Color, hex strings and HSBColor: the add/set helpers wrap the color in
 * a new HSBColor and delegate to it, decodeHex parses 3, 4, 6 or 8 digit hex with an optional 0x
 * or # prefix, and hasAlpha tells whether a string carries an alpha digit group.
 */
package com.cyteto.v20.util;

import com.cyteto.v20.document.Value;

import java.awt.Color;
import java.util.regex.Pattern;

public class ColorUtils {
	
	
	public static HSBColor addBrightness( Color color, float delta ) {
		return new HSBColor( color ).addBrightness( delta );
	}
	
	
	public static HSBColor addSaturation( Color color, float delta ) {
		return new HSBColor( color ).addSaturation( delta );
	}
	
	
	public static HSBColor addHue( Color color, float delta ) {
		return new HSBColor( color ).addHue( delta );
	}
	
	
	public static HSBColor addHSB( Color color, float h, float s, float b ) {
		return new HSBColor( color ).addHSB( h, s, b );
	}
	
	
	public static HSBColor setHSB( Color color, float h, float s, float b ) {
		return new HSBColor( color ).setHSB( h, s, b );
	}
	
	
	public static String toHex( Color color ) {
		return Value.toHex( color );
	}
	
	
	private static Pattern HEX_4 = Pattern.compile( "[0-9a-fA-F]{3,4}" );
	private static Pattern HEX_8 = Pattern.compile( "[0-9a-fA-F]{6}([0-9a-fA-F]{2})?" );
	
	
	public static Color decodeHex( String hex ) {
	
		// Null or empty input yields black instead of an exception.
		if ( ( hex == null ) || hex.isEmpty() ) {
			return Color.BLACK;
		}
		
		hex = hex.trim();
		
		if ( hex.startsWith( "0x" ) ) {
			hex = hex.substring( 2 );
		} else if ( hex.startsWith( "#" ) ) {
			hex = hex.substring( 1 );
		}
		
		// A string matching neither pattern, such as "12345", stays black.
		Color color = Color.BLACK;
		
		// Each digit is doubled: "f80" gives r=255, g=136, b=0 and alpha 255.
		if ( HEX_4.matcher( hex ).matches() ) {
			char[] c = hex.toCharArray();
			int r = Integer.parseInt( c[0] + "" + c[0], 16 );
			int g = Integer.parseInt( c[1] + "" + c[1], 16 );
			int b = Integer.parseInt( c[2] + "" + c[2], 16 );
			int a = 255;
			if ( c.length == 4 ) {
				a = Integer.parseInt( c[3] + "" + c[3], 16 );
			} 
			color = new Color( r, g, b, a );
		} else if ( HEX_8.matcher( hex ).matches() ) {
			char[] c = hex.toCharArray();
			int r = Integer.parseInt( c[0] + "" + c[1], 16 );
			int g = Integer.parseInt( c[2] + "" + c[3], 16 );
			int b = Integer.parseInt( c[4] + "" + c[5], 16 );
			int a = 255;
			if ( c.length == 8 ) {
				a = Integer.parseInt( c[6] + "" + c[7], 16 );
			}
			color = new Color( r, g, b, a );
		}
		
		return color;
		
	}
	
	
	private static Pattern HEX_ALPHA = Pattern.compile( "(#|0x)?([0-9a-fA-F]{4}|[0-9a-fA-F]{8})" );
	
	
	/**
	 * Only 4 or 8 digit forms match, and the string is not trimmed first.
	 */
	public static boolean hasAlpha( String hex ) {
		return HEX_ALPHA.matcher( hex ).matches();
	}
	
	
}
