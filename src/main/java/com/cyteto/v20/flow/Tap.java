package com.cyteto.v20.flow;

/**
 * The source of a flow: reads items and pushes each to the target it is linked to.
 */
public interface Tap {

    void link( Target target );


    /**
     * Reads all items and pushes them through the flow, then flushes the target.
     */
    void run( FlowContext context );

}
