package com.cyteto.v20.workflow.admin;

import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.workflow.Workflow;
import com.cyteto.v20.workflow.WorkflowContainer;
import com.cyteto.v20.workflow.WorkflowFactory;

/**
 * The selection of the workflow admin screen: the chosen workflow (by name) and instance. One per
 * application, so the selection survives a rebuild of the screen.
 */
public class WorkflowAdmin implements ApplicationComponent {

  private final WorkflowContainer workflowContainer;
  private String currentWorkflowName;
  private Workflow currentWorkflowInstance;

  public WorkflowAdmin( WorkflowContainer workflowContainer ) {
    this.workflowContainer = workflowContainer;
  }

  public String getCurrentWorkflowName() {
    return currentWorkflowName;
  }

  /**
   * Selecting another workflow drops the selected instance.
   */
  public void setCurrentWorkflowName( String currentWorkflowName ) {
    if ( currentWorkflowName == null || !currentWorkflowName.equals( this.currentWorkflowName ) ) {
      currentWorkflowInstance = null;
    }
    this.currentWorkflowName = currentWorkflowName;
  }

  public Workflow getCurrentWorkflowInstance() {
    return currentWorkflowInstance;
  }

  public void setCurrentWorkflowInstance( Workflow currentWorkflowInstance ) {
    this.currentWorkflowInstance = currentWorkflowInstance;
  }

  /**
   * Selects the instance of the current workflow with that id; an unknown id selects none.
   */
  public void setCurrentWorkflowInstance( String workflowId ) {
    currentWorkflowInstance = null;
    if ( currentWorkflowName == null ) {
      return;
    }
    WorkflowFactory factory = workflowContainer.getWorkflowFactory( currentWorkflowName );
    if ( factory != null ) {
      for ( Workflow workflow : factory.getWorkflowInstances() ) {
        if ( workflow.getId().equals( workflowId ) ) {
          currentWorkflowInstance = workflow;
        }
      }
    }
  }

}
