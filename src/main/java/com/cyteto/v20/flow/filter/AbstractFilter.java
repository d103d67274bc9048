package com.cyteto.v20.flow.filter;

import com.cyteto.v20.flow.FlowContext;
import com.cyteto.v20.flow.FlowItem;
import com.cyteto.v20.flow.Target;

/**
 * A step between tap and outlet: filters each item and pushes the result on to its target. A
 * filter that returns null drops the item.
 */
public abstract class AbstractFilter implements Target {

    protected Target target;


    public AbstractFilter( Target target ) {
        this.target = target;
    }


    /**
     * @return the item to pass on, or null to drop it
     */
    public abstract FlowItem filter( FlowItem source, FlowContext context );


    @Override
    public void push( FlowItem item, FlowContext context ) {

        FlowItem result = filter( item, context );

        if ( result != null ) {
            target.push( result, context );
        }
    }


    @Override
    public void flush( FlowContext context ) {
        target.flush( context );
    }


    @Override
    public void link( Target target ) {
        this.target = target;
    }

}
