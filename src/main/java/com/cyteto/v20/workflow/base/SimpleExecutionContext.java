/*
 * In-memory ExecutionContext: put stores a value under a name and unpersist returns it, alongside
 * a settable context item and a fixed related document. Nothing is written anywhere else.
 */
package com.cyteto.v20.workflow.base;

import com.cyteto.v20.document.DataItem;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.workflow.ExecutionContext;
import com.opensymphony.workflow.WorkflowException;

import java.util.HashMap;
import java.util.Map;

public class SimpleExecutionContext implements ExecutionContext {
	
	
	/**
	 * unpersist returns null for names never put, and putting the same name again replaces the
	 * earlier value.
	 */
	private Map<String, Value> values = new HashMap<String, Value>();
	private DataItem fixedRelatedDocument;
	private DataItem contextItem;
	
	
	

	
	@Override
	public Value unpersist(String name) throws WorkflowException {
		return values.get( name );
	}
	
	
	public void put( String name, Value value ) {
		values.put( name, value );
	}
	

	@Override
	public DataItem getContextItem() {
		return contextItem;
	}
	
	
	
	@Override
	public DataItem getFixedRelatedDocument() {
		return fixedRelatedDocument;
	}
	
	
	public void setFixedRelatedDocument(DataItem fixedRelatedDocument) {
		this.fixedRelatedDocument = fixedRelatedDocument;
	}
	
	
	public void setContextItem(DataItem contextItem) {
		this.contextItem = contextItem;
	}
	
	

}
