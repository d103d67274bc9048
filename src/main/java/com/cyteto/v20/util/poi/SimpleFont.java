package com.cyteto.v20.util.poi;

import java.awt.Color;
import java.util.Objects;

import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;

/**
 * Font settings of a cell. Every setting stays null until set, and apply writes only non-null
 * ones. Equal settings give equal fonts, so a workbook can share one font among them.
 */
public class SimpleFont {

	private String fontName;
	private Integer fontSize;
	private XSSFColor fontColor;
	private Boolean bold;

	public void setFont( String fontName ){
		this.fontName = fontName;
	}

	public void setFontSize( Integer fontSize ){
		this.fontSize = fontSize;
	}

	/**
	 * Only red, green and blue are kept; alpha is dropped. Null keeps no colour.
	 */
	public void setFontColor( Color color ){
		if( color == null ){
			fontColor = null;
			return;
		}
		byte[] rgb = new byte[] { (byte) color.getRed(), (byte) color.getGreen(), (byte) color.getBlue() };
		fontColor = new XSSFColor( rgb );
	}

	public void setBold( Boolean bold ){
		this.bold = bold;
	}

	/**
	 * Writes the set values onto the font and hands the font to the cell style.
	 */
	public void apply( XSSFCellStyle cellStyle, XSSFFont cellFont ){
		if( fontName != null )
			cellFont.setFontName( fontName );

		if( fontSize != null )
			cellFont.setFontHeightInPoints( fontSize.shortValue() );

		if( fontColor != null )
			cellFont.setColor( fontColor );

		if( bold != null )
			cellFont.setBold( bold );

		cellStyle.setFont( cellFont );
	}

	@Override
	public int hashCode(){
		return Objects.hash( fontName, fontSize, fontColor, bold );
	}

	@Override
	public boolean equals( Object obj ){
		if( this == obj )
			return true;
		if( !( obj instanceof SimpleFont ) )
			return false;
		SimpleFont other = (SimpleFont) obj;
		return Objects.equals( fontName, other.fontName )
			&& Objects.equals( fontSize, other.fontSize )
			&& Objects.equals( fontColor, other.fontColor )
			&& Objects.equals( bold, other.bold );
	}

}
