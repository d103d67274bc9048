package com.cyteto.v20.workflow;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.workflow.osworkflow.persistence.DatastoreBasedWorkflowStore;
import com.opensymphony.workflow.config.Configuration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The instances of one workflow (by name): creates a new one or wraps the stored ones.
 */
public class WorkflowFactory {

  private final Application application;
  private final WorkflowContainer workflowContainer;
  private final Configuration configuration;
  private final DatastoreBasedWorkflowStore store;
  private final String workflowName;

  public WorkflowFactory( Application application, WorkflowContainer workflowContainer,
      Configuration configuration, DatastoreBasedWorkflowStore store, String workflowName ) {
    this.application = application;
    this.workflowContainer = workflowContainer;
    this.configuration = configuration;
    this.store = store;
    this.workflowName = workflowName;
  }

  /**
   * A workflow not started yet; its first action creates the instance.
   */
  public Workflow createWorkflow() {
    return new Workflow( application, workflowContainer, configuration, workflowName );
  }

  /**
   * The stored instances of this workflow, oldest first.
   */
  public Collection<Workflow> getWorkflowInstances() {
    List<Workflow> instances = new ArrayList<Workflow>();
    for ( Long id : store.findEntries( workflowName ) ) {
      instances.add( new Workflow( application, workflowContainer, configuration, workflowName, "" + id ) );
    }
    return instances;
  }

  public String getWorkflowName() {
    return workflowName;
  }

}
