/*
 * Moves fields to new names in every item passing through, then forwards the item; each renames
 * entry pairs a source field with its new name.
 */
package com.cyteto.v20.flow.filter;

import com.cyteto.v20.document.DataItem;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.flow.FlowContext;
import com.cyteto.v20.flow.Target;

import java.util.Map;

/**
 * Renames fields: each source field present in the item is moved, with its key flag, to its
 * target name.
 */
public class RenameFilter extends PostFixFilter {

    private Map<String, String> renames;


    public RenameFilter( Target target, Map<String, String> renames ) {
        super( target );
        this.renames = renames;
    }


    @Override
    protected void postFilter( DataItem result, FlowContext context ) {

        for ( Map.Entry<String, String> entry : renames.entrySet() ) {
            String source = entry.getKey();
            if ( result.has( source ) ) {
                // Value and key flag are read before removeField, since the source field is gone
                // afterwards.
                boolean isKey = result.isKey( source );
                Value value = result.get( source );
                result.removeField( source );
                result.set( entry.getValue(), value, isKey );
            }
        }
    }


    /**
     * Writes into the map given to the constructor; renaming a source again replaces its target.
     */
    public void add( String source, String target ) {
        renames.put( source, target );
    }

}
