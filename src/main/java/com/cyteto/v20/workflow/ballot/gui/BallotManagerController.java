/*
 * Handles the action commands of the ballot-manager view. "Vote_<id>" and "OpenBallot" show a
 * confirmation for one ballot. "Agree" and "Disagree" check the selected ballots and show an
 * OK/Cancel dialog whose command is "Confirm" plus the command. "ConfirmAgreeOk" and
 * "ConfirmDisagreeOk" cast the votes and refresh the view. Selected ballots are gathered from
 * every collection field of the view's document. Each vote prepends a signed, timestamped entry to
 * the workflow's "comments" property, which is restored if the vote is rejected.
 */
package com.cyteto.v20.workflow.ballot.gui;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.gui.cgi.list.CurrentlyOpenedEntry;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.log.LogMessage;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.workflow.ActionContext;
import com.cyteto.v20.workflow.Ballot;
import com.cyteto.v20.workflow.VoteInvalidException;
import com.cyteto.v20.workflow.WorkflowClass;
import com.cyteto.v20.workflow.WorkflowContainer;
import com.cyteto.v20.workflow.WorkflowProperties;
import com.cyteto.v20.workflow.ballot.BallotManager;
import com.cyteto.v20.workflow.osworkflow.util.OsWorkflowUtils;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

public class BallotManagerController implements ExtendedActionListener {

	private BallotManager manager;

	private BallotManagerView view;

	private WorkflowContainer workflowContainer;

	private ActionContext actionContext;

	public BallotManagerController(
			BallotManager manager,
			BallotManagerView view,
			ActionContext actionContext,
			WorkflowContainer workflowContainer ) {

		this.manager = manager;
		this.view = view;
		this.workflowContainer = workflowContainer;
		this.actionContext = actionContext;

	}

	@Override
	public void actionPerformed( ActionEvent actionEvent ) throws Exception {

		String command = actionEvent.getActionCommand();

		if ( command.startsWith( "Vote_" ) ) {
			// The ballot id is the text after "Vote_", in the form that createVoteAction builds.
			view.showConfirmDialog( StringUtils.after( command, "Vote_" ) );
		} else if ( command.startsWith( "OpenBallot" ) ) {

			CurrentlyOpenedEntry currentlyOpenedEntry = view.getApplication().getComponentOfType(
					CurrentlyOpenedEntry.class );

			Value value = currentlyOpenedEntry.getCurrentlyOpenedValue();

			// A confirmation is shown only when an entry is currently opened, and it uses the "Id"
			// field of that entry's document.
			if ( value != null && !value.isNull() ) {
				view.showConfirmDialog( value.documentLinkValue().checkDocument().stringValue(
						"Id" ) );
			}

		}

		else if ( command.equals( "Agree" ) || command.equals( "Disagree" ) ) {

			Application application = view.getApplication();

			boolean agree = command.equals( "Agree" );

			// This flag limits the empty-comment warning to one, even when several selected
			// ballots require a comment.
			boolean commentRequired = false;

			String comment = view.getView().getDocument().stringValue( "Comment" );

			List<Document> ballotDocs = getSelectedBallots();

			StringBuilder warning = new StringBuilder();
			StringBuilder info = new StringBuilder();

			if ( ballotDocs.isEmpty() ) {

				warning.append(
						Phrase.pleaseSelect( Loc.local( "Workflow", "Ballot" ).toString( application ) ).toString( application ) );

			}

			for ( Document ballotDoc : ballotDocs ) {

				// An AgreeOnly ballot rejects Disagree. Because of the else-if, such a ballot
				// skips the comment check.
				if ( ballotDoc.getProperty( "AgreeOnly" ).booleanValue() && !agree ) {

					warning.append(
							Phrase.notSupportedIn(
									Loc.name( "Disagree" ).toString( application ),
									Loc.name( "Workflow" ).toString( application )
											+ ": "
											+ ballotDoc.stringValue( "WorkflowDescription" ) ).toString(
									application ) ).append( "\n" );

				}

				else if ( ballotDoc.getProperty( "CommentRequired" ).booleanValue()
						&& !commentRequired ) {

					if ( comment == null || comment.trim().isEmpty() ) {

						warning.append(
								Phrase.mustNotBeEmpty( Loc.name( "Comment" ).toString( application ) ).toString(
										application ) ).append( "\n" );
						commentRequired = true; // show only once

					}

				}

				// Voting hints are collected for the confirmation text. A hint already contained
				// in the collected text is not added again.
				Value hint = ballotDoc.getProperty( "VotingHint" );
				if ( hint != null && !hint.isNull() ) {

					// prevent duplicates
					if ( !info.toString().contains( hint.stringValue() ) ) {
						info.append( "\n" ).append( hint );

					}

				}

			}

			// Any warning blocks the whole confirmation, so no ballot is voted on.
			if ( warning.length() > 0 ) {

				view.getView().showMessage( warning.toString() );
			} else {

				StringBuilder confirm = new StringBuilder();
				confirm.append(
						Phrase.pleaseConfirm(
								application.getCaption( "Workflow", "SelectedBallots" ) + " "
										+ application.getCaption( "Workflow", command.toLowerCase() ) ).toString( application ) );
				confirm.append( info.toString() );

				view.getView().showDialog(
						new ViewDialog(
								(byte) 4,
								confirm.toString(),
								"actionEvent:Confirm" + command,
								ViewDialog.okCancelOptions(),
								ViewDialog.okCancelCaptions( application ) ) );

			}

		}

		else if ( command.equals( "ConfirmAgreeOk" ) ) {

			voteSelected( true );
			view.update();

		}

		else if ( command.equals( "ConfirmDisagreeOk" ) ) {

			voteSelected( false );
			view.update();

		} else if ( command.equals( "Cancel" ) ) {

			view.getView().close();

		} else if ( command.equals( "Reload" ) ) {

			view.update();
		}

	}

