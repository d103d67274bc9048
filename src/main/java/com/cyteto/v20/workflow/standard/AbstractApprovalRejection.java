/*
 * Runs the workflow class's approval or rejection actions and picks the matching notification
 * groups from the workflow config. It sends those notifications only when the context enables
 * standard approval/rejection notifications. Subclasses call execute with the approve flag.
 */
package com.cyteto.v20.workflow.standard;

import com.cyteto.v20.workflow.ContextData;
import com.cyteto.v20.workflow.WorkflowConfig;
import com.cyteto.v20.workflow.WorkflowGroup;
import com.cyteto.v20.workflow.WorkflowStandards;
import com.cyteto.v20.workflow.functions.AbstractFunction;
import com.cyteto.v20.workflow.osworkflow.util.OsWorkflowUtils;
import com.opensymphony.workflow.WorkflowException;

import java.util.Collection;

public abstract class AbstractApprovalRejection extends AbstractFunction implements WorkflowStandards
{

  protected void execute( ContextData contextData,
                        boolean approve )
      throws com.opensymphony.workflow.WorkflowException
  {

    try
    {

      WorkflowConfig workflowConfig = contextData.getWorkflowConfig();

      Collection< WorkflowGroup > notifications;

      // One flag selects both the action hook and the notification list, so the actions and the
      // notifications always match.
      if ( approve )
      {
        contextData.getWorkflowClass().approvalActions( contextData );
        notifications = workflowConfig.getNotificationsOnApproval();
      }
      else
      {
        contextData.getWorkflowClass().rejectionActions( contextData );
        notifications = workflowConfig.getNotificationsOnRejection();
      }

      if ( contextData.getStandardApprovalRejectionNotifications() )
      {
        OsWorkflowUtils.sendNotifications( contextData, notifications, workflowConfig, approve, true, true );
      }

    }
    finally
    {
      // Being in finally, cleanup runs whether the actions and the notification sending succeed or
      // throw.
      OsWorkflowUtils.cleanupWorkflow( contextData );
    }

  }

}
