/*
 * Feeds a document into template lookups. Each key is answered from the inherited lookup first,
 * and the document's own fields are used only when that lookup gives null. The constructor also
 * loads the client's SystemClient document and stores it under "Client". addContextData copies
 * non-null field values and table rows into the provider.
 */
package com.cyteto.v20.util.fo;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.openoffice.templating.ContextData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DocumentDataProvider extends SimpleDataProvider {

    private final DocumentWrapper document;

    public DocumentDataProvider( Document document, BsmTemplateTools bsm ) {
        super( bsm );
        this.document = new DocumentWrapper( document );
        addClientData( document.getApplication() );
    }

    @Override
    public Object get( String key ) {
        Object o = super.get( key );
        // A null from the inherited lookup sends the key to the document wrapper, while a stored
        // Value holding null is shown as an empty string.
        if( o==null ) {
            o = document.get( key );
        } else {
            if( o instanceof Value ) {
                if( ((Value)o).isNull() ) {
                    o = "";
                }
            }
        }
        return o;
    }

    public void addContextData( ContextData contextData ) {
        for( String field : contextData.getFieldNames() ) {
            Value value = contextData.getValue( field );
            if( value != null && !value.isNull() ) {
                put( field, value );
            }
        }
        for( String table : contextData.getTableNames() ) {
            List<Map<String,Object>> tableData = new ArrayList<Map<String, Object>>();
            for( ContextData row : contextData.getTableRows( table ) ) {
                Map<String, Object> rowData = new HashMap<String, Object>();
                for( String field : row.getFieldNames() ) {
                    Value value = row.getValue( field );
                    if( value != null && !value.isNull() ) {
                        rowData.put( field, value );
                    }
                }
                // A row is added even when all its values were null, so row positions match the
                // source table.
                tableData.add( rowData );
            }
            addTableData( table, tableData );
        }
    }

    private void addClientData( Application application ) {
        // The client document is stored only when the load returns one.
        Document client = application.loadSilent( new DocumentLink( "Default", "SystemClient", new Value( application.getClientId() ) ) );
        if( client != null ) {
            put( "Client", client );
        }
    }

    public void hideEmptyTable( String tableId, String... elementIds ) {
        // Hiding applies only when no data is registered under tableId, and the extra ids are
        // hidden along with it.
        if( !hasTableData( tableId ) ) {
            hide( tableId );
            for( String id : elementIds ) {
                hide( id );
            }
        }
    }
}
