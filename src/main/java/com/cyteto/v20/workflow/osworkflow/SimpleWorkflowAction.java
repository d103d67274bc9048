package com.cyteto.v20.workflow.osworkflow;

import com.cyteto.v20.workflow.WorkflowAction;

/**
 * An action of an OSWorkflow descriptor, known by its numeric id and name.
 */
public class SimpleWorkflowAction implements WorkflowAction {

  private final int id;
  private final String name;

  public SimpleWorkflowAction( int id, String name ) {
    this.id = id;
    this.name = name;
  }

  @Override
  public String getId() {
    return "" + id;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public String toString() {
    return name;
  }

}
