/*
 * Wraps an engine step with a display name; equality and hash code use only the step's id, so the
 * name plays no part in them.
 */
package com.cyteto.v20.workflow.osworkflow;

import com.cyteto.v20.workflow.WorkflowStep;
import com.opensymphony.workflow.spi.Step;

/**
 * A current step of an OSWorkflow instance, with the name from its descriptor.
 */
public class OsWorkflowStep implements WorkflowStep {

  private final Step step;
  private final String name;

  public OsWorkflowStep( Step step, String name ) {
    this.step = step;
    this.name = name;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public boolean equals( Object o ) {
    return o instanceof OsWorkflowStep && step.getId() == ( (OsWorkflowStep) o ).step.getId();
  }

  @Override
  public int hashCode() {
    // The long id is cut to an int, and equal ids still give equal hashes.
    return (int) step.getId();
  }

}
