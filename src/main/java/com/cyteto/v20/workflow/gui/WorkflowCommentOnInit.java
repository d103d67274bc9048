/*
 * Dialog shown before a workflow starts, letting the user enter a comment for the voters. The text
 * is prefilled from the "init_comment" entry of the argument map. On OK it is written back into
 * that same map and the workflow is started through WorkflowStarting. Cancelling closes the dialog
 * and notifies the AfterWorkflowStart callback instead. Whether an empty comment is accepted comes
 * from the WorkflowConfig.
 */
package com.cyteto.v20.workflow.gui;

import com.cyteto.v20.ajax.Severity;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.SimpleInputDialog;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.dialog.DisplayDuration;
import com.cyteto.v20.gui.dialog.Message;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.util.ActionListenerHelper;
import com.cyteto.v20.workflow.AfterWorkflowStart;
import com.cyteto.v20.workflow.WorkflowConfig;
import com.cyteto.v20.workflow.WorkflowStandards;
import com.cyteto.v20.workflow.WorkflowStarting;

import java.awt.event.ActionEvent;
import java.util.Map;

public class WorkflowCommentOnInit extends SimpleInputDialog implements WorkflowStandards {

  private ActionListenerHelper actionHelper = new ActionListenerHelper( this );


  private WorkflowConfig workflowConfig;
  /**
   * This is the caller's own map: oK writes the comment into it before passing it on, so the
   * caller sees the change.
   */
  private Map<String, Object> argsMap;
  private WorkflowStarting workflowStarting;
  private AfterWorkflowStart afterWorkflowStart;


  public WorkflowCommentOnInit( Application application,
                                WorkflowConfig workflowConfig,
                                Map<String, Object> argsMap,
                                WorkflowStarting workflowStarting,
                                AfterWorkflowStart afterWorkflowStart ) {
    // createData is static because it runs inside the super call, before any field is set.
    super( application.getCaption( "Workflow", "You may send a comment to voters" ),
           createData( application, argsMap ),
           null );

    setActionListener( actionHelper );

    this.workflowConfig = workflowConfig;
    this.argsMap = argsMap;
    this.workflowStarting = workflowStarting;
    this.afterWorkflowStart = afterWorkflowStart;

  }


  private static Document createData( Application application, Map<String, Object> argsMap ) {
    Document data = new Document( application );

    String comment = "";

    // A missing init_comment leaves the field empty; a present one prefills it.
    if( ((String) argsMap.get( "init_comment" )) != null ) {
      comment = (String) argsMap.get( "init_comment" );
    }

    data.addValue( "Comment", new Value( comment ), false );
    // Together with the rows setting below, this sizes the comment area to 60 columns by 4 rows.
    data.setProperty( "Comment", "TextColumns", new Value( 60 ) );
    data.setProperty( "Comment", "TextRows", new Value( 4 ) );
    return data;
  }

  public void oK( ActionEvent e, View view ) {

    Application application = view.getApplication();
    String comment = getDocument().stringValue( "Comment" );

    // Accepts when the comment has non-whitespace text or comments are optional. For example, "  "
    // passes only if getCommentRequired() is false.
    if( comment != null && comment.trim().length() != 0 ||
      !workflowConfig.getCommentRequired() ) {

      argsMap.put( "init_comment", getDocument().stringValue( "Comment" ) );
      // The same text is stored under both keys so later steps can read either one.
      argsMap.put( "comments", getDocument().stringValue( "Comment" ) );

      workflowStarting.startWorkflowNoDialog( workflowConfig, argsMap, afterWorkflowStart, application );

      // The dialog is closed only after the start call returns, so the workflow starts while the
      // dialog is still open.
      application.close( this );

      if( workflowConfig.getShowStartingMessage() ) {
        Message.show(
        application.getCurrentView(),
        new Message(
        Severity.Info,
        Loc
        .name( "Workflow" )
        .append( ": ", Phrase.wasStarted( Loc.name( workflowConfig.getCaption( false ) ) ) ),
        DisplayDuration.LONG
        ) );
      }
    } else {
      // On rejection the dialog stays open and no workflow is started.
      view.showError( Phrase.mustNotBeEmpty( Loc.name( "Comment" ).toString( application ) ).toString( application ) + "\n" );
    }
  }


  public void cancel( ActionEvent e, View view ) {
    Application application = view.getApplication();

    application.close( this );
    // Closes the dialog first, then tells the callback the start was abandoned.
    afterWorkflowStart.wasCancelled();
  }

}
