/*
 * Holds one row as a list of Values in the order they were added, and answers the RowData checks
 * the importer uses to skip blank rows and rows with an empty identifying key.
 */
package com.cyteto.v20.importing.base;

import com.cyteto.v20.document.Value;
import com.cyteto.v20.importing.ColumnConfig;
import com.cyteto.v20.importing.ImportConfig;
import com.cyteto.v20.importing.RowData;

import java.util.ArrayList;
import java.util.List;

public class SimpleRowData implements RowData {

    private List<Value> values = new ArrayList<>(  );

    public void add( Value value ) {
        values.add( value );
    }

    @Override
    public int size() {
        return values.size();
    }

    @Override
    public Value get(int index, byte preferredType) {
        // preferredType is ignored and values come back as added; an index past the end throws
        // IndexOutOfBoundsException.
        return values.get( index );
    }

    @Override
    public String getPreview(int index) {
        return "" + get( index, (byte) 0 );
    }

    @Override
    public boolean isEmpty() {

        // A row with no values at all also counts as empty.
        for ( int i = 0; i<values.size(); i++ ) {
            if ( !values.get( i ).isNull() ) return false;
        }

        return true;

    }

    @Override
    public boolean isKeyEmpty(ImportConfig config) {

        for (ColumnConfig cc : config.getColumnConfigs()) {

            if ( cc.isIdentifyingKey() ) {

                List<ColumnConfig> list = cc.getLinkedColumnConfigs();
                // A key column without linked columns is checked at its own index; otherwise each
                // linked column's index is checked and any null one makes the key empty.
                if (list == null) {

                    int index = cc.getDataIndex();

                    // Indexes beyond the row are not treated as empty; with three values, a key at
                    // index 5 never marks the row.
                    if ( index < values.size() ) {
                        if ( values.get( index ).isNull() ) {
                            return true;
                        }
                    }

                } else {

                    for (ColumnConfig linkedCc : list) {

                        int index = linkedCc.getDataIndex();

                        if ( index < values.size() ) {
                            if ( values.get( index ).isNull() ) {
                                return true;
                            }
                        }

                    }

                }

            }

        }

        return false;

    }

}