	public String createVoteAction( String ballotId ) {
		return "actionEvent:Vote_" + ballotId;
	}

	private void voteSelected( boolean agree ) throws Exception {

		Document document = view.getView().getDocument();
		Application application = document.getApplication();

		List<Document> ballotDocs = getSelectedBallots();
		MemoryLog log = new MemoryLog();
		int success = 0;

		for ( Document ballotDoc : ballotDocs ) {

			String ballotId = ballotDoc.stringValue( "Id" );

			Ballot ballot = manager.getBallot( ballotId );
			// Ballots that can no longer be loaded are skipped silently and are not counted as
			// successes.
			if ( ballot == null ) {
				continue;
			}

			// "Comments" is the comment history shown on the ballot row. A null value counts as
			// empty.
			String comments = ballotDoc.getValue( "Comments" ).isNull()
					? ""
					: ballotDoc.stringValue( "Comments" );
			String newComment = document.stringValue( "Comment" );
			// This snapshot of the workflow's "comments" property is taken before it is
			// overwritten and is used to restore it on an invalid vote.
			String persistComments = "" + OsWorkflowUtils.mapStringToObject(
					workflowContainer.getPropertySet( ballot.getWorkflowId() ).getString(
							"comments" ) );

			if ( newComment != null && newComment.trim().length() > 0 ) {
				newComment = newComment + "\n";
			} else {
				newComment = "";
			}

			// For example, user Ann typing "ok" over the history "prev" gives "\nAnn
			// (<now>):\nok\nprev". With no typed comment, only the header line is put in front of
			// the history.
			newComment =
					"\n"
							+ view.getApplication().getUserDisplayName( false )
							+ " ("
							+ view.getApplication().now()
							+ "):\n"
							+ newComment
							+ comments;

			// The combined text is written to the workflow before voting and is also passed to
			// vote as the comment.
			workflowContainer.getPropertySet( ballot.getWorkflowId() ).setString(
					"comments",
					newComment );

			WorkflowClass workflowClass = workflowContainer.getWorkflowClassById( ballot.getWorkflowId() );
			WorkflowProperties workflowProperties = workflowClass.getWorkflowProperties();

			try {

				manager.vote(
						newComment,
						agree,
						ballotId,
						actionContext,
						workflowProperties,
						document,
						view.getDelegator( ballotId ) );

				// Only votes that the ballot accepts are counted.
				success++;

			} catch ( VoteInvalidException ex ) {

				// An invalid vote is logged with the ballot's name, and the workflow comment is
				// set back. Other exceptions leave the loop, and by then earlier ballots are
				// already voted on.
				log.log(
						new LogMessage(
								LogLevel.ERROR,
								Loc.append( ex.getMessageObject(), "\n" + ballotDoc.getProperty( "BallotName" ) ) ) );

				// Change comment back
				workflowContainer.getPropertySet( ballot.getWorkflowId() ).setString(
						"comments",
						persistComments );

			}

		}

		// A summary with the success count is always added, followed by any errors logged before
		// it.
		log.log(
				new LogMessage(
						LogLevel.INFO,
						Phrase.wasSuccesful(
								success + " " + Loc.name( success, "Ballot" ).toString( application ) ) ) );
		view.getView().showLog( log );

	}

	private List<Document> /* ballot */getSelectedBallots() {

		ValueList ballots = new ValueList();
		List<Document> /* ballot */ballotDocs = new ArrayList<Document>();

		Document document = view.getView().getDocument();
		// Selected entries are gathered from every collection-typed field of the view's document,
		// not from one named list.
		for ( int i = 0; i < document.size(); i++ ) {

			// type 7: collection
			if ( document.getType( i ) == 7 ) {

				ballots.addAll( document.collectionValue( i ).getSelected() );

			}
		}

		for ( Value link : ballots ) {

			// Each selected link is resolved to its ballot document. voteSelected reads the ballot
			// "Id" from it, and the Agree/Disagree checks read its flags.
			Document ballotDoc = link.documentLinkValue().checkDocument();
			ballotDocs.add( ballotDoc );

		}
		return ballotDocs;

	}

}
