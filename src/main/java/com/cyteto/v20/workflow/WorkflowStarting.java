/*
 * Declares an application component that starts a workflow from a config and an initial property
 * map and then reports through an AfterWorkflowStart callback. One overload returns a boolean, and
 * the two no-dialog overloads differ only in whether an Application is passed.
 */
package com.cyteto.v20.workflow;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;

import java.util.Map;

public interface WorkflowStarting extends ApplicationComponent {

  public boolean startWorkflow( Application application, WorkflowConfig config, Map<String, Object> properties, AfterWorkflowStart afterStart );

  // Important: Must not show any dialog!
  public void startWorkflowNoDialog( WorkflowConfig config, Map<String, Object> properties, AfterWorkflowStart afterStart );

  public void startWorkflowNoDialog( WorkflowConfig config, Map<String, Object> properties, AfterWorkflowStart afterStart, Application application );

}
