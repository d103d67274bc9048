/*
 * Wraps one POI workbook, either XLSX or XLS, and addresses sheets, rows and cells by number.
 * getSheet, getRow and getCell call down that chain and create what is missing when asked.
 * setCellStyle turns each distinct XlsCellStyle into a workbook CellStyle once and reuses it
 * through styleCache. getColorIndex adds custom colours to an XLS palette from index 10 upward,
 * using maxColorIndex as the next free slot.
 */
package com.cyteto.v20.util.poi;

import java.awt.Color;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFPalette;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class XlsWrapper  {

	private Workbook workbook;

	/**
	 * Keyed by XlsCellStyle equality, so equal styles share one workbook CellStyle instead of each
	 * cell making its own.
	 */
	private Map<XlsCellStyle, CellStyle> styleCache;

	/**
	 * Next free palette slot; colour lookups search only the indexes below it.
	 */
	private short maxColorIndex;

	public XlsWrapper( XlsFileFormat format ) {
		this( format == XlsFileFormat.XLSX ? (Workbook)new XSSFWorkbook() : (Workbook) new HSSFWorkbook() );
	}

	public XlsWrapper( Workbook workbook ) {
		super();
		this.styleCache = new HashMap<XlsCellStyle, CellStyle>();
		this.maxColorIndex = 10;
		this.workbook = workbook;
	}

	/**
	 * On a cache miss, the new workbook style is filled through style.applyTo, which also receives
	 * this wrapper. The target cell, and its sheet and row, are created if missing.
	 */
	public void setCellStyle( int sheetNum, int rowNum, int columnNum, XlsCellStyle style ) {
		CellStyle hssfStyle = styleCache.get( style );
		if( hssfStyle == null ) {
			hssfStyle = workbook.createCellStyle(); // new CellStyle workbook
			style.applyTo( hssfStyle, this );
			styleCache.put( style, hssfStyle );
		}
		Cell cell = getCell( sheetNum, rowNum, columnNum, true );
		cell.setCellStyle( hssfStyle );
	}

	public Cell getCell( int sheetNum, int rowNum, int columnNum, boolean create ) {
		Row row = getRow( sheetNum, rowNum, create );
		if( row == null ) {
			return null;
		}

		Cell cell = row.getCell( columnNum );

		if( cell == null && create ) {
			cell = row.createCell( columnNum );
		}

		return cell;
	}

	/**
	 * Scans indexes 0 up to maxColorIndex-1 for an exact RGB match. Otherwise, with create, it
	 * writes the colour at maxColorIndex and moves the counter on. Example: counter 10 and no
	 * match gives the colour slot 10, returns 10, and leaves the counter at 11.
	 */
	public short getColorIndex( Color color, HSSFWorkbook workbook, boolean create ) {
		HSSFPalette palette = workbook.getCustomPalette();

		byte red = (byte) color.getRed();
		byte green = (byte) color.getGreen();
		byte blue = (byte) color.getBlue();

		for( short i = 0; i < maxColorIndex; i++ ) {
			HSSFColor hssfColor = palette.getColor( i );
			if( hssfColor != null ) {
				short[] rgb = hssfColor.getTriplet();
				Color current = new Color( rgb[0], rgb[1], rgb[2] );
				if( current.equals( color ) ) {
					return i;
				}
			}
		}

		if( create ) {
			palette.setColorAtIndex( maxColorIndex, red, green, blue );
			maxColorIndex++;
		}

		return (short) ( maxColorIndex - 1 );
	}

	public void save( OutputStream stream, boolean close ) throws IOException {
		workbook.write( stream );

		if( close ) {
			stream.close();
		}
	}

	public Workbook getWorkbook() {
		return workbook;
	}

	/**
	 * With create, sheets are appended until the index exists: a workbook with no sheets and
	 * sheetNum 2 gains three sheets.
	 */
	public Sheet getSheet( int sheetNum, boolean create ) {

		if( sheetNum >= workbook.getNumberOfSheets() ) {
			if( !create ) {
				return null;
			}
			while( sheetNum >= workbook.getNumberOfSheets() ) {
				workbook.createSheet();
			}
		}

		return workbook.getSheetAt( sheetNum );
	}

	public Row getRow( int sheetNum, int rowNum, boolean create ) {

		Sheet sheet = getSheet( sheetNum, create );
		if( sheet == null ) {
			return null;
		}

		Row row = sheet.getRow( rowNum );

		if( row == null && create ) {
			row = sheet.createRow( rowNum );
		}

		return row;
	}

	public void setColumnWidth( int sheetNum, int colNum, int width ) {
		Sheet sheet = getSheet( sheetNum, false );
		if( sheet != null ) {
			// POI widths are in 1/256 of a character, so width is in tenths of a character: 100
			// gives 2560, which is ten characters.
			sheet.setColumnWidth( colNum, width * 256 / 10 );
		}
	}

	public void freeze( int sheetNum, int rowNum ) {
		Sheet sheet = getSheet( sheetNum, false );
		if( sheet != null ) {
			// Freezes the top rowNum rows and no columns.
			sheet.createFreezePane( 0, rowNum );
		}

	}

	/**
	 * Clears the values and styles of all cells in all sheets of the workbook.
	 *
	 */
	public void emptyAllSheets() {
		for( int i = 0; i <= workbook.getNumberOfSheets(); i++ ) {

			emptySheet( i );

		}
	}

	/**
	 * Clears the values and styles of all cells in the given sheet.
	 *
	 */
	public void emptySheet( int sheetNum ) {

		// A sheet index past the end is ignored, not created.
		Sheet sheet = getSheet( sheetNum, false );

		if( sheet != null ) {

			for( int i = sheet.getFirstRowNum(); i <= sheet.getLastRowNum(); i++ ) {

				if( sheet.getRow( i ) != null ) { // Weil getRow null ist, wenn Zellen noch nicht angelegt wurden

					Row currentRow = sheet.getRow( i );
					for( Cell cell : currentRow ) {
						cell.setCellStyle( null );
						cell.setCellValue( "" );
					}

				}

			}
		}

	}
}
