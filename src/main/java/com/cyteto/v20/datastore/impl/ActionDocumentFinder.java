/*
 * Runs a search by handing it to an ActionCommand instead of querying a datastore directly. The
 * constructor and setters fill the fields. perform packs them into a context map under fixed keys,
 * runs the command with that map, and reads back whatever the command stored under "result" as the
 * CollectionDocument. The finder reports exactly one document type and has no user parameters. The
 * user-input, special-property and result-modifier hooks accept calls but ignore them, so
 * configuring those has no effect here.
 */
package com.cyteto.v20.datastore.impl;

import com.cyteto.v20.action.ActionCommand;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DocumentFinder;
import com.cyteto.v20.datastore.QueryResultModifier;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.DataItem;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.multiclient.ClientAccess;
import com.cyteto.v20.search.SearchRequest;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActionDocumentFinder implements DocumentFinder {
	

	
	
	
	/**
	 * The command that produces the result; its toString also supplies the default finder name set
	 * in the constructor.
	 */
	private ActionCommand actionCommand;

	private SearchRequest searchRequest;
	private String documentType;
	private String name;
	private String datastore;
	private ClientAccess clientAccess;
	/**
	 * Starts as true and reaches the command under the key "accessControl"; setAccessControl is
	 * the only way to change it.
	 */
	private boolean accessControl = true;
	/**
	 * Set through setContext and handed to the command under the key "Context" (capital C); it
	 * stays null until setContext is called.
	 */
	private DataItem contextDocument;
	
	
	
	public
	ActionDocumentFinder(
			ActionCommand actionCommand, 
			SearchRequest searchRequest, 
			String documentType, 
			String datastore, 
			ClientAccess clientAccess){
	
		this.actionCommand = actionCommand;
		this.searchRequest = searchRequest;
		this.datastore = datastore;
		this.documentType = documentType;
		this.clientAccess = clientAccess;
		name = actionCommand.toString();
	}
	
	
	

	@Override
	public CollectionDocument perform(Application application){
		
		// A new map is built on every call, so nothing from one run carries into the next. The
		// command passes its output back only by putting it under "result".
		Map<String,Object> context = new HashMap<>();
		
		context.put("searchRequest", searchRequest);
		context.put("datastore",datastore);
		context.put("documentType",documentType);
		context.put("clientAccess",clientAccess);
		context.put("accessControl", accessControl);
		context.put("Context", contextDocument);
		
		try {
			
			// Exceptions from the command are logged and not rethrown, so execution always reaches
			// the lookup below. If the command failed before storing a result, that lookup returns
			// null, since casting null does not throw.
			actionCommand.execute(application, null, context);
			
		} catch ( Exception ex ){
			
			application.log(ex,"Error executing document finder.");
			
		}
		
		try {
			
			// A missing "result" key yields null rather than an empty collection; only a value of
			// some other class reaches the catch below.
			return (CollectionDocument)context.get("result");
			
		} catch ( ClassCastException ex ){
			
			application.log(ex,"Document finder did not return correct result class.");
			// For a result of the wrong class, an empty CollectionDocument created for the
			// application is returned instead.
			return new CollectionDocument(application);
			
		}
		
	}
	

	@Override
	public String getType() {
		return getDocumentType();
	}

	@Override
	public String getDocumentType() {
		return documentType;
	}




	@Override
	public String getName() {
		return name;
	}




	@Override
	public void setName(String name) {
		this.name = name;
	}




	@Override
	public String getDatastore() {
		return datastore;
	}




	@Override
	public void setAccessControl(boolean accessControl) {
		this.accessControl = accessControl;
	}




	@Override
	public Collection<String> getTypes() {
		return Collections.singleton(documentType);
	}




	@Override
	public int getTypeCount() {
		return 1;
	}




	@Override
	public DocumentFinder cloneQuery() {
		// The copy shares the command, request, type, datastore and client access. It starts with
		// the command-derived name, access control on and no context document, whatever was set on
		// this instance.
		return new ActionDocumentFinder(actionCommand, searchRequest, documentType, datastore, clientAccess);
	}




	@Override
	public boolean hasUserInputs2(Map<String, String> defaultInputs) {
		return false;
	}




	@Override
	public List<UserParameter> getUserParameters() {
		return Collections.emptyList();
	}




	@Override
	public void setUserInputs(List<String> params) {

	}




	@Override
	public void setUserInputs(Map<String, String> userInputs, Application application) {

	}




	@Override
	public void replaceDefaultParameters(Map<String, String> defaultInputs) {

	}




	@Override
	public void setDatastore(String datastore) {
		this.datastore = datastore;
	}




	@Override
	public ClientAccess getClientAccess() {
		return clientAccess;
	}




	@Override
	public void setClientAccess(ClientAccess clientAccess) {
		this.clientAccess = clientAccess;
	}




	@Override
	public void setSpecialProperty(String name, Value property) {

	}




	@Override
	public QueryResultModifier getQueryResultModifier() {
		return null;
	}




	@Override
	public void setQueryResultModifier(QueryResultModifier queryResultModifier) {

	}




	@Override
	public void setContext(DataItem context) {
		this.contextDocument = context;
	}
	
	
	
	
	
}
