package com.cyteto.v20.workflow.functions;

import com.cyteto.v20.workflow.ContextData;
import com.cyteto.v20.workflow.WorkflowStandards;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.Condition;
import com.opensymphony.workflow.WorkflowException;

import java.util.Map;

/**
 * Base for workflow conditions: subclasses implement passesCondition(ContextData), and the
 * OSWorkflow entry point below wraps the raw maps into a ContextData, as AbstractFunction does.
 */
public abstract class AbstractCondition
  implements Condition, WorkflowStandards {


  abstract public boolean passesCondition( ContextData contextData )
    throws WorkflowException;


  @Override
  public boolean passesCondition( Map transientVars,
                                  Map args,
                                  PropertySet propertySet )
    throws WorkflowException {
    return passesCondition( new ContextData( transientVars, args, propertySet ) );
  }

}
