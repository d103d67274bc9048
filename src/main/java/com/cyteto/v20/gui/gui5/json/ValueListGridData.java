/*
 * Presents a ValueList as grid rows and optionally overrides field values through DropDownOptions.
 * The iterator walks the list by position and wraps each Value in a GridRow. The GridRow resolves
 * the value's document link to a Document once, when it is constructed. Field lookups go first to
 * the options. They then go to the document's own fields, or to pseudo-field names starting with
 * an underscore or "column_". Cell colours and style are delegated to JSONMaker with the resolved
 * document.
 */
package com.cyteto.v20.gui.gui5.json;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.util.DocumentUtils;
import com.cyteto.v20.gui.cgi.list.ColumnConfig;
import com.cyteto.v20.gui.gui5.protocol.DropDownOptions;
import com.cyteto.v20.gui.gui5.views.NewDocumentLink;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;

import java.util.Iterator;

/**
 * A simple, wrapping ValueList, which also knows how to handle
 * value options (i.e. value selections).
 */
public class ValueListGridData implements GridData {

    protected Application application;
    protected ValueList collection;
    /**
     * May be null, in which case every value comes from the document.
     */
    private DropDownOptions options;

    public ValueListGridData( Application application, ValueList collection, DropDownOptions options ) {
        this.application = application;
        this.collection = collection;
        this.options = options;
    }

    @Override
    public Iterator<RowData> iterator() {
        return new ValueListIterator( this.collection );
    }

    protected class ValueListIterator implements Iterator<RowData> {

        protected ValueList data;
        protected int index = 0;

        public ValueListIterator( ValueList data ) {
            this.data = data;
        }

        @Override
        public boolean hasNext() {
            // The size is read on each call, so the iteration follows the list's current length.
            return index < data.size();
        }

        @Override
        public RowData next() {
            // Does not check hasNext; what happens past the end depends on ValueList.get.
            return new GridRow( data.get( index++ ) );
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

    }

    protected class GridRow implements RowData {

        private Value rowValue;
        /**
         * Stays null when the row value carries no link, when an unresolved link is a
         * NewDocumentLink, or when loading fails with DataNotFoundException, which is logged.
         * While null, getValue returns an empty-string Value for every field.
         */
        protected Document document;

        public GridRow( Value rowValue ) {
            this.rowValue = rowValue;
            DocumentLink link = rowValue.documentLinkValue();
            if( link != null ) {
                try {
                    this.document = link.checkDocument();
                    // Only a link that does not yet hold its document is loaded through the
                    // application, and a NewDocumentLink never is.
                    if( document == null && !(link instanceof NewDocumentLink) ) {
                        document = application.load( link );
                    }
                } catch( DataNotFoundException ex ) {
                    application.log( ex );
                }
            }
        }

        @Override
        public Value getValue( String fieldName ) {
            return getValue( fieldName, null );
        }

        @Override
        public Value getValue( String fieldName, Byte targetType ) {
            if( document == null ) {
                return new Value( "" );
            } else {
                Value val = null;
                // An options display value wins when the options claim one; if that display value
                // is null, or options.getValue returns null, lookup falls through to the document.
                if( options != null ) {
                    if( options.hasDisplayValue( document, fieldName ) ) {
                        LocalizeableObject displayValue = options.getDisplayValue( document, fieldName );
                        if( displayValue != null ) {
                            val = new Value( displayValue.toString( application ) );
                        }
                    } else {
                        val = options.getValue( document, fieldName );
                    }
                }
                if( val == null ) {
                    val = getValue( document, fieldName, rowValue, targetType );
                }
                return val;
            }
        }
        
        /**
         * The row value is passed in as link: it feeds _Value and _Caption, and it is returned as
         * it stands for unknown names.
         */
        private Value getValue( Document document, String fieldName, Value link, Byte targetType ) {
            Application application = document.getApplication();
            String value = null;
            int index = document.getIndex( fieldName );
            // A negative index means the document has no such field, so the name is checked
            // against pseudo-fields. These match case-sensitively, except the "column_" prefix:
            // "COLUMN_3" goes to DocumentUtils.getColumnValue, while "foo" returns the row value
            // unchanged.
            if( index < 0 ) {
                if( "_type".equals( fieldName ) ) {
                    value = J.local( application, Loc.name( document.getType() ) );
                } else if( "_description".equals( fieldName ) || "_localvalue".equals( fieldName ) ) { 
                    value = J.local( application, document.getDescription( false ) );
                } else if( "_state".equals( fieldName ) ) {
                    value = J.local( application, document.getStateValue() );
                } else if( "_Value".equals( fieldName ) ) {
                    // Falls back to a Value built from the document when no link is given.
                    if( link == null ) {
                        link = new Value( document );
                    }
                    value = link.stringValue();
                } else if( "_Caption".equals( fieldName ) ) {
                    if( link == null ) {
                        link = new Value( document );
                    }
                    value = application.getCaption( link.documentLinkValue(), false );
                } else {
                    if( fieldName.toLowerCase().startsWith( "column_" ) ) {
                        return DocumentUtils.getColumnValue( document, fieldName, targetType );
                    } else {
                        return link;
                    }
                }
            } else {
                byte access = document.getAccess( index );
                // access 0 denies; access 1 only allows descriptive or existence-readable fields
                if( access != 0 && (access != 1 || document.isDescriptive( index ) || document.isReadableWithExistence( index )) ) {
                    byte type = document.getType( index );
                    // Field types 8, 0 and 7 always use the display text, and type 1 does so only
                    // when the field has a value selection. Other types return getValueForView
                    // directly and keep their typed Value instead of becoming a string.
                    boolean useDisplayValue = type == 8 || type == 0 || type == 7;
                    if( type == 1 ) {
                        useDisplayValue = document.getField( index ).hasValueSelection();
                    }
                    if( !useDisplayValue ) {
                        return document.getValueForView( index );
                    } else {
                        value = document.getDisplayValue( index, true ).toString( application );
                    }
                } else {
                    // A field the access check rejects shows localized "Access denied" text
                    // instead of its content.
                    value = Loc.access( "Access denied" ).toString( application );
                }
            }
            return new Value( value );
        }

        @Override
        public String getCaption( String fieldName ) {
            // Rows from a value list never supply a caption.
            return null;
        }

        @Override
        public Value getRowValue() {
            return rowValue;
        }

        @Override
        public String getBackgroundColor( String fieldName, Application application, ColumnConfig columnConfig ) {
            // The document may be null here; it is passed on to JSONMaker as it is.
            return JSONMaker.getBackgroundColor( document, fieldName, application, columnConfig );
        }

        @Override
        public String getForegroundColor( String fieldName, Application application ) {
            // Always null; any foreground colour has to come through getStyle instead.
            return null;
        }

        @Override
        public Style getStyle( String fieldName, Application application, ColumnConfig columnConfig ) {
            return JSONMaker.getStyle( document, fieldName, application, columnConfig );
        }

    }

}
