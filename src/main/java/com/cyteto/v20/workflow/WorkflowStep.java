package com.cyteto.v20.workflow;

/**
 * A step a workflow instance currently stands in.
 */
public interface WorkflowStep {

  String getName();

}
