/*
 * Writes a formatter token stream into a spreadsheet workbook: every printed text becomes a cell
 * at a sheet/row/column cursor that advances as tokens arrive. Text written inside a cell token is
 * buffered and emitted as one spreadsheet cell when the cell is closed, while simple cells carry a
 * typed value and are written at once. A SequentialGrid tracks spans so a new table row moves the
 * cursor to the next sheet row. Styles are built per token only when some attribute differs from
 * the default. The workbook is created lazily, from a template or empty, and is saved to the
 * stream in closeDocument.
 */
package com.cyteto.v20.format.writer.poi;

import com.cyteto.v20.J;
import com.cyteto.v20.format.FormatterException;
import com.cyteto.v20.format.Token;
import com.cyteto.v20.format.token.Cell;
import com.cyteto.v20.format.token.Document;
import com.cyteto.v20.format.token.Image;
import com.cyteto.v20.format.token.LineBreak;
import com.cyteto.v20.format.token.Link;
import com.cyteto.v20.format.token.Page;
import com.cyteto.v20.format.token.Paragraph;
import com.cyteto.v20.format.token.Section;
import com.cyteto.v20.format.token.SimpleCell;
import com.cyteto.v20.format.token.Table;
import com.cyteto.v20.format.token.Text;
import com.cyteto.v20.format.writer.IOWriter;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.SequentialGrid;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.poi.XlsCellStyle;
import com.cyteto.v20.util.poi.XlsFileFormat;
import com.cyteto.v20.util.poi.XlsWrapper;

import java.awt.Color;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.Workbook;

public class HSSFWriter extends IOWriter {
	
	/**
	 * Shared by all writers and handed out as it is when a date cell has no style of its own.
	 */
	private static final XlsCellStyle DEFAULT_DATE_FIELD = new XlsCellStyle();
	
	static {
		
		DEFAULT_DATE_FIELD.setFormatPattern( "dd.MM.yyyy" );
		
	}
	
	
	private Workbook template;
	
	private boolean xlsx;
	
	
	/**
	 * A new sheet is created for each page break.
	 */
	private boolean newSheetForPageBreak = true;
	
	
	/**
	 * Date values are formatted as date
	 */
	private boolean formatDateValue = true;
	
	
	/**
	 * Write cursor: sheet index, row within the sheet and column within the row; println and
	 * newSheet move it, each created cell advances col by one.
	 */
	private int sheet = 0;
	private int row = 0;
	private short col = 0;
	
	
	/**
	 * The text of the currently written cell.
	 */
	private String currentCellText;
	

	/**
	 * The current table (type {@link SequentialGrid}).
	 */
	private SequentialGrid currentTableGrid;
	
	
	/**
	 * The current table row.
	 */
	private int currentTableRow;
	
	
	/**
	 * The xls workbook.
	 */
	private XlsWrapper xlsWrapper;
	
	
	public HSSFWriter( OutputStream out ) {
		
		this( out, false );
		
	}
	
	
	public HSSFWriter( OutputStream out, boolean xlsx ) {
		
		this( out, xlsx, null );
		
	}
	
	
	public HSSFWriter( OutputStream out, boolean xlsx, Workbook template ) {
																					
		// The stream is also assigned here directly, besides being passed to the superclass
		// constructor.
		super( out );
		this.xlsx = xlsx;
		this.stream = out;
		this.template = template;
		
	}
	
	
	/**
	 * Creates a new sheet for a page break. Default is true.
	 */
	public void setNewSheetForPageBreak( boolean value ) {
		
		newSheetForPageBreak = value;
		
	}
	
