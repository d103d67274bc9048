/*
 * Builds the one template of ballot documents. create() fills a Document of type "Ballot" with an
 * empty value for each field and passes true as the third argument only for "Id". It wraps that
 * prototype in a DocumentBasedTemplate for the "Ballots" datastore. The constructor and the
 * template take their datastore name from the same constant, so changing DATASTORE_NAME moves both
 * together.
 */
package com.cyteto.v20.workflow.ballot.persistence;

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
 * Defines the document type "Ballot" of the "Ballots" datastore, as DocumentBasedBallot reads and
 * writes it. Voters, Yeah and Neah are lists of "userId[:groupId]" texts.
 */
public class BallotTemplates extends TemplateFactory implements ServerComponent {

  public final static String DATASTORE_NAME = "Ballots";

  public BallotTemplates() {
    // The superclass gets the same datastore name that create() hands to the template.
    super( DATASTORE_NAME );
  }


  @Override
  public Collection<DocumentTemplate> create() {

    Collection<DocumentTemplate> templates = new ArrayList<DocumentTemplate>();

    // The cast picks the Application constructor overload for the null argument, so the prototype
    // carries no application of its own.
    Document template = new Document( (Application)null );
    template.setType( "Ballot" );
    template.addValue( "Id", new Value( (byte) 0 ), true ); // Key
    template.addValue( "WorkflowId", new Value( (byte) 0 ), false );
    template.addValue( "Name", new Value( (byte) 0 ), false );
    template.addValue( "Description", new Value( (byte) 0 ), false );
    template.addValue( "Voters", new Value( (byte) 7 ), false );
    template.addValue( "ProMode", new Value( (byte) 0 ), false );
    template.addValue( "ContraMode", new Value( (byte) 0 ), false );
    template.addValue( "Initiator", new Value( (byte) 1 ), false );
    template.addValue( "InitiationDate", new Value( (byte) 5 ), false );
    template.addValue( "MinAgree", new Value( (byte) 1 ), false );
    template.addValue( "MinDisagree", new Value( (byte) 1 ), false );
    template.addValue( "HasResult", new Value( (byte) 3 ), false );
    template.addValue( "Result", new Value( (byte) 3 ), false );
    template.addValue( "Yeah", new Value( (byte) 7 ), false );
    template.addValue( "Neah", new Value( (byte) 7 ), false );
    template.addValue( "PostVoteAction", new Value( (byte) 0 ), false );
    template.addValue( "LogOnVote", new Value( (byte) 3 ), false );
    template.addValue( "ShowAgreeOnly", new Value( (byte) 3 ), false );

    // The returned collection always holds exactly this one template.
    templates.add( new DocumentBasedTemplate( template, DATASTORE_NAME, true ) );

    return templates;
  }

}
