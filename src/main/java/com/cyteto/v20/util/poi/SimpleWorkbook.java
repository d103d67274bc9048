/*
 * Records per-cell formatting for an XSSF workbook and writes it out in one pass. Values and
 * layout are written straight to the sheets. The color, font, format and border calls only edit a
 * SimpleFormat kept per sheet index and (column, row) point through getFormat. apply() then walks
 * every recorded format, reuses one cell style and one font for equal keys through two caches,
 * lets the format fill them, and assigns the style to the cell. Formatting calls must therefore
 * come before apply(), and save() writes the workbook to a temporary file.
 */
package com.cyteto.v20.util.poi;

import com.cyteto.v20.util.FileUtils;

import java.awt.Color;
import java.awt.Point;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.PrintSetup;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFDataFormat;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 *
 * Wrapper around an XSSF workbook which collects formats per sheet and cell position
 * and applies them as shared cell styles and fonts. Also offers layout helpers such as
 * column widths, row heights, merged regions, borders and print settings.
 *
 */
public class SimpleWorkbook {


    private XSSFWorkbook workbook;
    /**
     * Created once in the constructor and passed to every SimpleFormat.apply call, so data format
     * patterns are resolved against this workbook.
     */
    private XSSFDataFormat dataFormat;

    /**
     * These caches map equal style and font settings to a single workbook object, so many cells
     * share one XSSFCellStyle instead of each creating its own. Lookups rely on the keys' equals
     * and hashCode.
     */
    private Map<SimpleStyle, XSSFCellStyle> styleCache = new HashMap<>();
    private Map<SimpleFont, XSSFFont> fontCache = new HashMap<>();

    /**
     * Maps a sheet index to a map from Point(x = column, y = row) to the format recorded for that
     * cell. It is filled lazily by getFormat and read by apply.
     */
    private Map<Integer, Map<Point, SimpleFormat>> formatMappings = new HashMap<>();



    public SimpleWorkbook( XSSFWorkbook workbook ) {
        this.workbook = workbook;
        dataFormat = workbook.createDataFormat();
    }


    /**
     * Returns the live format for a cell, creating the sheet map and an empty SimpleFormat on
     * first access. Repeated calls for (0, 2, 5) return the same object, so edits accumulate until
     * apply().
     */
    public SimpleFormat getFormat( int sheetNum, int columnNum, int rowNum ) {
        Map<Point, SimpleFormat> formats = formatMappings.get( sheetNum );
        if ( formats == null ) {
            formats = new HashMap<>();
            formatMappings.put( sheetNum, formats );
        }
        Point p = new Point( columnNum, rowNum );
        SimpleFormat format = formats.get( p );
        if ( format == null ) {
            format = new SimpleFormat();
            formats.put( p, format );
        }
        return format;
    }


    /**
     * Unlike the formatting methods, this writes the value at once, creating the sheet, row and
     * cell as needed.
     */
    public void setValue( int sheetNum, int columnNum, int rowNum, String value ) {
        Sheet sheet = getSheet( sheetNum, true );
        Cell cell = getCell( sheet, columnNum, rowNum, true );
        cell.setCellValue( value );
    }


    public void apply() {
        for ( Map.Entry<Integer, Map<Point, SimpleFormat>> entry : formatMappings.entrySet() ) {
            int sheetNum = entry.getKey();
            Map<Point, SimpleFormat> formats = entry.getValue();
            Sheet sheet = getSheet( sheetNum, true );
            for ( Map.Entry<Point, SimpleFormat> formatEntry : formats.entrySet() ) {
                Point position = formatEntry.getKey();
                SimpleFormat format = formatEntry.getValue();

                // Styles are looked up before format.apply runs, so cells whose style keys are
                // equal share the same XSSFCellStyle.
                XSSFCellStyle cellStyle = styleCache.get( format.getStyle() );
                if ( cellStyle == null ) {
                    cellStyle = workbook.createCellStyle();
                    styleCache.put( format.getStyle(), cellStyle );
                }

                XSSFFont cellFont = fontCache.get( format.getFont() );
                if ( cellFont == null ) {
                    cellFont = workbook.createFont();
                    fontCache.put( format.getFont(), cellFont );
                }

                // Configures the cached style and font in place, using the workbook's data format
                // table.
                format.apply( cellStyle, cellFont, dataFormat );

                // The cell is created if missing, so a format recorded for an empty position still
                // yields a styled blank cell.
                Cell cell = getCell( sheet, position.x, position.y, true );
                cell.setCellStyle( cellStyle );
            }
        }
    }


    /**
     * With create set, sheets are appended until the index exists: asking for sheet 2 in a
     * workbook with no sheets creates sheets 0, 1 and 2. Without it, an index past the end returns
     * null.
     */
    private Sheet getSheet( int sheetNum, boolean create ) {
        if ( sheetNum >= workbook.getNumberOfSheets() ) {
            if ( ! create ) {
                return null;
            } else {
                while ( sheetNum >= workbook.getNumberOfSheets() ) {
                    workbook.createSheet();
                }
            }
        }
        return workbook.getSheetAt( sheetNum );
    }


    /**
     * Returns the existing row, or a new one when create is set; otherwise a missing row gives
     * null.
     */
    private Row getRow( Sheet sheet, int rowNum, boolean create ) {
        Row row = sheet.getRow( rowNum );
        if ( row == null && create ) {
            row = sheet.createRow( rowNum );
        }
        return row;
    }


    /**
     * Returns null when the row is missing and create is false, without adding anything to the
     * sheet.
     */
    private Cell getCell( Sheet sheet, int columnNum, int rowNum, boolean create ) {
        Row row = getRow( sheet, rowNum, create );
        if ( row == null ) {
            return null;
        }
        Cell cell = row.getCell( columnNum );
        if ( cell == null && create ) {
            cell = row.createCell( columnNum );
        }
        return cell;
    }


