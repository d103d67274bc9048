/*
 * Copies field values within every item passing through, then forwards the item: each entry of the
 * copies map names a source field and the field that receives its value.
 */
package com.cyteto.v20.flow.filter;

import com.cyteto.v20.document.DataItem;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.flow.FlowContext;
import com.cyteto.v20.flow.Target;

import java.util.Map;

/**
 * Copies the value of each source field present in the item into its target field.
 */
public class CopyFieldFilter extends PostFixFilter {

    private Map<String, String> copies;


    public CopyFieldFilter( Target target, Map<String, String> copies ) {
        super( target );
        this.copies = copies;
    }


    @Override
    protected void postFilter( DataItem result, FlowContext context ) {

        for ( Map.Entry<String, String> entry : copies.entrySet() ) {
            Value value = result.get( entry.getKey() );
            // When get gives null the entry is skipped, and the target field keeps what it had.
            if ( value != null ) {
                result.set( entry.getValue(), new Value( value ) );
            }
        }
    }


    /**
     * Writes into the map given to the constructor; mapping a source again replaces its target.
     */
    public void add( String source, String target ) {
        copies.put( source, target );
    }

}
