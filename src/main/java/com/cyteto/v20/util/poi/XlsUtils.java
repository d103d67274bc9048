/*
 * Reads, copies, shifts and renders cells and rows of Apache POI workbooks, and converts between
 * column indexes and letters. Reading goes from loadWorkbook to readWorksheet, which names columns
 * from one row through addUniqueColumn and turns each data cell into an XlsCell through
 * createCell, following a formula cell's cached result type. Inserting and duplicating rows work
 * by copying rows down one place at a time with copyRow, copyCell and copyCellValue, after
 * fillEmptyRows has given cell-less rows a placeholder cell. The shared numberFormat turns numbers
 * into text for getStringValue, and getNumberValue parses that text back.
 */
package com.cyteto.v20.util.poi;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.Report;
import com.cyteto.v20.report.simple.SimpleReport;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.RowList;
import com.cyteto.v20.util.XlsCell;
import com.cyteto.v20.util.XlsRow;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public class XlsUtils {

	/**
	 * Shared by getStringValue and getNumberValue: there is no grouping and at most six fraction
	 * digits, so 3.0 gives "3" and 1.23456789 gives "1.234568".
	 */
	private static final NumberFormat numberFormat = new DecimalFormat( "####.######" );

	public static final String XLS_COLUMN_LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

	/**
	 * Chooses the POI setter by runtime type, and every Number is widened to double. Any other
	 * value is stored as its toString text, so value must not be null.
	 */
	public static void setValue( Cell cell, Object value ) {
		if( value instanceof Number ) {
			cell.setCellValue( ((Number)value).doubleValue() );
		}
		else if( value instanceof Boolean ) {
			cell.setCellValue( (Boolean) value );
		}
		else if( value instanceof Date ) {
			cell.setCellValue( (Date) value );
		}
		else if( value instanceof Calendar ) {
			cell.setCellValue( (Calendar) value );
		}
		else {
			String text = value.toString();
			CellStyle style = cell.getCellStyle();
			// The wrap flag is set on the cell's style object, so every cell sharing that style
			// sees the change; it is on only when the text has a line break.
			style.setWrapText( text != null && text.indexOf( "\n" ) != -1 );
			cell.setCellValue( text );
		}
	}

	/**
	 * The target is cleared first, then value and style are copied for each index. getLastCellNum
	 * is one past the last cell, so the final index finds no source cell and the target gets ""
	 * there. The c > -1 guard skips a source with no cells, whose first index is -1.
	 */
	public static void copyRow( Row source, Row target ) {

		clearRow( target );

		for( short c = source.getFirstCellNum(); c > -1 && c <= source.getLastCellNum(); c++ ) {
			Cell sourceCell = source.getCell( c );
			Cell targetCell = target.getCell( c );
			if( targetCell == null ) {
				targetCell = target.createCell( c );
			}

			copyCell( sourceCell, targetCell );
		}

	}

	/**
	 * The cells are recreated after clearRow, so the target takes neither the source styles nor
	 * its own old ones, only values.
	 */
	public static void copyRowValues( Row source, Row target ) {
		clearRow( target );

		for( short c = source.getFirstCellNum(); c > -1 && c <= source.getLastCellNum(); c++ ) {
			Cell sourceCell = source.getCell( c );
			Cell targetCell = target.getCell( c );
			if( targetCell == null ) {
				targetCell = target.createCell( c );
			}

			copyCellValue( sourceCell, targetCell );
		}

	}

	/**
	 * The value is copied first, then the source's style object is assigned, so both cells share
	 * one style.
	 */
	public static void copyCell( Cell source, Cell target ) {
		copyCellValue( source, target );
		if( target != null && source != null ) {
			target.setCellStyle( source.getCellStyle() );
		}
	}

	/**
	 * A null source blanks the target to empty text. Matching types are copied directly, while
	 * formula and unknown types become empty text and log a warning. The string branch sets the
	 * wrap flag on the source's style, which copyCell then gives to the target.
	 */
	public static void copyCellValue( Cell source, Cell target ) {

		if( source == null ) {
			if( target != null ) {
				target.setCellValue( "" );
			}
			return;
		}

		if( source.getCellType() == CellType.NUMERIC ) {
			target.setCellValue( source.getNumericCellValue() );
		}
		else if( source.getCellType() == CellType.STRING ) {
			String text = source.getStringCellValue();
			CellStyle style = source.getCellStyle();
			style.setWrapText( text != null && text.indexOf( "\n" ) != -1 );

			target.setCellValue( text );
		}
		else if( source.getCellType() == CellType.BOOLEAN ) {
			target.setCellValue( source.getBooleanCellValue() );
		}
		else if( source.getCellType() == CellType.ERROR ) {
			target.setCellErrorValue( source.getErrorCellValue() );
		}
		else if( source.getCellType() == CellType.BLANK ) {
			target.setCellType( CellType.BLANK );
		}
		else if( source.getCellType() == CellType.FORMULA ) {
			// TODO: make this unnecessary ...
			setValue( target, "" );
			Logger.getLogger( "bsm.util.poi" ).warn(
				"Copying cells of type FORMULA is currently not supported." );
		}
		else {
			// TODO: make this unnecessary ...
			setValue( target, "" );
			Logger.getLogger( "bsm.util.poi" ).warn(
				"Copying cells of type '" + source.getCellType() + "' is currently not supported." );
		}
	}

	/**
	 * With create false, a missing row or cell gives null. With create true, missing rows and
	 * cells are made, and a new cell starts as empty text rather than blank.
	 */
	public static Cell getCell( Sheet sheet, int rowNum, short cellNum, boolean create ) {

		Row row = sheet.getRow( rowNum );
		if( row == null ) {
			if( !create ) {
				return null;
			}
			row = sheet.createRow( (short) rowNum );
		}

		Cell cell = row.getCell( cellNum );

		if( cell == null && create ) {
			cell = row.createCell( cellNum );
			cell.setCellValue( "" );
		}

		return cell;
	}

	/**
	 * Makes room at rowNum by moving every row from rowNum to the end down one place, working from
	 * the bottom up so each row is copied before it is overwritten. Example: with rows 0-4 and
	 * rowNum 2, row 5 is appended, the loop copies 4→5, 3→4 and 2→3, then row 2 is cleared and
	 * returned.
	 */
	public static Row insertRow( Sheet sheet, short rowNum ) {

		XlsUtils.fillEmptyRows( sheet );

		// append a new row at the end of the sheet
		sheet.createRow( (short) ( sheet.getLastRowNum() + 1 ) );

		for( int i = sheet.getLastRowNum(); i > rowNum; i-- ) {
			Row sourceRow = sheet.getRow( i - 1 );
			Row targetRow = sheet.getRow( i );

			// A missing source row is mirrored by clearing the target rather than removing it.
			if( sourceRow == null ) {
				if( targetRow != null ) {
					XlsUtils.clearRow( targetRow );
				}
			}
			else {
				if( targetRow == null ) {
					targetRow = sheet.createRow( (short) i );
				}
				XlsUtils.copyRow( sourceRow, targetRow );
			}
		}

		Row row = sheet.getRow( rowNum );

		if( row == null ) {
			row = sheet.createRow( rowNum );
		}

		// The caller gets a row with no carried-over cells; if it held cells, only an empty cell
		// at column 0 remains.
		XlsUtils.clearRow( row );

		return row;
	}

	/**
	 * Cells are gathered before any is removed, because removing them changes getLastCellNum,
	 * which bounds the loop. Rows with no cells (first index -1) are left alone, and any other row
	 * ends with a single empty cell at 0.
	 */
	public static void clearRow( Row row ) {
		if( row.getFirstCellNum() != -1 ) {

			Vector<Cell> deletables = new Vector<Cell>();
			for( short i = row.getFirstCellNum(); i <= row.getLastCellNum(); i++ ) {
				Cell cell = row.getCell( i );
				if( cell != null ) {
					deletables.add( cell );
				}
			}

			for( int i = 0; i < deletables.size(); i++ ) {
				row.removeCell( deletables.get( i ) );
			}

			Cell cell = row.createCell( 0 );
			cell.setCellValue( "" );
		}
	}

	// Fill rows without cells by creating a dummy cell.
	public static void fillEmptyRows( Sheet sheet ) {

		// Only rows that exist but hold no cells are touched. createRow replaces that row object
		// before cell 0 is added, and missing rows stay missing.
		for( int r = sheet.getFirstRowNum(); r <= sheet.getLastRowNum(); r++ ) {
			Row row = sheet.getRow( r );

			if( row != null && row.getFirstCellNum() == -1 && row.getLastCellNum() == -1 ) {
				row = sheet.createRow( (short) r );
				Cell cell = row.createCell( 0 );
				cell.setCellValue( "" );
			}
		}

	}

	/**
	 * Inserts rowCount*number rows after endRow, then copies the block into each new slot.
	 * Example: startRow 2, endRow 3, number 2 gives rowCount 2, inserts four rows at 4, then
	 * copies 2→4, 3→5, 2→6 and 3→7. Rows that followed the block move down by four.
	 */
	public static void duplicateRows( Sheet sheet, int startRow, int endRow, int number ) {

		int rowCount = ( endRow - startRow ) + 1;

		for( int i = 0; i < rowCount * number; i++ ) {
			insertRow( sheet, (short) ( endRow + 1 ) );
		}

		fillEmptyRows( sheet );

		for( int n = 0; n < number; n++ ) {
			for( int i = 0; i < rowCount; i++ ) {
				XlsUtils.copyRow( sheet.getRow( startRow + i ), sheet.getRow( startRow + rowCount + ( n * rowCount ) + i ) );
			}
		}

	}

	/**
	 * Prints each sheet under a header line with its index and name.
	 */
	public static String debug( Workbook workbook ) {
		StringBuffer result = new StringBuffer();

		for( int ws = 0; ws < workbook.getNumberOfSheets(); ws++ ) {
			Sheet sheet = workbook.getSheetAt( ws );

			result.append( "Sheet " + ws + " '" + workbook.getSheetName( ws ) + "'\n" );
			result.append( debug( sheet ) );
			result.append( '\n' );
		}

		return result.toString();
	}

	/**
	 * Writes one line per row index, including missing rows, with the row's cell range and each
	 * cell's text; the one-past-last index prints "null".
	 */
	public static String debug( Sheet sheet ) {
		StringBuffer result = new StringBuffer();

		for( int r = sheet.getFirstRowNum(); r <= sheet.getLastRowNum(); r++ ) {
			Row row = sheet.getRow( r );

			result.append( "Row " + r );

			if( row == null ) {
				result.append( " ( null row )" );
			}
			else {
				result.append( " ( cells: " + row.getFirstCellNum() + " - " + row.getLastCellNum() + " )  " );
			}

			if( row != null ) {

				String sep = "";
				for( short c = row.getFirstCellNum(); c >= 0 && c <= row.getLastCellNum(); c++ ) {

					Cell cell = row.getCell( c );
					result.append( sep + "[" + c + "] " + debug( cell ) );
					sep = "  ";
				}

			}
			result.append( '\n' );
		}

		return result.toString();
	}

	public static String debug( Cell cell ) {
		if( cell == null ) {
			return "null";
		}

		return getStringValue( cell );
	}

	public static String getStringValue( Cell cell ) {
		return getStringValue( cell, false );
	}

	/**
	 * Uses the cell's own type; getStringValue(cell) passes false, so numbers show as numbers.
	 */
	public static String getStringValue( Cell cell, boolean preferDate ) {
		return getStringValue( cell, cell.getCellType(), preferDate );
	}

	/**
	 * Works from the type passed in rather than the cell's own type, so a formula cell can be read
	 * again as its cached result type. With preferDate, a numeric cell is shown through DateTime
	 * instead of numberFormat.
	 */
	public static String getStringValue( Cell cell, CellType type, boolean preferDate ) {

		if( type == CellType.STRING ) {
			return cell.getStringCellValue();
		}
		if( type == CellType.NUMERIC ) {
			if( preferDate ) {
				return new DateTime( cell.getDateCellValue() ).getDateTimeString();
			}
			return numberFormat.format( cell.getNumericCellValue() );
		}
		if( type == CellType.BOOLEAN ) {
			return "" + cell.getBooleanCellValue();
		}
		if( type == CellType.ERROR ) {
			return "<Error:Code=" + cell.getErrorCellValue() + ">";
		}
		if( type == CellType.FORMULA ) {
			return getStringValueFromCachedFormulaResult( cell, preferDate );
		}
		if( type == CellType.BLANK ) {
			return "";
		}

		return "Unknown cell type " + type;

	}

	/**
	 * The FORMULA check keeps this method and getStringValue from calling each other without end.
	 */
	private static String getStringValueFromCachedFormulaResult( Cell cell, boolean preferDate ) {
		CellType type = cell.getCachedFormulaResultType();
		if( type == CellType.FORMULA ) {
			return "<Formula>";
		}
		return getStringValue( cell, type, preferDate );
	}

	public static List<String> getSheetNames( InputStream xlsFile )
		throws IOException, InvalidFormatException {
		return getSheetNames( loadWorkbook( xlsFile ) );
	}

	public static List<String> getSheetNames( Workbook workbook ) {

		List<String> names = new ArrayList<String>();
		for( int i = 0; i < workbook.getNumberOfSheets(); i++ ) {
			names.add( workbook.getSheetName( i ) );
		}

		return names;
	}

	/**
	 * WorkbookFactory.create works out the file format from the stream content.
	 */
	public static Workbook loadWorkbook( InputStream xlsFile )
		throws IOException, InvalidFormatException {
		return WorkbookFactory.create( xlsFile );
	}

	public static Workbook loadWorkbook( InputStream xlsFile, String password )
		throws IOException, InvalidFormatException {
		return WorkbookFactory.create( xlsFile, password );
	}

	public static RowList readWorksheet( InputStream xlsFile, String worksheetName )
		throws IOException, InvalidFormatException {
		return readWorksheet( loadWorkbook( xlsFile ), worksheetName );
	}

	public static RowList readWorksheet( InputStream xlsFile, String worksheetName, String password )
		throws IOException, InvalidFormatException {
		return readWorksheet( loadWorkbook( xlsFile, password ), worksheetName );
	}

	public static RowList readWorksheet( Workbook workbook, String worksheetName ) {
		// Defaults: column names from row 0, data from row 1 through the last row.
		return readWorksheet( workbook, worksheetName, 0, 1, -1 );
	}

	public static RowList readWorksheet( Workbook workbook, String worksheetName, int firstRow ) {
		return readWorksheet( workbook, worksheetName, 0, firstRow, -1 );
	}

	/**
	 * A null name selects the first sheet. Any row argument outside the sheet's first and last row
	 * falls back: the names row and firstRow go to the first row, and lastRow (-1 by default) goes
	 * to the last row. If the names row is missing, the result has no names and no rows.
	 */
	public static RowList readWorksheet( Workbook workbook, String worksheetName, int columnNamesRow, int firstRow,
			int lastRow ) {

		RowList result = new RowList();

		Sheet worksheet = worksheetName == null ? workbook.getSheetAt( 0 ) : workbook.getSheet( worksheetName );

		int worksheetFirstRow = worksheet.getFirstRowNum();
		int worksheetLastRow = worksheet.getLastRowNum();

		if( columnNamesRow < worksheetFirstRow || columnNamesRow > worksheetLastRow ) {
			columnNamesRow = worksheetFirstRow;
		}
		if( firstRow < worksheetFirstRow || firstRow > worksheetLastRow ) {
			firstRow = worksheetFirstRow;
		}
		if( lastRow < worksheetFirstRow || lastRow > worksheetLastRow ) {
			lastRow = worksheetLastRow;
		}

		List<String> columnNames = new ArrayList<String>();

		Row row = worksheet.getRow( columnNamesRow );

		if( row != null ) {
			// The < bound skips the one-past-last index. A missing header cell is named "Column-"
			// plus its index, and repeated names get a suffix.
			for( short c = row.getFirstCellNum(); c >= 0 && c < row.getLastCellNum(); c++ ) {

				Cell cell = row.getCell( c );
				if( cell == null ) {
					addUniqueColumn( columnNames, "Column-" + c );
				}
				else {
					addUniqueColumn( columnNames, getStringValue( cell ) );
				}
			}

			result.setColumnNames( columnNames );

			for( int r = firstRow; r <= lastRow; r++ ) {
				XlsRow columnValues = new XlsRow();
				@SuppressWarnings( "unused" )
				boolean emptyRow = false;

				row = worksheet.getRow( r );

				if( row != null ) {

					// Leading columns before the row's first cell are padded with NULL_CELL, so
					// list positions match sheet column indexes.
					for( int i = 0; i < row.getFirstCellNum(); i++ ) {
						columnValues.add( XlsCell.NULL_CELL );
					}

					for( short c = row.getFirstCellNum(); c >= 0 && c < row.getLastCellNum(); c++ ) {
						Cell cell = row.getCell( c );
						if( cell == null ) {
							columnValues.add( XlsCell.NULL_CELL );
						}
						else {

							XlsCell xlsCell = createCell( cell, cell.getCellType() );
							Value value = xlsCell.getValue();

							columnValues.add( xlsCell );

							if( value != null && value.isNull() == false ) {
								emptyRow = false;
							}
						}
					}
				}

				if( !emptyRow ) {
					result.add( columnValues );
				}
			}
		}

		return result;
	}

	/**
	 * String text is trimmed. A numeric cell keeps both its date reading and its raw number; when
	 * getDateCellValue throws, date stays null. A blank cell becomes an empty string value, and
	 * error or unknown types become XlsCell.error entries.
	 */
	private static XlsCell createCell( Cell cell, CellType type ) {

		if( type == CellType.STRING ) {
			String text = cell.getStringCellValue();
			if( text != null ) {
				text = text.trim();
			}
			return new XlsCell( new Value( text ) );
		}
		if( type == CellType.NUMERIC ) {
			Date date = null;
			try {
				date = cell.getDateCellValue();
			}
			catch( Exception ex ) {
				// probably only a number, so it does not matter anyway
			}

			return new XlsCell( date, cell.getNumericCellValue() );
		}
		if( type == CellType.BOOLEAN ) {
			return new XlsCell( new Value( cell.getBooleanCellValue() ) );
		}
		if( type == CellType.ERROR ) {
			return XlsCell.error( "Error:Code=" + cell.getErrorCellValue() );
		}
		if( type == CellType.FORMULA ) {
			return createCellFromCachedFormulaResult( cell );
		}
		if( type == CellType.BLANK ) {
			return new XlsCell( new Value( "" ) );
		}

		return XlsCell.error( "Unknown cell type " + type );
	}

	/**
	 * A cached result type of FORMULA ends the recursion with a placeholder text.
	 */
	private static XlsCell createCellFromCachedFormulaResult( Cell cell ) {
		CellType type = cell.getCachedFormulaResultType();
		if( type == CellType.FORMULA ) {
			return new XlsCell( new Value( "<Formula>" ) );
		}
		return createCell( cell, type );
	}

	/**
	 * Suffixes build on each other: if "Name" and "Name-2" both exist, "Name" becomes "Name-2",
	 * then "Name-2-3".
	 */
	private static void addUniqueColumn( List<String> columnNames, String name ) {
		int index = 2;
		while( columnNames.contains( name ) ) {
			name = name + "-" + index;
			index++;
		}
		columnNames.add( name );
	}

	/**
	 * Renders the cell as text, then parses it with the same format, so values are rounded to six
	 * decimals. Parsing reads a leading number, and text with no leading number, such as "true",
	 * gives 0.0.
	 */
	public static double getNumberValue( Cell cell ) {
		try {
			return numberFormat.parse( getStringValue( cell ) ).doubleValue();
		}
		catch( ParseException ex ) {
			return 0.0;
		}
	}

	/**
	 * 0 -> A<br>
	 * 1 -> B<br>
	 * 25 -> Z<br>
	 * 26 -> AA<br>
	 * etc.
	 */
	public static String getXlsColumnName( int columnIndex ) {

		if( columnIndex < 26 ) {
			return "" + XLS_COLUMN_LETTERS.charAt( columnIndex );
		}

		// Two letters: 27 gives left 0 and right 1, so "AB"; 701 gives "ZZ"; 702 makes left 26 and
		// throws.
		int left = columnIndex / 26 - 1;

		if( left >= 26 ) {
			throw new RuntimeException( "Cannot name columns > 67626" );
		}

		int right = columnIndex % 26;

		return "" + XLS_COLUMN_LETTERS.charAt( left ) + XLS_COLUMN_LETTERS.charAt( right );
	}

	/**
	 * The inverse of getXlsColumnName, for uppercase letters only: "AB" gives (0+1)*26+1 = 27. A
	 * character outside A-Z counts as -1.
	 */
	public static int getXlsColumnIndex( String columnName ) {

		if( columnName.length() < 1 || columnName.length() > 2 ) {
			throw new RuntimeException( "Illegal column name. Allowed A, B, ..., ZZ" );
		}

		if( columnName.length() == 1 ) {
			return getSingleCharIndex( columnName.charAt( 0 ) );
		}
		else {
			int left = getSingleCharIndex( columnName.charAt( 0 ) ) + 1;
			int right = getSingleCharIndex( columnName.charAt( 1 ) );
			return left * 26 + right;
		}
	}

	/**
	 * Linear search of XLS_COLUMN_LETTERS; any character not in it gives -1.
	 */
	private static int getSingleCharIndex( char c ) {
		for( int i = 0; i < XLS_COLUMN_LETTERS.length(); i++ ) {
			if( XLS_COLUMN_LETTERS.charAt( i ) == c ) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * A parse failure in getReport is printed and the method goes on. It still sets file as the
	 * Excel template and shows the report as XLSX.
	 */
	public static void createXlsxReportWithTemplate( SimpleReport report, File file, Application application ) {

		Report r = null;
		try {
			r = report.getReport( application, OutputFormat.XLSX );
		}
		catch( com.cyteto.v20.parser.report.ParseException e ) {

			e.printStackTrace();
		}

		report.getReportDefinition().setExcelTemplate( file );
		report.showReport( application, OutputFormat.XLSX );

	}

}
