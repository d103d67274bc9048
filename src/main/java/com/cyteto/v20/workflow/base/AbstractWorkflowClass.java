/*
 * Base workflow class that holds a voter resolver, the workflow name, a message pattern and field
 * lists loaded from the WorkflowConfig. getVoters delegates entirely to the resolver. Subclasses
 * name the context property that holds the related document link; getRelatedDocument,
 * loadRelatedDocument and getRelatedDocumentType all work from that name. hasStarted compares
 * instance markers against the open ballots of this workflow, and the vote, action and info hooks
 * default to doing nothing.
 */
package com.cyteto.v20.workflow.base;

import com.cyteto.v20.J;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Action;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.chart.ActionResult;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.workflow.Ballot;
import com.cyteto.v20.workflow.ContextData;
import com.cyteto.v20.workflow.ExecutionContext;
import com.cyteto.v20.workflow.Vote;
import com.cyteto.v20.workflow.VoteInvalidException;
import com.cyteto.v20.workflow.Voter;
import com.cyteto.v20.workflow.VoterResolver;
import com.cyteto.v20.workflow.WF;
import com.cyteto.v20.workflow.WorkflowClass;
import com.cyteto.v20.workflow.WorkflowConfig;
import com.cyteto.v20.workflow.WorkflowField;
import com.cyteto.v20.workflow.WorkflowGroup;
import com.cyteto.v20.workflow.WorkflowInfo;
import com.cyteto.v20.workflow.WorkflowStandards;
import com.cyteto.v20.workflow.osworkflow.util.OsWorkflowUtils;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.WorkflowException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AbstractWorkflowClass implements WorkflowClass, WorkflowStandards, ServerComponent {

	protected List<Action> extraActions = new ArrayList<Action>();

	/**
	 * Starts empty; getRelatedDocumentType searches it for the link field that describes the
	 * related document.
	 */
	protected SimpleWorkflowProperties workflowProperties = new SimpleWorkflowProperties();
	
	
	/**
	 * These list instances are never replaced, only cleared and refilled by loadWorkflowConfig, so
	 * references returned by the getters stay current across a reload.
	 */
	private Collection<Value> additionalFields = new ArrayList<Value>();
	private Collection<Value> linkedAdditionalFields = new ArrayList<Value>();
	
	private VoterResolver voterResolver;
	private String workflowName;
	
	private LocalizedString messagePattern;
	
	
	
	
	/**
	 * Leaves workflowName null, so later reloads also look up the configuration with a null name.
	 */
	public AbstractWorkflowClass( VoterResolver voterResolver ) {
		this( voterResolver, null, null );
	}
	
	
	
	
	
	/**
	 * Loads the additional field lists immediately, using the configuration found for this
	 * application and name.
	 */
	public AbstractWorkflowClass( VoterResolver voterResolver, Application application, String workflowName ) {
		this.voterResolver = voterResolver;
		this.workflowName = workflowName;
		loadWorkflowConfig( application, workflowName );
	}




	/**
	 * Lists left empty here stay empty when no configuration is found, and null collections in a
	 * found configuration are skipped.
	 */
	public void loadWorkflowConfig(Application application, String workflowName) {
		
		// Remove old config, just in case we 
		// are here for a reload, return on null 
		// does not reset anything.
		
		getAdditionalFields().clear();
		getLinkedAdditionalFields().clear();
		
		WorkflowConfig workflowConfig = WF.getWorkflowConfig( application, workflowName );
		if( workflowConfig != null ) {
			
			Collection<Value> additionalFields = workflowConfig.getAdditionalFields();
			if( additionalFields != null ) {
				getAdditionalFields().addAll( additionalFields );
			}
			
			Collection<Value> linkedAdditionalFields = workflowConfig.getLinkedAdditionalFields();
			if( linkedAdditionalFields != null ) {
				getLinkedAdditionalFields().addAll( linkedAdditionalFields );
			}
			
		}
	}




	@Override
	public Set<Voter> getVoters(WorkflowGroup workflowGroup, Application application, User initiator, ExecutionContext executionContext) throws IllegalArgumentException, WorkflowException {
		return voterResolver.getVoters(workflowGroup, application, initiator, executionContext);
	}
	

	/**
	 * Convenience.
	 * 
	 * @param propertySet
	 * @param name
	 * @param value
	 */
	protected void persist( PropertySet propertySet, String name, Value value ) {
		// The value is converted to a string by OsWorkflowUtils before it is stored under the
		// given name.
		propertySet.setString(
			name, 
			OsWorkflowUtils.mapObjectToString( value )
		);
	}
	


	/**
	 * Override and provide if you have one.
	 * 
	 * Return null for default message.
	 */
	@Override
	public LocalizedString getMessagePattern() {
		return messagePattern;
	}
	
	
	public void setMessagePattern( LocalizedString messagePattern ) {
		this.messagePattern = messagePattern;
	}
	
	
	
	/**
	 * Returns null when the subclass names no field, or when the context holds no value under that
	 * name.
	 */
	@Override
	public DocumentLink getRelatedDocument( ContextData contextData ) throws WorkflowException {
		String relatedDocumentFieldName = getRelatedDocumentFieldName();
		if( relatedDocumentFieldName != null ) {
			Value value = contextData.unpersist( relatedDocumentFieldName );
			if( value != null ) {
				return value.documentLinkValue();
			}
		}
		return null;
	}
	
	
	@Override
	public Document loadRelatedDocument( ContextData contextData ) throws WorkflowException {
		// Any failure while loading, whatever its type, is rethrown as an OpenSymphony
		// WorkflowException.
		try {
			return contextData.getApplication().load( getRelatedDocument( contextData ) );
		} catch( Exception ex ) {
			throw new WorkflowException( ex );
		}
	}
	
	

	@Override
	public String getRelatedDocumentType() {
		// Returns the allowed document type of the first link field whose property name matches
		// the related document field, or null when there is no match or no field name.
		String relatedDocumentFieldName = getRelatedDocumentFieldName();
		if( relatedDocumentFieldName != null ) {
			for( int i = 0; i < workflowProperties.size(); i++ ) {
				WorkflowField field = workflowProperties.get( i );
				// type 8: document link field
				if( field.getDocumentField().getType() == 8 ) {
					if( field.getPropertyName().equals( relatedDocumentFieldName ) ) {
						return field.getDocumentField().getAllowedDocumentType();
					}
				}
			}
		}
		return null;
	}
	
	
	/**
	 * Name of the context property holding the related document link; returning null disables the
	 * related document lookups.
	 */
	protected abstract String getRelatedDocumentFieldName();
	
	
	@Override
	public void reload() {
		// Always reloads against Server.getServer(), not against the application given at
		// construction.
		loadWorkflowConfig( Server.getServer(), workflowName );
	}
	
	
	
	@Override
	public boolean isStillValid( ContextData data ) {
		return true;
	}





	/**
	 * Works only when a subclass returns a non-empty marker for the start arguments; the defaults
	 * return null, so this returns false. Otherwise it rebuilds ContextData for each open ballot
	 * of this workflow and returns true on the first ballot whose marker is equal. For example, an
	 * argument marker "A" against ballots marked "B" and then "A" returns true at the second
	 * ballot.
	 */
	@Override
	public boolean hasStarted(Application application, Map<String, Object> argsMap) {
		
		String instanceId = createInstanceMarker( application, argsMap );
		if( J.notEmpty( instanceId ) ) {
			
			for( Ballot ballot : WF.getOpenBallotsForWorkflow( application, this ) ) {
				try {
					ContextData contextData = new ContextData( application, ballot.getWorkflowId() );

					String currentInstanceId = createInstanceMarker( contextData );
					if( !J.equal( instanceId, currentInstanceId ) ) {
						continue;
					}
					
					return true;
					
				} catch( Exception ex ) {
					BsmLogger.logger.fatal( "Error loading context data for ballot '" + ballot + "'", ex );
				}
			}
			
			return false;
			
		} else {
			return false;
		}
		
	}

	
	
	
	
	/**
	 * Implementations should return a marker that uniquely
	 * identifies this workflow instance, or they should
	 * return null, or they should override
	 * {@link #hasStarted(Application, Map)}.
	 * 
	 * @param contextData
	 */
	@Override
	public String createInstanceMarker( ContextData contextData ) {
		return null;
	}


	

	
	/**
	 * Implementations should return a marker that uniquely
	 * identifies this workflow instance, or they should
	 * return null, or they should override
	 * {@link #hasStarted(Application, Map)}.
	 * 
	 * @param application
	 * @param argsMap
	 */
	@Override
	public String createInstanceMarker( Application application, Map<String, Object> argsMap ) {
		return null;
	}
	
	
	
	/**
	 * Returns the live list, which loadWorkflowConfig clears and refills.
	 */
	public Collection<Value> getAdditionalFields() {
		return additionalFields;
	}
	
	
	public Collection<Value> getLinkedAdditionalFields() {
		return linkedAdditionalFields;
	}




	@Override
	public void performExtraAction(Action action, Ballot ballot, ContextData contextData) {
	}




	@Override
	public ActionResult performAction(Action action, Ballot ballot, ContextData contextData) {
		return null;
	}




	@Override
	public void beforeVote(ContextData contextData, Ballot ballot, Vote vote) throws WorkflowException, VoteInvalidException {
	}




	@Override
	public void afterVote(ContextData contextData, Ballot ballot, Vote vote) throws WorkflowException {
	}




	@Override
	public boolean getCreateVotingLinks( WorkflowConfig workflowConfig ) {
		return true;
	}




	@Override
	public WorkflowInfo getWorkflowInfo( ContextData contextData ) {
		return null;
	}
	
	

}
