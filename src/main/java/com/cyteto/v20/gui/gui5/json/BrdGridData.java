/*
 * Adapts a BRD file to GridData so its rows can be read as RowData. Each call to iterator opens a
 * new BrdReader on the file and wraps it in BrdWrapper, which turns every row into a RowWrapper
 * numbered from zero in read order. Each RowWrapper looks up cells by field name through the
 * shared indexes map. Missing cells yield null values, captions and colours, and an empty Style.
 * Checked exceptions from opening the reader are rethrown as RuntimeException.
 */
package com.cyteto.v20.gui.gui5.json;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.cgi.list.ColumnConfig;
import com.cyteto.v20.report.brd.BrdCell;
import com.cyteto.v20.report.brd.BrdReader;
import com.cyteto.v20.report.brd.BrdRow;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

public class BrdGridData implements GridData {

    private File brdFile;
    /**
     * Maps a field name to its cell position in a row. getCell unboxes the Integer, so a name
     * absent from the map throws NullPointerException.
     */
    private Map<String, Integer> indexes;

    public BrdGridData( File brdFile, Map<String, Integer> indexes ) {
        this.brdFile = brdFile;
        this.indexes = indexes;
    }

    @Override
    public Iterator<RowData> iterator() {
        // A fresh reader is built per call, so every iteration starts again from the first row of
        // the file.
        try {
            BrdReader brdReader = new BrdReader( brdFile );
            return new BrdWrapper( brdReader );
        } catch( Exception ex ) {
            throw new RuntimeException( ex );
        }
    }

    class BrdWrapper implements Iterator<RowData> {

        private BrdReader brdReader;
        /**
         * Counts the rows handed out so far, so the row returned as the nth (counting from zero)
         * gets Value(n); for example the third row gets Value(2).
         */
        private int index = 0;

        public BrdWrapper( BrdReader brdReader ) {
            this.brdReader = brdReader;
        }

        @Override
        public boolean hasNext() {
            return brdReader.hasNext();
        }

        @Override
        public RowData next() {
            // next checks hasNext itself, so calling it past the end throws NoSuchElementException
            // whatever the reader would do.
            if( brdReader.hasNext() ) {
                return new RowWrapper( brdReader.next(), new Value( index++ ) );
            } else {
                throw new NoSuchElementException();  
            }
        }

        @Override
        public void remove() {
            brdReader.remove();
        }

    }
    
    
    class RowWrapper implements RowData {
        
        private BrdRow row;
        private Value rowValue;
        
        public RowWrapper( BrdRow row, Value rowValue ) {
            this.row = row;
            this.rowValue = rowValue;
        }

        private BrdCell getCell( String name ) {
            // Returns null when the row holds no cell at that position, which every caller below
            // turns into a null or empty result.
            int index = indexes.get(name);
            if( row.has( index ) ) {
                return row.getCell( index );
            } else {
                return null;
            }
        }

        @Override
        public Value getRowValue() {
            // A row link takes precedence and is wrapped with type byte 8; only rows without a
            // link fall back to their position number.
            if( row.getLink() != null  ) {
                return new Value( row.getLink(), (byte)8 );
            } else {
                return rowValue;
            }
        }

        @Override
        public Value getValue( String name ) {
            BrdCell cell = getCell( name );
            if( cell != null ) {
                return cell.getValue().toValue();
            } else {
                return null;
            }
        }

        @Override
        public Value getValue( String name, Byte type ) {
            // The target type is ignored; this gives the same result as getValue(name).
            return getValue(name);
        }

        @Override
        public String getCaption( String name) {
            BrdCell cell = getCell(name);
            if( cell != null ) {
                return cell.getValue().getCaption();
            } else {
                return null;
            }
        }
        

        @Override
        public String getBackgroundColor( String fieldName, Application application, ColumnConfig columnConfig ) {
            BrdCell cell = getCell(fieldName);
            if( cell != null ) {
                return cell.getBackgroundColor();
            } else {
                return null;
            }
        }

        @Override
        public String getForegroundColor( String fieldName, Application application ) {
            BrdCell cell = getCell(fieldName);
            if( cell != null ) {
                return cell.getForegroundColor();
            } else {
                return null;
            }
        }
        
        @Override
        public Style getStyle( String fieldName, Application application, ColumnConfig columnConfig ) {
            // Always returns a non-null Style; only the two colours are copied from the cell, and
            // every other field keeps its null or false default.
            Style style = new Style();
            BrdCell cell = getCell(fieldName);
            if( cell != null ) {
                style.bgColor = cell.getBackgroundColor();
                style.fgColor = cell.getForegroundColor();
            }
            return style;
        }
        
    }


}
