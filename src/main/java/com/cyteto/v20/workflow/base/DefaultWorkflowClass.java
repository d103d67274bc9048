package com.cyteto.v20.workflow.base;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Action;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.ActionResult;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.workflow.Ballot;
import com.cyteto.v20.workflow.ContextData;
import com.cyteto.v20.workflow.ExecutionContext;
import com.cyteto.v20.workflow.Vote;
import com.cyteto.v20.workflow.Voter;
import com.cyteto.v20.workflow.WorkflowClass;
import com.cyteto.v20.workflow.WorkflowConfig;
import com.cyteto.v20.workflow.WorkflowGroup;
import com.cyteto.v20.workflow.WorkflowInfo;
import com.cyteto.v20.workflow.WorkflowProperties;
import com.cyteto.v20.workflow.WorkflowUser;
import com.opensymphony.workflow.WorkflowException;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A workflow class that can be used a base class
 * for implementations of {@link WorkflowClass}
 * or as actual workflow class that does nothing and
 * is used when we actually do not have any 
 * {@link WorkflowClass} to do these things. 
 * This way, we do not have to treat {@code null}
 * specially.
 * 
 */
public class DefaultWorkflowClass implements WorkflowClass {
	
	
	/**
	 * Static and therefore shared by every instance, so a field added through
	 * getWorkflowProperties would appear in all default workflow classes.
	 */
	private static final WorkflowProperties WorkflowProperties = new SimpleWorkflowProperties(); 


	/**
	 * This implementation does never return null.
	 * 
	 * @return a static, empty instance. 
	 */
	@Override
	public WorkflowProperties getWorkflowProperties() {
		return WorkflowProperties;
	}

	

	
	/**
	 * Returns null rather than an empty list, so callers must check before iterating.
	 */
	@Override
	public List<Action> getActions() {
		return null;
	}

	

	@Override
	public void performExtraAction(Action action, Ballot ballot, ContextData contextData) {
	}

	

	@Override
	public ActionResult performAction(Action action, Ballot ballot, ContextData contextData) {
		return null;
	}

	

	@Override
	public void initActions(ContextData contextData, int level) throws WorkflowException {

	}

	

	@Override
	public void approvalActions(ContextData contextData) throws WorkflowException {

	}

	

	@Override
	public void rejectionActions(ContextData contextData) throws WorkflowException {

	}

	

	@Override
	public void cancelActions(ContextData contextData) throws WorkflowException {

	}

	

	/**
	 * Collections.emptySet is immutable; a caller that tries to add voters to it gets
	 * UnsupportedOperationException.
	 */
	@Override
	public Set<Voter> getVoters(WorkflowGroup workflowGroup, Application application, User initiator, ExecutionContext context) throws IllegalArgumentException {
		return Collections.emptySet();
	}

	

	/**
	 * No instance is ever reported as started, consistent with both createInstanceMarker methods
	 * returning null.
	 */
	@Override
	public boolean hasStarted(Application application, Map<String,Object> argsMap) {
		return false;
	}

	

	@Override
	public LocalizedString getMessagePattern() {
		return null;
	}

	

	@Override
	public DocumentLink getRelatedDocument(ContextData contextData) {
		return null;
	}

	

	/**
	 * Returns null without touching the application, even when a link is present in the context.
	 */
	@Override
	public Document loadRelatedDocument(ContextData contextData) {
		return null;
	}

	

	@Override
	public String getRelatedDocumentType() {
		return null;
	}

	

	/**
	 * Always true, so ballots run under this class are never treated as invalid.
	 */
	@Override
	public boolean isStillValid(ContextData contextData) {
		return true;
	}

	

	@Override
	public String createInstanceMarker( Application application, Map<String,Object> argsMap ) {
		return null;
	}

	

	@Override
	public String createInstanceMarker( ContextData contextData ) {
		return null;
	}

	

	@Override
	public void reloadActionsAndFields( Application application, WorkflowUser delegator ) {
	}

	

	@Override
	public void beforeVote(ContextData contextData, Ballot ballot, Vote vote) throws WorkflowException {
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
