package com.cyteto.v20.flow;

/**
 * A step of a flow that items are pushed to: a filter or an outlet.
 */
public interface Target {

    /**
     * Takes one item of the flow.
     */
    void push( FlowItem item, FlowContext context );


    /**
     * Called once after the tap has pushed its last item, so buffered items can be written.
     */
    void flush( FlowContext context );


    /**
     * Sets the step that receives the items of this one.
     */
    void link( Target target );

}
