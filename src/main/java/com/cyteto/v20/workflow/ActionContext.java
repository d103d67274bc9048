package com.cyteto.v20.workflow;

import com.cyteto.v20.application.Application;

/**
 * What a workflow action runs in: the application of the acting user. Implementations are also the
 * engine's WorkflowContext (see Workflow.performAction).
 */
public interface ActionContext {

  Application getApplication();

}
