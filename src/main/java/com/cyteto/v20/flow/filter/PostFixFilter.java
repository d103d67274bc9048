package com.cyteto.v20.flow.filter;

import com.cyteto.v20.document.DataItem;
import com.cyteto.v20.flow.FlowContext;
import com.cyteto.v20.flow.FlowItem;
import com.cyteto.v20.flow.Target;

/**
 * A filter that changes the fields of each item in place and always passes it on.
 */
public abstract class PostFixFilter extends AbstractFilter {

    public PostFixFilter( Target target ) {
        super( target );
    }


    @Override
    public FlowItem filter( FlowItem source, FlowContext context ) {
        postFilter( source, context );
        return source;
    }


    protected abstract void postFilter( DataItem result, FlowContext context );

}
