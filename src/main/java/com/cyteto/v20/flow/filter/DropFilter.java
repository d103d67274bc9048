/*
 * Removes items from the flow by condition: filter returns null for a matching item, so
 * AbstractFilter's push forwards nothing, and returns the item itself otherwise.
 */
package com.cyteto.v20.flow.filter;

import com.cyteto.v20.condition.Condition;
import com.cyteto.v20.condition.ShowMessage;
import com.cyteto.v20.condition.base.SimpleContext;
import com.cyteto.v20.condition.constants.ConditionResult;
import com.cyteto.v20.flow.FlowContext;
import com.cyteto.v20.flow.FlowItem;
import com.cyteto.v20.flow.Target;

/**
 * Drops every item for which the condition is true, and passes on the others.
 */
public class DropFilter extends AbstractFilter {

    private Condition condition;


    public DropFilter( Target target, Condition condition ) {
        super( target );
        this.condition = condition;
    }


    @Override
    public FlowItem filter( FlowItem source, FlowContext context ) {

        // The condition is evaluated against the item, with the flow's application, through a new
        // context per item.
        SimpleContext conditionContext = new SimpleContext( context.getApplication(), source, null );

        // Only a True result drops; any other result type keeps the item.
        if ( condition.evaluate( conditionContext, ShowMessage.If.Never ).getResult() == ConditionResult.Type.True ) {
            return null;
        }

        return source;
    }

}