    /**
     * The width is passed straight to POI, which measures it in 1/256 of a character width.
     */
    public void setColumnWidth( int sheetNum, int columnNum, int width ) {
        Sheet sheet = getSheet( sheetNum, true );
        sheet.setColumnWidth( columnNum, width );
    }


    public void setRowHeight( int sheetNum, int rowNum, float height ) {
        Sheet sheet = getSheet( sheetNum, true );
        Row row = getRow( sheet, rowNum, true );
        row.setHeightInPoints( height );
    }


    /**
     * The arguments are column-first, but CellRangeAddress takes rows first, so they are reordered
     * here: merge(0, 1, 2, 3, 4) covers columns 1 to 3 and rows 2 to 4.
     */
    public void merge( int sheetNum, int firstColumn, int firstRow, int lastColumn, int lastRow ) {
        Sheet sheet = getSheet( sheetNum, true );
        sheet.addMergedRegion( new CellRangeAddress( firstRow, lastRow, firstColumn, lastColumn ) );
    }


    /**
     * Only changes the recorded style; the color reaches the cell when apply() runs.
     */
    public void color( int sheetNum, int columnNum, int rowNum, Color color ) {
        SimpleStyle style = getFormat( sheetNum, columnNum, rowNum ).getStyle();
        style.setColor( color );
    };


    /**
     * Each argument is stored as given, including null, on the recorded font for this cell.
     */
    public void font( int sheetNum, int columnNum, int rowNum, String fontName, Integer fontSize, Color fontColor, Boolean bold ) {
        SimpleFont font = getFormat( sheetNum, columnNum, rowNum ).getFont();
        font.setFont( fontName );
        font.setFontSize( fontSize );
        font.setFontColor( fontColor );
        font.setBold( bold );
    }


    public void format( int sheetNum, int columnNum, int rowNum, Boolean wrapText, String format, Integer horizontalAlignment, Integer verticalAlignment ) {
        SimpleStyle style = getFormat( sheetNum, columnNum, rowNum ).getStyle();
        style.setWrapText( wrapText );
        style.setDataFormat( format );
        style.setAlignment( horizontalAlignment, verticalAlignment );
    }


    /**
     * Outlines the inclusive rectangle by adding one border edge to the style of each cell on its
     * edge. In these calls the width goes in the first slot for the top, the second for the right,
     * the third for the bottom and the fourth for the left. Corner cells get two edges, so
     * (firstColumn, firstRow) gets top and left, and a single-cell range gets all four.
     */
    public void border( int sheetNum, int firstColumn, int firstRow, int lastColumn, int lastRow, float borderWidth ) {
        for ( int x = firstColumn; x <= lastColumn; x++ ) {
            SimpleStyle top = getFormat( sheetNum, x, firstRow ).getStyle();
            top.addBorder( borderWidth, 0, 0, 0 );
            SimpleStyle bottom = getFormat( sheetNum, x, lastRow ).getStyle();
            bottom.addBorder( 0, 0, borderWidth, 0 );
        }
        for ( int y = firstRow; y <= lastRow; y++ ) {
            SimpleStyle left = getFormat( sheetNum, firstColumn, y ).getStyle();
            left.addBorder( 0, 0, 0, borderWidth );
            SimpleStyle right = getFormat( sheetNum, lastColumn, y ).getStyle();
            right.addBorder( 0, borderWidth, 0, 0 );
        }
    }


    /**
     * Scales the sheet to one A4 page and sets the print area to the top-left block of the given
     * size: columns 5 and rows 20 give columns 0 to 4 and rows 0 to 19.
     */
    public void printSheet( int sheetNum, int columns, int rows ) {
        Sheet sheet = getSheet( sheetNum, true );
        sheet.setAutobreaks( false );
        PrintSetup print = sheet.getPrintSetup();
        print.setPaperSize( PrintSetup.A4_PAPERSIZE );
        print.setFitWidth( (short) 1 );
        print.setFitHeight( (short) 1 );
        sheet.setFitToPage( true );
        workbook.setPrintArea( sheetNum, 0, columns - 1, 0, rows - 1 );
    }


    /**
     * Copies the four page margins and the widths of columns 0 to columns - 1 from sheet 0. For
     * targetSheet 0 or below nothing happens, since sheet 0 would copy onto itself.
     */
    public void copyLayout( int targetSheet, int columns ) {
        if ( targetSheet > 0 ) {
            Sheet first = getSheet( 0, true );
            Sheet target = getSheet( targetSheet, true );
            target.setMargin( Sheet.TopMargin, first.getMargin( Sheet.TopMargin ) );
            target.setMargin( Sheet.RightMargin, first.getMargin( Sheet.RightMargin ) );
            target.setMargin( Sheet.BottomMargin, first.getMargin( Sheet.BottomMargin ) );
            target.setMargin( Sheet.LeftMargin, first.getMargin( Sheet.LeftMargin ) );
            for ( int y = 0; y < columns; y++ ) {
                target.setColumnWidth( y, first.getColumnWidth( y ) );
            }
        }
    }


    /**
     * Writes the workbook to a file with the given name inside a fresh temporary directory and
     * returns that file.
     */
    public File save( String name ) throws IOException {

        File dir = FileUtils.createTempDir( "xlsfiles-", "" );
        // The directory is registered before the file, and deleteOnExit removes entries in reverse
        // order of registration. The file is therefore deleted first and the emptied directory
        // after it.
        dir.deleteOnExit();

        File file = new File( dir, name );
        file.deleteOnExit();

        OutputStream out = new FileOutputStream( file );
        workbook.write( out );
        out.close();

        return file;
    }


}

// eof
