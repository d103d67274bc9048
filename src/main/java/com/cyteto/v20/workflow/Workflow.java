/*
 * Wraps a single BsmWorkflow engine instance, identified by a workflow name and an optional
 * numeric id. The first performAction call on an instance without an id starts it with initialize
 * and keeps the returned id. Later calls advance it with doAction. Current steps and available
 * actions are read from the engine and labelled with names from the workflow descriptor, which is
 * loaded once and cached. Equality and hashing depend only on the id.
 */
package com.cyteto.v20.workflow;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.workflow.osworkflow.BsmWorkflow;
import com.cyteto.v20.workflow.osworkflow.OsWorkflowStep;
import com.cyteto.v20.workflow.osworkflow.SimpleWorkflowAction;
import com.cyteto.v20.workflow.osworkflow.util.OsWorkflowUtils;
import com.opensymphony.workflow.WorkflowContext;
import com.opensymphony.workflow.config.Configuration;
import com.opensymphony.workflow.loader.WorkflowDescriptor;
import com.opensymphony.workflow.spi.Step;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A workflow.
 */
public class Workflow {

  private String name;
  private Long id;
  private Application application;
  private BsmWorkflow osworkflow;
  private WorkflowDescriptor descriptor;

  public Workflow(
      Application application, WorkflowContainer workflowContainer,
      Configuration config, String name ) {

    this.application = application;
    this.name = name;
    this.osworkflow = new BsmWorkflow( application, workflowContainer );
    osworkflow.setConfiguration( config );
  }

  public Workflow(
      Application application, WorkflowContainer workflowContainer,
      Configuration config, String name, String id ) {

    this( application, workflowContainer, config, name );

    // Long.valueOf throws NumberFormatException if the id text is not a decimal number.
    this.id = Long.valueOf( id );
  }

  public String getId() {
    // Gives the string "null" while the instance has not been initialized yet.
    return "" + id;
  }

  /**
   * Synchronized so that two concurrent calls on a new instance cannot both see a null id and
   * initialize it twice, and so that the engine context set below is not swapped mid-action.
   */
  public synchronized void performAction( WorkflowAction action,
                                          ActionContext actionContext, Map inputs )
      throws WorkflowException {

    // The cast fails with ClassCastException unless the ActionContext also implements
    // WorkflowContext.
    osworkflow.setContext( (WorkflowContext) actionContext );

    // Writes into the caller's map, so inputs must be modifiable.
    inputs.put("client_id", actionContext.getApplication().getClientId());

    try {

      if ( id == null ) {
        // The action must be a SimpleWorkflowAction whose id parses as an int. The id returned by
        // initialize is what later calls use.
        id = osworkflow.initialize( name, Integer.parseInt( ( (SimpleWorkflowAction) action ).getId() ), inputs );
      }
      else {
        osworkflow.doAction( id, Integer.parseInt( ( (SimpleWorkflowAction) action ).getId() ), inputs );
      }

      // entry state 4: the workflow instance is completed
      if ( osworkflow.getEntryState( id.longValue() ) == 4 ) {
        OsWorkflowUtils.deleteWorkflow( actionContext.getApplication(), id.longValue() );
      }
    }
    catch ( com.opensymphony.workflow.WorkflowException ex ) {

      String errorMessage = "";

      // Prefers the root cause's text, localized when it is a BsmException, over the wrapper's
      // message.
      Throwable rootCause = ex.getRootCause();
      if ( rootCause instanceof BsmException ) {
        errorMessage = ( (BsmException) rootCause ).getLocalizedMessage( application );
      }
      else if ( rootCause != null ) {
        errorMessage = rootCause.toString();
      }
      else {
        errorMessage = ex.getMessage();
      }

      LocalizedString exceptionMessage = new LocalizedString(
          "Workflow", "Error in performing action: $0 $1", action, errorMessage );

      throw new WorkflowException( exceptionMessage.toString( application ), ex );
    }
  }

  @Override
  public boolean equals(Object o) {
    if ( !( o instanceof Workflow ) ) {
      return false;
    }
    // Two uninitialized workflows are equal, because both ids render as "null". hashCode returns 0
    // for both, which keeps the two methods consistent.
    return ( "" + id ).equals( ( (Workflow) o ).getId() );
  }

  @Override
  public int hashCode() {
    return id == null ? 0 : id.hashCode();
  }

  public Collection getCurrentSteps() {
    // Returns an empty set when the instance has no id yet.
    Collection result = new HashSet();

    if ( id != null ) {
      List steps = osworkflow.getCurrentSteps( id );

      for ( Iterator i = steps.iterator(); i.hasNext(); ) {
        Step step = (Step) i.next();

        // The step's display name comes from the descriptor entry with the same step id.
        WorkflowStep workflowStep = new OsWorkflowStep( step,
            getDescriptor().getStep( step.getStepId() ).getName() );

        result.add( workflowStep );
      }
    }

    return result;
  }

  public Collection getAvailableActions() {
    List result = new ArrayList();

    if ( id != null ) {
      // Queries the engine with null inputs, so the available actions are computed without
      // caller-supplied variables.
      int[] actionIds = osworkflow.getAvailableActions( id, null );

      for ( int i = 0; i < actionIds.length; i++ ) {
        result.add( new SimpleWorkflowAction( actionIds[ i ],
            getDescriptor().getAction( actionIds[ i ] ).getName() ) );
      }
    }

    return result;
  }

  public WorkflowAction getAction( String id ) {
    // Throws NumberFormatException for a non-numeric id.
    int actionId = Integer.parseInt( id );
    return new SimpleWorkflowAction( actionId,
        getDescriptor().getAction( actionId ).getName() );
  }

  public WorkflowDescriptor getDescriptor() {
    // Loaded on first use and cached for the lifetime of this object.
    if ( descriptor == null ) {
      descriptor = osworkflow.getWorkflowDescriptor( name );
    }
    return descriptor;
  }

  public String getWorkflowName() {
    return name;
  }

}
