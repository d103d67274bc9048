package com.cyteto.v20.workflow.osworkflow;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.workflow.WorkflowContainer;
import com.opensymphony.workflow.AbstractWorkflow;
import com.opensymphony.workflow.WorkflowContext;

/**
 * The OSWorkflow engine as the platform runs it: the caller's action context is set before each
 * action, and the engine hands it to the functions as the transient var "context".
 */
public class BsmWorkflow extends AbstractWorkflow {

  private final Application application;
  public BsmWorkflow( Application application, WorkflowContainer workflowContainer ) {
    this.application = application;
  }

  public void setContext( WorkflowContext context ) {
    this.context = context;
  }

  /**
   * Function, condition and validator classes are loaded through the thread's class loader, so
   * classes of loaded modules are found as well; a class that cannot be loaded is logged.
   */
  @Override
  protected Object loadObject( String clazz ) {
    try {
      return Class.forName( clazz, true, Thread.currentThread().getContextClassLoader() ).newInstance();
    }
    catch ( Exception ex ) {
      application.log( ex, "Cannot load workflow class '" + clazz + "'" );
      return null;
    }
  }

}
