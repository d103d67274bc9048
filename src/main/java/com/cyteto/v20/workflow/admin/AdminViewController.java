/*
 * Turns the select buttons of the workflow admin screen into selection changes on the shared
 * WorkflowAdmin. The create methods build the button actions, and actionPerformed reads the
 * command back, stores the chosen workflow name or instance id, then rebuilds the view.
 */
package com.cyteto.v20.workflow.admin;

import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.util.StringUtils;

import java.awt.event.ActionEvent;

/**
 * Handles the select buttons of the workflow admin screen: "SelectFactory_&lt;name&gt;" chooses a
 * workflow, "SelectInstance_&lt;id&gt;" one of its instances; the screen is rebuilt after each.
 */
public class AdminViewController implements ExtendedActionListener {

  private static final String SELECT_FACTORY = "SelectFactory_";
  private static final String SELECT_INSTANCE = "SelectInstance_";

  private final AdminView view;
  private final WorkflowAdmin admin;

  public AdminViewController( AdminView view, WorkflowAdmin admin ) {
    this.view = view;
    this.admin = admin;
  }

  public String createFactorySelectAction( String workflowName ) {
    return "actionEvent:" + SELECT_FACTORY + workflowName;
  }

  public String createInstanceSelectAction( String workflowId ) {
    return "actionEvent:" + SELECT_INSTANCE + workflowId;
  }

  /**
   * A factory command selects a workflow, which in WorkflowAdmin also drops the selected instance.
   * For example "SelectInstance_42" looks up id "42" among the current workflow's instances. Any
   * other command is ignored and the view is not updated.
   */
  @Override
  public void actionPerformed( ActionEvent actionEvent ) throws Exception {
    String command = actionEvent.getActionCommand();
    if ( command.startsWith( SELECT_FACTORY ) ) {
      admin.setCurrentWorkflowName( StringUtils.afterFirst( command, SELECT_FACTORY ) );
      view.update();
    }
    else if ( command.startsWith( SELECT_INSTANCE ) ) {
      admin.setCurrentWorkflowInstance( StringUtils.afterFirst( command, SELECT_INSTANCE ) );
      view.update();
    }
  }

}
