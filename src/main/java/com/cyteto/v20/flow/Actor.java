package com.cyteto.v20.flow;

import com.cyteto.v20.document.DataItem;

/**
 * Acts on an item that a tap has read, e.g. after the item went through the flow successfully
 * or after it failed.
 */
public interface Actor {

    void act( DataItem item, FlowContext context );

}
