/*
 * Serves as both DataProvider and Velocity context, keeping its own key map, named tables of row
 * maps, and a set of hidden ids. getRowData builds a child for one row, and the child's lookups
 * fall back to this provider. Row fields therefore shadow outer keys, while the outer keys stay
 * reachable. All children share the same hidden-ids set, so hide on any of them affects the whole
 * tree.
 */
package com.cyteto.v20.util.fo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.velocity.context.Context;

public class DummyDataProvider implements DataProvider, org.apache.velocity.context.Context {

    private final BsmTemplateTools bsm;
    private DummyDataProvider parentData = null;
    private Map<String, Object> data = new HashMap<String, Object>();
    private Map<String, List<Map<String, Object>>> tables = new HashMap<String, List<Map<String, Object>>>();
    private Set<String> hiddenIds = new HashSet<String>();

    public DummyDataProvider( BsmTemplateTools bsm ) {
        this.bsm = bsm;
        addStandards();
    }

    /**
     * Used for row children only: the parent and the hidden set are assigned by reference, not
     * copied.
     */
    private DummyDataProvider( BsmTemplateTools bsm, DummyDataProvider parentData, Set<String> hiddenIds ) {
        this.bsm = bsm;
        this.hiddenIds = hiddenIds;
        this.parentData = parentData;
        addStandards();
    }

    private void addStandards() {
        data.put( "bsm", bsm );
    }

    @Override
    public Context getVelocityContext() {
        return this;
    }

    @Override
    public int getTableRowCount( String tableName ) {
        List<Map<String,Object>> table = tables.get( tableName );
        if( table == null ) return 0;
        return table.size();
    }

    @Override
    public DataProvider getRowData( String tableName, int rowIndex ) {
        List<Map<String,Object>> table = tables.get( tableName );
        // An unknown table still yields a child, which sees only its parent's keys and its own
        // "bsm" entry.
        if( table == null ) {
            return new DummyDataProvider( bsm, this, hiddenIds );
        }
        DummyDataProvider dataProvider = new DummyDataProvider( bsm, this, hiddenIds );
        if( rowIndex < table.size() ) {
            // The child adopts the row map itself, so put on the child writes into the table row,
            // and "bsm" is then found through the parent. An index past the end leaves the child's
            // fresh map in place.
            dataProvider.data = table.get( rowIndex );
        }
        return dataProvider;
    }

    @Override
    public Object put( String key, Object value ) {
        return data.put( key, value );
    }

    @Override
    public Object get( String key ) {
        Object value = data.get( key );
        // Falls back to the parent only when the key is absent; a key stored with a null value
        // stops the search and returns null.
        if( value == null ) {
            if( !data.containsKey( key ) ) {
                if( parentData != null ) {
                    value = parentData.get( key );
                }
            }
        }
        return value;
    }

    public boolean containsKey(Object key) {
        return key == null ? false : containsKey( key.toString() );
    }

    @Override
    public boolean containsKey( String key ) {
        boolean contains = data.containsKey( key );
        if( !contains ) {
            if( parentData != null ) {
                contains = parentData.containsKey( key );
            }
        }
        return contains;
    }

    public String[] getKeys() {
        Set<String> keySet = data.keySet();
        String[] parentKeys = parentData!=null ? parentData.getKeys() : new String[0];
        // Own keys come first, then the parent's, so a key present at several levels, such as
        // "bsm", is listed once per level.
        String[] keys = new String[ keySet.size() + parentKeys.length ];
        int i = 0;
        for( String key : keySet ) {
            keys[i++] = key;
        }
        for( String parentKey : parentKeys ) {
            keys[i++] = parentKey;
        }
        return keys;
    }

    public Object remove(Object key) {
        return data.remove( key );
    }

    public Object remove( String key ) {
        // Removes the key from this level only, so a parent's entry under the same key stays
        // visible through get.
        return data.remove( key );
    }

    public void addTableData( String tableName, List<Map<String, Object>> tableData ) {
        tables.put( tableName, tableData );
    }

    public void hide( String id ) {
        hiddenIds.add( id );
    }

    @Override
    public boolean isHidden( StaticContentElement sce ) {
        return hiddenIds.contains( sce.id );
    }

    @Override
    public boolean hasTableData( String id ) {
        // A table registered with an empty list still counts as having data.
        return tables.containsKey( id );
    }
}