	/**
	 * Date values are formatted as date. Default is true.
	 */
	public void setFormatDateValue( boolean value ) {
		
		formatDateValue = value;
		
	}
	
	
	/**
	 * Writes a cell token.
	 */
	public void writeCell( Cell cell ) throws FormatterException {
		
		// A simple cell already holds its value, so it is written now; other cells reset the text
		// buffer, which print fills until closeCell writes it.
		if ( cell instanceof SimpleCell ) {
			
			closeCell( cell );
			
		}
		else {
			
			currentCellText = "";
			
		}
		
	}
	
	
	/**
	 * Writes a image token. Images are not supported.
	 */
	public void writeImage( Image image ) {
		
	}
	
	
	/**
	 * Writes a page token.
	 */
	public void writePage( Page page ) {
		
		// With page breaks as sheets, the next content starts at row 0, column 0 of a new sheet
		// index; otherwise it starts on the next row.
		if ( newSheetForPageBreak ) {
			
			newSheet();
			
		}
		else {
			
			println();
			
		}
		
	}
	
	
	/**
	 * Writes a document token. Ignored.
	 */
	public void writeDocument( Document document ) {
		
	}
	
	
	/**
	 * Writes a section token.
	 */
	public void writeSection( Section section ) {
		
		String heading = section.getHeading();
		String number = section.getNumber();
		if ( number != null ) {
			
			heading = number + " " + heading;
			
		}
		
		Text text = Text.line( heading );
		
		// Larger font for higher level headings, at least 5
		int fontSize = 23 - ( section.getLevel() * 2 );
		if ( fontSize < 5 ) {
			
			fontSize = 5;
			
		}
		text.setFontSize( fontSize );
		print( text, heading );
		println();
		
	}
	
	
	/**
	 * Writes a line break token.
	 */
	public void writeLineBreak( LineBreak linebreak ) {
		
		// A break inside a cell appends a newline to the buffered cell text; elsewhere it moves
		// the cursor to a new row.
		if ( linebreak.getBreakInsideCell() ) {
			
			Text text = new Text();
			print( text, "\n" );
			
		}
		else {
			
			println();
			
		}
		
	}
	
	
	/**
	 * Writes a table token.
	 */
	public void writeTable( Table table ) {
		
		// A nested table only logs a warning and keeps the outer grid, so the inner table's cells
		// are placed in the outer table's grid.
		if ( currentTableGrid != null ) {
			
			Logger.getLogger( "bsm.format" ).warn( "Nested tables not supported in POI/XLS format" );
			
		}
		else {
			
			// currentTableRow still holds the last row of the previous table, so a following table
			// starts on a fresh row.
			if ( currentTableRow > 0 ) {
				
				println();
				
			}
			
			currentTableGrid = new SequentialGrid( table.getColumns() );
			currentTableRow = 0;
			
		}
		
	}
	
	
	/**
	 * Writes a link token.
	 */
	public void writeLink( Link link ) {
		
		writeText( link );
		
	}
	
	
	/**
	 * Writes a text token.
	 */
	public void writeText( Text text ) {
		
		// Carriage returns are removed so only newline characters remain as line separators in the
		// cell text.
		text.setText( StringUtils.replace( text.getText(), "\r", "" ) );
		print( text, text.getText() );
		if ( text.getLineBreak() ) {
			
			println();
			
		}
		
	}
	
	
	/**
	 * Writes a paragraph token.
	 */
	public void writeParagraph( Paragraph paragraph ) {
		
		println();
		
	}
	
	
	/**
	 * Closes the table cell {@code cell}.
	 */
	public void closeCell( Cell cell ) throws FormatterException {
								
		int lastTableRow = currentTableRow;
		// The grid places the cell with its spans and reports its position; a greater row than the
		// previous cell means a new table row began, so the cursor moves to the next sheet row.
		Geometry geometry = currentTableGrid.add( new Geometry( cell.getColSpan(), cell.getRowSpan(), 0, 0), null );
		currentTableRow = geometry.getY();
		if ( currentTableRow > lastTableRow ) {
			
			println();
			
		}
		
		// An absolute width overrides a percentage when both are positive; percent 30 with
		// absolute 120 gives 120.
		Double width = null;
		if ( cell.getWidthPercent() > 0 ) {
			
			width = (double)cell.getWidthPercent();
			
		}
		if ( cell.getWidthAbsolute() > 0 ) {
			
			width = (double)cell.getWidthAbsolute();
			
		}
		
		// For the style, only the cell is considered
		XlsCellStyle style = createStyle( null, cell );
		
		if ( cell instanceof SimpleCell ) {
			
			SimpleCell simpleCell = (SimpleCell)cell;
			Object value = null;
			// The type code selects the value: 0 string, 1 double, 2 date, 3 boolean; any other
			// code leaves the value null, so only the style is written.
			if ( simpleCell.getType() == 0 ) {
				
				value = simpleCell.stringValue();
				
			}
			else if ( simpleCell.getType() == 1 ) {
				
				value = simpleCell.doubleValue();
				
			}
			else if ( simpleCell.getType() == 2 ) {
				
				value = simpleCell.dateValue();
				
			}
			else if ( simpleCell.getType() == 3 ) {
				
				value = simpleCell.booleanValue();
				
			}
			
			createCell( style, value, width );
			if ( cell.getWidthPercent() > 0 ) {
				
			}
			
		}
		else {
			
			createCell( style, currentCellText, width );
			
		}
		
	}
	
	
	/**
	 * Returns the given style (null here) when the token sets none of the checked attributes; the
	 * first attribute found creates a default style and later ones are added to it.
	 */
	private XlsCellStyle createStyle( XlsCellStyle style, Token token ) {
		
		Color backgroundColor = token.getBackgroundColor();
		if ( backgroundColor != null ) {
			
			if ( style == null ) {
				
				style = createDefaultStyle();
				
			}
			style.setBackgroundColor( backgroundColor );
			
		}
		
		if ( token.getBold() ) {
			
			if ( style == null ) {
				
				style = createDefaultStyle();
				
			}
			style.setBold( true );
			
		}
		
		float fontSize = getFontSize( token );
		if ( fontSize > 0 ) {
			
			if ( style == null ) {
				
				style = createDefaultStyle();
				
			}
			// A fractional size is truncated, so 10.5 becomes 10.
			style.setFontSize( (short)(int)fontSize );
			
		}
		
		// Font codes 1 to 5 map to fixed font names; 0 keeps the default, and any other code
		// creates the style without naming a font.
		byte font = getFont( token );
		if ( font != 0 ) {
			
			if ( style == null ) {
				
				style = createDefaultStyle();
				
			}
			
			if ( font == 1 ) {
				
				style.setFontName( "Times" );
				
			}
			else if ( font == 2 ) {
				
				style.setFontName( "Helvetica" );
				
			}
			else if ( font == 3 ) {
				
				style.setFontName( "Courier New" );
				
			}
			else if ( font == 5 ) {
				
				style.setFontName( "Zapfdingbats" );
				
			}
			else if ( font == 4 ) {
				
				style.setFontName( "Symbol" );
				
			}
			
		}
		
		if ( token.getItalic() ) {
			
			if ( style == null ) {
				
				style = createDefaultStyle();
				
			}
			style.setItalic( true );
			
		}
		
		if ( token.getUnderline() ) {
			
			if ( style == null ) {
				
				style = createDefaultStyle();
				
			}
			style.setUnderline( true );
			
		}

		if ( token instanceof SimpleCell ) {
			
			String formatPattern = ( (SimpleCell)token ).getDateFormatPattern();
			if ( formatPattern != null ) {
				
				if ( style == null ) {
					
					style = createDefaultStyle();
					
				}
				style.setFormatPattern( formatPattern );
				
			}
			
		}
		
		if ( token instanceof Cell ) {
			
			if ( ( (Cell)token ).getWrapText() ) {
				
				if ( style == null ) {
					
					style = createDefaultStyle();
					
				}
				style.setWrapText( true );
				
			}
			
		}
		
		Color foregroundColor = token.getForegroundColor();
		if ( foregroundColor != null ) {
			
			if ( style == null ) {
				
				style = createDefaultStyle();
				
			}
			style.setTextColor( foregroundColor );
			
		}
		
		return style;
		
	}
	
	
	/**
	 * Closes the current page. Not applicable to xls.
	 */
	public void closePage() {
		
		// Not applicable to xls
		
	}
	
	
	/**
	 * Closes the document and saves the workbook to the stream.
	 */
	public void closeDocument() throws FormatterException {
		
		try {
			
			// The wrapper is created here if nothing was written, so a document with no cells
			// still produces a workbook.
			getXlsWrapper().save( stream, true );
			
		}
		
		catch ( IOException ex ) {
			
			throw new FormatterException( ex, "Error writing xls file" );
			
		}
		
	}
	
	
	public void closeSection( Section section ) throws FormatterException {
		
		println();
		
	}
	
