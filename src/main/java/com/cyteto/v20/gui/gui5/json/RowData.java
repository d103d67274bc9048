/*
 * Describes one grid row as the gui5 JSON code reads it: a value identifying the row, per-field
 * values and captions, and per-field colours and style. BrdGridData and ValueListGridData supply
 * implementations.
 */
package com.cyteto.v20.gui.gui5.json;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.cgi.list.ColumnConfig;

public interface RowData {

    Value getRowValue();
    Value getValue( String fieldName );
    Value getValue( String fieldName, Byte targetType );
    String getCaption( String fieldName );
    String getBackgroundColor( String fieldName, Application application, ColumnConfig columnConfig );
    String getForegroundColor( String fieldName, Application application );
    Style getStyle( String fieldName, Application application, ColumnConfig columnConfig );

}
