/*
 * Builds an HTML table of a document's open ballots and shows it, all from the constructor. Each
 * row holds the workflow's short message, the ballot description and the described registered
 * voters, and each cell is escaped. When no ballot is open, a caption text replaces the table.
 */
package com.cyteto.v20.workflow.gui;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.workflow.Ballot;
import com.cyteto.v20.workflow.ContextData;
import com.cyteto.v20.workflow.Voter;
import com.cyteto.v20.workflow.ballot.BallotManager;
import com.cyteto.v20.workflow.standard.BallotsAndMail;

/**
 * Shows the workflows running on one document: for each open ballot the workflow, the ballot and
 * its voters. Creating it shows it.
 */
public class DocumentRunningWorkflows {

	public DocumentRunningWorkflows( Document document ) {
		Application application = document.getApplication();
		BallotManager ballotManager = BallotManager.getInstance( application );
		StringBuilder html = new StringBuilder( "<table>" );
		int count = 0;
		for ( Ballot ballot : ballotManager.getOpenBallotsForDocument( document ) ) {
			String workflow = ballot.getWorkflowId();
			try {
				// If the short message cannot be built, the error is logged and the row keeps the
				// raw workflow id set above.
				workflow = BallotsAndMail.createWorkflowShortMessage( new ContextData( application, ballot.getWorkflowId() ), true );
			} catch ( Exception ex ) {
				application.log( ex );
			}
			StringBuilder voters = new StringBuilder();
			for ( Voter voter : ballot.getRegisteredVoters() ) {
				// The separator is added only once the buffer already holds a voter, so "A", "B"
				// becomes "A, B".
				voters.append( voters.length() > 0 ? ", " : "" ).append( voter.describe( application ) );
			}
			html.append( "<tr><td>" ).append( escape( workflow ) ).append( "</td><td>" )
				.append( escape( ballot.getDescription() ) ).append( "</td><td>" )
				.append( escape( voters.toString() ) ).append( "</td></tr>" );
			count++;
		}
		html.append( "</table>" );
		if ( count == 0 ) {
			// With no rows the table would show only empty tags, so the caption text takes its
			// place.
			html = new StringBuilder( application.getCaption( "Workflow", "No running workflows" ) );
		}
		application.showHtml( application.getCaption( "Workflow", "Running workflows" ), html.toString() );
	}

	private static String escape( String text ) {
		// Null becomes an empty cell; "&" is replaced first so the entities written for "<" and
		// ">" are not escaped a second time.
		return text == null ? "" : text.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" );
	}

}
