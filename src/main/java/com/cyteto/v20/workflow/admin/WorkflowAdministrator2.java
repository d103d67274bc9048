/*
 * Builds an HTML report of one workflow instance and hands it to the application to display.
 * describeWorkflow reads the engine's store, the workflow container's property set and the ballot
 * manager, and writes their sections in order. appendSteps writes the step tables, and escape is
 * applied to the text taken from the data.
 */
package com.cyteto.v20.workflow.admin;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.workflow.Ballot;
import com.cyteto.v20.workflow.WorkflowContainer;
import com.cyteto.v20.workflow.ballot.BallotManager;
import com.cyteto.v20.workflow.osworkflow.persistence.DatastoreBasedWorkflowStore;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.spi.Step;
import com.opensymphony.workflow.spi.WorkflowEntry;
import com.opensymphony.workflow.spi.WorkflowStore;

import java.util.Iterator;
import java.util.List;

/**
 * Debug description of one workflow instance for administrators: entry, current and history
 * steps, property set and ballots, shown as HTML.
 */
public class WorkflowAdministrator2 {

  public static void describeWorkflow( Application application, String workflowId ) {
    StringBuilder html = new StringBuilder();
    // Any failure, such as a non-numeric id or a missing entry, ends the report with an error
    // paragraph; the sections already built stay, and the page is shown all the same.
    try {
      long id = Long.parseLong( workflowId );
      DatastoreBasedWorkflowStore store =
          (DatastoreBasedWorkflowStore) application.getComponentOfType( WorkflowStore.class );
      WorkflowContainer workflowContainer = application.getComponentOfType( WorkflowContainer.class );

      WorkflowEntry entry = store.findEntry( id );
      html.append( "<h3>" ).append( escape( entry.getWorkflowName() ) ).append( " " ).append( workflowId )
          .append( "</h3>" );
      // The numeric id itself is given to DateTime as the start time.
      html.append( "Started: " ).append( new DateTime( id ) ).append( "<br>State: " ).append( entry.getState() );

      html.append( "<h4>Current steps</h4>" );
      appendSteps( html, store.findCurrentSteps( id ) );
      html.append( "<h4>History steps</h4>" );
      appendSteps( html, store.findHistorySteps( id ) );

      html.append( "<h4>Properties</h4><table>" );
      PropertySet propertySet = workflowContainer.getPropertySet( workflowId );
      // The keys come from a raw iterator, so each is cast to String; each value is read with
      // getString.
      for ( Iterator i = propertySet.getKeys().iterator(); i.hasNext(); ) {
        String key = (String) i.next();
        html.append( "<tr><td>" ).append( escape( key ) ).append( "</td><td>" )
            .append( escape( propertySet.getString( key ) ) ).append( "</td></tr>" );
      }
      html.append( "</table>" );

      html.append( "<h4>Ballots</h4><table>" );
      BallotManager ballotManager = BallotManager.getInstance( application );
      // A ballot with a result is shown as decided, any other as open.
      for ( Ballot ballot : ballotManager.getWorkflowBallots( workflowId ) ) {
        html.append( "<tr><td>" ).append( escape( ballot.getId() ) ).append( "</td><td>" )
            .append( escape( ballot.getDescription() ) ).append( "</td><td>" )
            .append( ballot.hasResult() ? "decided" : "open" ).append( "</td></tr>" );
      }
      html.append( "</table>" );
    }
    catch ( Exception ex ) {
      html.append( "<p>Cannot describe workflow '" ).append( escape( workflowId ) ).append( "': " )
          .append( escape( "" + ex ) ).append( "</p>" );
    }
    application.showHtml( "Workflow " + workflowId, html.toString() );
  }

  /**
   * Writes one row per step, from a raw list cast to the engine's Step: ids, action, status,
   * caller and dates; a step without a finish date gets an empty cell.
   */
  private static void appendSteps( StringBuilder html, List steps ) {
    html.append( "<table>" );
    for ( Object o : steps ) {
      Step step = (Step) o;
      html.append( "<tr><td>" ).append( step.getId() ).append( "</td><td>step " ).append( step.getStepId() )
          .append( "</td><td>action " ).append( step.getActionId() ).append( "</td><td>" )
          .append( escape( step.getStatus() ) ).append( "</td><td>" ).append( escape( step.getCaller() ) )
          .append( "</td><td>" ).append( step.getStartDate() ).append( "</td><td>" )
          .append( step.getFinishDate() == null ? "" : "" + step.getFinishDate() ).append( "</td></tr>" );
    }
    html.append( "</table>" );
  }

  private static String escape( String text ) {
    if ( text == null ) {
      return "";
    }
    // The ampersand is replaced first, because otherwise the entities made for < and > would be
    // escaped again. For example "a<b&c" becomes "a&lt;b&amp;c", and null becomes an empty string.
    return text.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" );
  }

}
