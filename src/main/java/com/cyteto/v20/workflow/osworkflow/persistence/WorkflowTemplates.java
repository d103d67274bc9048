/*
 * Builds the three document templates of the workflow datastore when the TemplateFactory base
 * calls create. The entry type is built inline, and the two step types come from createStep with
 * the same field layout. Each template is a bare document with no application, keyed on Id. Each
 * is wrapped in a DocumentBasedTemplate for the datastore that DatastoreBasedWorkflowStore names.
 */
package com.cyteto.v20.workflow.osworkflow.persistence;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.TemplateFactory;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Defines the document types of the "Workflow" datastore that DatastoreBasedWorkflowStore writes:
 * "WorkflowEntry", "CurrentStep" and "HistoryStep". Ids are the decimal texts of the engine's
 * long ids.
 */
public class WorkflowTemplates extends TemplateFactory implements ServerComponent {

  public WorkflowTemplates() {
    super( DatastoreBasedWorkflowStore.WORKFLOW_DATASTORE );
  }


  @Override
  public Collection<DocumentTemplate> create() {

    Collection<DocumentTemplate> templates = new ArrayList<DocumentTemplate>();

    Document entry = new Document( (Application)null );
    entry.setType( "WorkflowEntry" );
    entry.addValue( "Id", new Value( (byte) 0 ), true ); // Key
    entry.addValue( "Name", new Value( (byte) 0 ), false );
    entry.addValue( "State", new Value( (byte) 1 ), false );
    templates.add( new DocumentBasedTemplate( entry, DatastoreBasedWorkflowStore.WORKFLOW_DATASTORE, true ) );

    // Both step types come from createStep, so they always have the same fields; a field added
    // there appears in both CurrentStep and HistoryStep.
    templates.add( createStep( "CurrentStep" ) );
    templates.add( createStep( "HistoryStep" ) );

    return templates;
  }


  /**
   * Returns a template on a new Document on each call, so CurrentStep and HistoryStep never share
   * a Document instance. Id is the only field passed true as key; every other field is passed
   * false.
   */
  private DocumentTemplate createStep( String type ) {
    Document step = new Document( (Application)null );
    step.setType( type );
    step.addValue( "Id", new Value( (byte) 0 ), true ); // Key
    step.addValue( "EntryId", new Value( (byte) 0 ), false );
    step.addValue( "StepId", new Value( (byte) 1 ), false );
    step.addValue( "ActionId", new Value( (byte) 1 ), false );
    step.addValue( "Owner", new Value( (byte) 0 ), false );
    step.addValue( "StartDate", new Value( (byte) 5 ), false );
    step.addValue( "DueDate", new Value( (byte) 5 ), false );
    step.addValue( "FinishDate", new Value( (byte) 5 ), false );
    step.addValue( "Status", new Value( (byte) 0 ), false );
    step.addValue( "Caller", new Value( (byte) 0 ), false );
    step.addValue( "PreviousIds", new Value( (byte) 0 ), false );
    return new DocumentBasedTemplate( step, DatastoreBasedWorkflowStore.WORKFLOW_DATASTORE, true );
  }

}
