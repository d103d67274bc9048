package com.cyteto.v20.flow;

import com.cyteto.v20.document.DataItem;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.base.SimpleItem;

import java.util.Iterator;

/**
 * An item on its way through a flow: a copy of the item a tap has read, which the filters may
 * change without touching the original. It remembers the tap it came from.
 */
public class FlowItem extends SimpleItem {

    /**
     * Copies type, description, client and every field with its key flag.
     */
    public FlowItem( DataItem item, Tap tap ) {
        super( item.getType(), item.getDescription() );
        setClientId( item.getClientId() );
        setTap( tap );
        for ( Iterator<String> names = item.getNames(); names.hasNext(); ) {
            String name = names.next();
            Value value = item.get( name );
            set( name, value == null ? null : new Value( value ), item.isKey( name ) );
        }
    }


    public FlowItem duplicateFlowItem() {
        return new FlowItem( this, getTap() );
    }

}
