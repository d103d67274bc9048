/*
 * Pairs a SimpleStyle with a SimpleFont and applies both to a single XSSF cell style, style first
 * and then font.
 */
package com.cyteto.v20.util.poi;

import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFDataFormat;
import org.apache.poi.xssf.usermodel.XSSFFont;

public class SimpleFormat {
	
	private SimpleStyle style;
	private SimpleFont font;

	public SimpleFormat(){
		style = new SimpleStyle();
		font = new SimpleFont();
	}
	
	public SimpleFormat( SimpleStyle style, SimpleFont font ){
		this.style = style;		
		this.font = font;
	}
	
	public SimpleStyle getStyle(){
		return style;
	}

	public SimpleFont getFont(){
		return font;
	}
	
	/**
	 * Both write onto the same cellStyle, and the font settings are written after the style
	 * settings.
	 */
	public void apply( XSSFCellStyle cellStyle, XSSFFont cellFont, XSSFDataFormat cellFormat ){
		style.apply( cellStyle, cellFormat );
		font.apply( cellStyle, cellFont );
	}

}
