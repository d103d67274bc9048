/*
 * Maps a Ballot to and from a Document. The two-argument constructor copies document fields into
 * the inherited Ballot fields and resolves stored voter ids through a UserManager, while fillIn
 * writes the same fields back. createIds flattens every voter into formatted UserAndGroupId
 * entries, expanding each group into one entry per member that carries the group id. resolveVoters
 * reverses this by regrouping the entries that share a group id. clientId must be set before any
 * lookup, because every UserManager call is scoped by it.
 */
package com.cyteto.v20.workflow.ballot.persistence;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.workflow.Ballot;
import com.cyteto.v20.workflow.BallotMode;
import com.cyteto.v20.workflow.UserAndGroupId;
import com.cyteto.v20.workflow.UserManager;
import com.cyteto.v20.workflow.Voter;
import com.cyteto.v20.workflow.WorkflowException;
import com.cyteto.v20.workflow.WorkflowUser;
import com.cyteto.v20.workflow.WorkflowUserGroup;
import com.cyteto.v20.workflow.ballot.BallotManager;
import com.cyteto.v20.workflow.osworkflow.SimpleWorkflowAction;
import com.cyteto.v20.workflow.user.SimpleWorkflowUserGroup;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class DocumentBasedBallot extends Ballot {
	
	private static Logger logger = Logger.getLogger( "bsm.workflow" );


	/**
	 * Delegates to the two-argument constructor.
	 */
	public DocumentBasedBallot( BallotManager ballotManager,
			UserManager userManager, Document document ) throws WorkflowException {
		this( userManager, document );
	}

	
	/**
	 * Reads a stored ballot. A bad mode name, or a failing initiator lookup, aborts loading with a
	 * WorkflowException, whereas unresolvable voters are only logged and skipped.
	 */
	public DocumentBasedBallot( UserManager userManager, Document document ) throws WorkflowException {
		
		// clientId is assigned first because resolveVoters and the initiator lookup below both
		// pass it to the UserManager; a document without a client id falls back to "0".
		clientId = document.getClientId(); 
		if( clientId == null ) clientId = "0";
		
		id = document.stringValue( "Id" );
		workflowId = document.stringValue( "WorkflowId" );
		name = document.stringValue( "Name" );
		description = document.stringValue( "Description" );
		voters = resolveVoters( userManager, document.collectionValue( "Voters" ) );
		logOnVote = document.booleanValue( "LogOnVote" );
		showAgreeOnly = document.booleanValue( "ShowAgreeOnly" );
		
		try {
			// BallotMode.forName signals an unknown name with ClassNotFoundException, which is
			// rethrown with the whole document dumped for diagnosis.
			proMode = BallotMode.forName( document.stringValue( "ProMode" ) );
		} catch( ClassNotFoundException ex ) {
			throw new WorkflowException( "Cannot load ballot. Invalid pro mode in document:\n" + document.debug() );
		}
		
		try {
			contraMode = BallotMode.forName( document.stringValue( "ContraMode" ) );
		} catch( ClassNotFoundException ex ) {
			throw new WorkflowException( "Cannot load ballot. Invalid contra mode in document:\n" + document.debug() );
		}
		
		initiator = userManager.getUser( clientId, new UserAndGroupId( document.intValue( "Initiator" ) ) );
		Value date = document.getValue( "InitiationDate" );
		// A null stored date leaves initiationDate null instead of converting it.
		if( !date.isNull() ) {
			initiationDate = date.dateTimeValue().getTime();
		} else {
			initiationDate = null;
		}
		
		minAgree = document.intValue( "MinAgree" );
		minDisagree = document.intValue( "MinDisagree" );
		boolean hasResult = document.booleanValue( "HasResult" );
		// Result is read only when HasResult is set, so a Result column is ignored for ballots
		// that have no outcome yet.
		if( hasResult ) {
			result = document.booleanValue( "Result" );
		}
		
		yeah = resolveVoters( userManager, document.collectionValue( "Yeah" ) );
		neah = resolveVoters( userManager, document.collectionValue( "Neah" ) );
				
		// Only the numeric id of the action is stored, so a placeholder name is supplied; a
		// non-numeric stored value throws NumberFormatException out of the constructor.
		if( !document.getValue( "PostVoteAction" ).isNull() ) {
			postVoteAction = new SimpleWorkflowAction( Integer.parseInt( document.stringValue( "PostVoteAction" ) ), "(name not available)" );
		}
		
	}


	/**
	 * Takes over an existing Ballot's state through the superclass constructor so that fillIn can
	 * write it to a document.
	 */
	public DocumentBasedBallot( Ballot ballot ) {
		super( ballot );
	}


	/**
	 * Builds voters from stored id strings. Entries without a group id become plain users; entries
	 * with one are collected into one SimpleWorkflowUserGroup per group id, created with a null
	 * name. For example, entries for users 5 and 6 that both carry group 7 yield a single group 7
	 * containing both users. The map is local, so groups are never shared between calls.
	 */
	private Set<Voter> resolveVoters( UserManager userManager, ValueList userIds ) {
		
		Map<String,WorkflowUserGroup> groups = new HashMap<String,WorkflowUserGroup>();
		
		Set<Voter> result = new HashSet<Voter>();
		for( int i = 0; i < userIds.size(); i++ ) {
			
			UserAndGroupId id = UserAndGroupId.parse( userIds.get( i ).stringValue() );
			
			try {
				WorkflowUser user = userManager.getUser( clientId, id );
				if( id.getGroupId() != null ) {
					
					SimpleWorkflowUserGroup group = (SimpleWorkflowUserGroup)groups.get( id.getGroupId() );
					if( group == null ) {
						group = new SimpleWorkflowUserGroup( id.getGroupId(), null );
						groups.put( id.getGroupId(), group );
					}
					group.add( user );
					// The same group object is added once per member, and the set keeps a single
					// entry for it.
					result.add( group );

				} else {
					result.add( user );
				}
			} catch( WorkflowException ex ) {
				logger.error( "Cannot load ballot voter with id: " + id );
			}
			
		}

		return result;
		
	}
	

	/**
	 * Writes every ballot field into the document. A missing initiator or initiator id is stored
	 * as 0, Result is written only when it is non-null, and a missing post-vote action is stored
	 * as an empty string.
	 */
	public void fillIn( Document document ) {
		
		document.setValue( "Id", id );
		document.setValue( "WorkflowId", workflowId );
		document.setValue( "Name", name );
		document.setValue( "Description", description );
		document.setValue( "Voters", createIds( voters ) );
		document.setValue( "ProMode", proMode.toString() );
		document.setValue( "ContraMode", contraMode.toString() );
		document.setValue( "Initiator", initiator == null ? 0 : (initiator.getId() == null ? 0 : initiator.getId().intValue() ) );
		document.setValue( "InitiationDate", new DateTime( initiationDate ) );
		document.setValue( "MinAgree", minAgree );
		document.setValue( "MinDisagree", minDisagree );
		document.setValue( "HasResult", hasResult() );
		if( result != null) document.setValue( "Result", result.booleanValue() );
		document.setValue( "Yeah", createIds( yeah ) );
		document.setValue( "Neah", createIds( neah ) );
		if( postVoteAction == null ) {
			document.setValue( "PostVoteAction", "" );
		} else {
			document.setValue( "PostVoteAction", postVoteAction.getId() );
		}
		document.setValue( "LogOnVote", logOnVote );
		document.setValue( "ShowAgreeOnly", showAgreeOnly );

		
	}


	/**
	 * Flattens voters into id strings. Any voter that is not a WorkflowUser is cast to
	 * WorkflowUserGroup, and a group with no members contributes no entries, so it cannot be
	 * rebuilt by resolveVoters. A null set gives an empty list.
	 */
	private ValueList createIds( Set<Voter> voters ) {
		
		ValueList result = new ValueList();
		if( voters != null ) {
			for( Voter voter : voters ) {
				if( voter instanceof WorkflowUser ) {
					WorkflowUser user = (WorkflowUser)voter;
					if( user != null ) {
						result.add( Value.create( new UserAndGroupId( user.getId() ).format() ) );
					}
				} else {
					WorkflowUserGroup group = (WorkflowUserGroup)voter;
					if( group != null ) {
						for( WorkflowUser user : group.getUsers() ) {
							result.add( Value.create( new UserAndGroupId( user.getId(), group.getId() ).format() ) );
						}
					}
				}
			}
		}
		return result;
	}
	

}
