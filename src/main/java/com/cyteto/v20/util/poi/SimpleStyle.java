/*
 * Collects optional XSSF cell-style settings (fill color, alignment, borders, text wrap and data
 * format) and writes only those that are set onto an XSSFCellStyle in apply. Each setter just
 * stores a value, and null or unset fields leave the target style untouched. equals and hashCode
 * cover all nine fields, so two instances with the same settings compare equal.
 */
package com.cyteto.v20.util.poi;

import java.awt.Color;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFDataFormat;

public class SimpleStyle {

	private XSSFColor cellColor;
	
	private HorizontalAlignment horizontalAlignment;
	private VerticalAlignment verticalAlignment;

	private BorderStyle borderTop;
	private BorderStyle borderRight;
	private BorderStyle borderBottom;
	private BorderStyle borderLeft;
	
	private Boolean wrapText;
	private String format;
	
	/**
	 * Builds the color from its red, green and blue components; the byte casts keep the low eight
	 * bits, so values above 127 keep their bit pattern.
	 */
	public void setColor( Color color ){
		byte[] rgb = new byte[] { (byte) color.getRed(), (byte) color.getGreen(), (byte) color.getBlue() };
		cellColor = new XSSFColor( rgb );
	}
	
	/**
	 * Only the sign counts: negative means left or top, zero means center, and positive means
	 * right or bottom. A null argument leaves that axis unchanged. Example: setAlignment(1, null)
	 * sets right and keeps the vertical setting.
	 */
	public void setAlignment( Integer x, Integer y ){
		if( x != null ){
			if( x < 0 )
				horizontalAlignment = HorizontalAlignment.LEFT;
			else if( x == 0 )
				horizontalAlignment = HorizontalAlignment.CENTER;
			else if( x > 0 )
				horizontalAlignment = HorizontalAlignment.RIGHT;
		}

		if( y != null ){
			if( y < 0 )
				verticalAlignment = VerticalAlignment.TOP;
			else if( y == 0 )
				verticalAlignment = VerticalAlignment.CENTER;
			else if( y > 0 )
				verticalAlignment = VerticalAlignment.BOTTOM;
		}
	}
	
	/**
	 * Widths map to THIN below 1, MEDIUM from 1 up to 2 and THICK from 2 on, while zero or a
	 * negative width keeps that side's current border. Example: addBorder(0.5f, 1, 2.5f, 0) gives
	 * thin, medium, thick and unchanged.
	 */
	public void addBorder( float top, float right, float bottom, float left ){
		borderTop = getBorder( borderTop, top );
		borderRight = getBorder( borderRight, right );
		borderBottom = getBorder( borderBottom, bottom );
		borderLeft = getBorder( borderLeft, left );
	}
	
	private BorderStyle getBorder( BorderStyle old, float width ){
		if( width > 0.0 && width < 1.0 )
			return BorderStyle.THIN;
		else if( width >= 1.0 && width < 2.0 )
			return BorderStyle.MEDIUM;
		else if( width >= 2.0 )
			return BorderStyle.THICK;
		else
			return old;
	}
	
	public void setWrapText( Boolean wrapText ){
		this.wrapText = wrapText;
	}
	
	public void setDataFormat( String format ){
		this.format = format;
	}

	/**
	 * Unset fields are skipped, so the target keeps whatever it had for them.
	 */
	public void apply( XSSFCellStyle cellStyle, XSSFDataFormat dataFormat ){
		if( cellColor != null ){
			// The solid fill pattern is set along with the foreground color, because the color is
			// drawn through the fill pattern.
			cellStyle.setFillForegroundColor( cellColor );
			cellStyle.setFillPattern( FillPatternType.SOLID_FOREGROUND );
		}
	
		if( horizontalAlignment != null )
			cellStyle.setAlignment( horizontalAlignment );
		
		if( verticalAlignment != null )
			cellStyle.setVerticalAlignment( verticalAlignment );
			
		if( borderTop != null )
			cellStyle.setBorderTop( borderTop );
	
		if( borderRight != null )
			cellStyle.setBorderRight( borderRight );
	
		if( borderBottom != null )
			cellStyle.setBorderBottom( borderBottom );
	
		if( borderLeft != null )
			cellStyle.setBorderLeft( borderLeft );
		
		// The format string is turned into an index through dataFormat, which registers it in the
		// workbook if it is not there yet.
		if( format != null )
			cellStyle.setDataFormat( dataFormat.getFormat( format ) );

		if( wrapText != null ){
			cellStyle.setWrapText( wrapText );
		}
	}

	@Override
	public int hashCode(){
		final int prime = 31;
		int result = 1;
		result = prime * result + ( ( borderBottom == null ) ? 0 : borderBottom.hashCode() );
		result = prime * result + ( ( borderLeft == null ) ? 0 : borderLeft.hashCode() );
		result = prime * result + ( ( borderRight == null ) ? 0 : borderRight.hashCode() );
		result = prime * result + ( ( borderTop == null ) ? 0 : borderTop.hashCode() );
		result = prime * result + ( ( cellColor == null ) ? 0 : cellColor.hashCode() );
		result = prime * result + ( ( format == null ) ? 0 : format.hashCode() );
		result = prime * result + ( ( horizontalAlignment == null ) ? 0 : horizontalAlignment.hashCode() );
		result = prime * result + ( ( verticalAlignment == null ) ? 0 : verticalAlignment.hashCode() );
		result = prime * result + ( ( wrapText == null ) ? 0 : wrapText.hashCode() );
		return result;
	}

	/**
	 * Enum fields are compared by identity, while color, format and wrap use equals, with null
	 * matching only null.
	 */
	@Override
	public boolean equals( Object obj ){
		if( this == obj )
			return true;
		if( obj == null )
			return false;
		if( !(obj instanceof SimpleStyle) )
			return false;
		SimpleStyle other = (SimpleStyle) obj;
		if( borderBottom != other.borderBottom )
			return false;
		if( borderLeft != other.borderLeft )
			return false;
		if( borderRight != other.borderRight )
			return false;
		if( borderTop != other.borderTop )
			return false;
		if( cellColor == null ){
			if( other.cellColor != null )
				return false;
		}
		else if( !cellColor.equals( other.cellColor ) )
			return false;
		if( format == null ){
			if( other.format != null )
				return false;
		}
		else if( !format.equals( other.format ) )
			return false;
		if( horizontalAlignment != other.horizontalAlignment )
			return false;
		if( verticalAlignment != other.verticalAlignment )
			return false;
		if( wrapText == null ){
			if( other.wrapText != null )
				return false;
		}
		else if( !wrapText.equals( other.wrapText ) )
			return false;
		return true;
	}
	
}