	/**
	 * Closes the current table.
	 */
	public void closeTable() throws FormatterException {
												
		// Only the grid is cleared; currentTableRow keeps its value so writeTable can tell whether
		// to start a new row.
		currentTableGrid = null;
		
	}
	
	
	public void closeParagraph() throws FormatterException {
		
		println();
		
	}
	
	
	private void println() {
		
		++row;
		col = 0;
		
	}
	
	
	private void newSheet() {
		
		++sheet;
		row = 0;
		col = 0;
		
	}
	
	
	private void print( Token token, String text ) {
		
		// Inside a cell the text is only buffered; outside it becomes its own spreadsheet cell
		// right away, so two texts on one line fill two adjacent columns.
		if ( getCurrentNestedToken() instanceof Cell ) {
									
			currentCellText = currentCellText + text;
			
		}
		else {
			
			XlsCellStyle style = createStyle( null, token );
			createCell( style, text, null );
			
		}
		
	}
	
	
	private org.apache.poi.ss.usermodel.Cell createCell( XlsCellStyle style, Object value, Double width ) {
		
		XlsWrapper xls = getXlsWrapper();
		// The cell at the cursor is fetched with the true flag before the cursor moves, so every
		// call writes to the next column.
		org.apache.poi.ss.usermodel.Cell cell = xls.getCell( sheet, row, col, true );
		
		// Date values get the default date pattern unless formatDateValue is off; a caller's style
		// is changed in place rather than replaced.
		if ( value instanceof Date && formatDateValue ) {
			
			if ( style == null ) {
				
				style = DEFAULT_DATE_FIELD;
				
			}
			else {
				
				if ( J.isNull( style.getFormatPattern() ) ) {
					
					style.setFormatPattern( DEFAULT_DATE_FIELD.getFormatPattern() );
					
				}
				
			}
			
		}
		
		if ( style != null ) {

			xls.setCellStyle( sheet, row, col, (XlsCellStyle)style );
			
		}
		
		if ( value != null ) {
		
			if ( value instanceof String ) {
				try {
					cell.setCellValue( (String)value );
				} catch ( IllegalArgumentException ex ) {
					// Only strings longer than 32767 characters are shortened; the warning prefix
					// plus the value is cut to 32764 characters and "..." added, giving exactly
					// 32767.
					if ( ( (String)value ).length() <= 32767 ) {
						throw ex;
					} else {
						String shortened = "Warning: text too long, shortened to 32767 chars: " + value;
						shortened = shortened.substring( 0, 32764 ) + "...";
						cell.setCellValue( shortened );
					}
				}
			}
			else if ( value instanceof Double ) {
				cell.setCellValue( (Double)value );
			}
			else if ( value instanceof Boolean ) {
				cell.setCellValue( (Boolean)value );
			}
			else if ( value instanceof Date ) {
				cell.setCellValue( (Date)value );
			}
			
		}
		
		if ( width != null ) {
			
			// The width is rounded to an int and set on the whole column, so later cells in the
			// same column of the sheet overwrite it.
			xls.setColumnWidth( sheet, col, (int)Math.round( width ) );
			
		}
		
		++col;
		
		return cell;
		
	}
	
	
	/**
	 * Returns the {@link XlsWrapper}, created on first use.
	 */
	private XlsWrapper getXlsWrapper() {
	
		// The template is read only when the wrapper is first created; a template set after the
		// first cell or save has no effect, and a template takes precedence over the xlsx flag.
		if ( xlsWrapper == null ) {
			
			if ( template != null ) {
				
				xlsWrapper = new XlsWrapper( template );
				
			}
			else {
				
				xlsWrapper = new XlsWrapper( xlsx ? XlsFileFormat.XLSX : XlsFileFormat.XLS );
				
			}
			
		}
	
		return xlsWrapper;
		
	}
	
	
	/**
	 * Always returns a style, never null: the writer's default size and font are copied in when
	 * set, otherwise it is an empty style.
	 */
	private XlsCellStyle createDefaultStyle() {
		
		XlsCellStyle style = null;
		float fontSize = getFontSize( null );
		if ( fontSize > 0 ) {
			
			style = new XlsCellStyle();
			style.setFontSize( (short)(int)fontSize );
			
		}
		
		byte font = getFont( null );
		if ( font != 0 ) {
			if ( style == null ) {
				
				style = new XlsCellStyle();
				
			}
			
			if ( font == 1 ) {
				
				( (XlsCellStyle)style ).setFontName( "Times" );
				
			}
			else if ( font == 2 ) {
				
				( (XlsCellStyle)style ).setFontName( "Helvetica" );
				
			}
			else if ( font == 3 ) {
				
				( (XlsCellStyle)style ).setFontName( "Courier New" );
				
			}
			else if ( font == 5 ) {
				
				( (XlsCellStyle)style ).setFontName( "Zapfdingbats" );
				
			}
			else if ( font == 4 ) {
				
				( (XlsCellStyle)style ).setFontName( "Symbol" );
				
			}
			
		}
		
		if ( style == null ) {
			
			style = new XlsCellStyle();
			
		}
		
		return (XlsCellStyle)style;

		
	}
	
	
	public void fixHeader() {
		
		// Passes the current sheet and one past the current row index; with a header written and
		// the cursor still on row 0 this is 1.
		getXlsWrapper().freeze( sheet, row + 1 );
		
	}
	
	
	public void setTemplate( Workbook template ) {
		
		this.template = template;
		
	}
	
	
}
