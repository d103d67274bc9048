package com.cyteto.v20.workflow;

/**
 * An action of a workflow definition.
 */
public interface WorkflowAction {

  String getId();

  String getName();

}
