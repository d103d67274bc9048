/*
 * Holds a finder's name, datastore, document types, access-control flag and named user parameters.
 * Types keep insertion order, and the first one counts as the document type. User parameters are
 * kept by name in insertion order and receive values either from defaults or from user input. The
 * copy constructor duplicates the type list and each UserParameter, so a copy can take inputs
 * without changing the original.
 */
package com.cyteto.v20.datastore.impl;

import com.cyteto.v20.J;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DocumentFinderProperties {

	
	
	private String name;
	private String datastore;
	
	
	public DocumentFinderProperties(){

	}
	
	
	public DocumentFinderProperties(
			DocumentFinderProperties original){
		
		this.name = original.name;
		this.datastore = original.datastore;
		
		this.accessControl = original.accessControl;
		// A new list, plus a new UserParameter for each entry, so setting values on the copy
		// leaves the original's parameters untouched.
		this.types = new ArrayList<>(original.types);
		
		this.userParameters = new LinkedHashMap<>();
		for ( Map.Entry<String, UserParameter> entry : original.userParameters.entrySet() ){
			this.userParameters.put(entry.getKey(), new UserParameter(entry.getValue()));
		}

	}
	
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	
	public String getDocumentType() {
		// Returns the first type added, or null when none was added.
		return types.size()==0?null:types.get(0);
	}

	
	public void setDocumentType(String documentType) {
		// Appends rather than replaces. Calling it twice leaves two types, and getDocumentType
		// still returns the first.
		this.addType(documentType);
	}
	
	
	
	public void addType( String documentType ){
		
		types.add(documentType);
		
	}

	
	
	public List<UserParameter> getUserParameters() {
		
		return new ArrayList<>(userParameters.values());
		
	}

	
	private List<String>types = new ArrayList<String>();

	
	public String getDatastore() {
		return datastore;
	}

	
	public void setDatastore(String datastore) {
		this.datastore = datastore;
	}

	
	public int getTypeCount() {
		return types.size();
	}

	public Collection<String> getTypes() {
		// Returns the live list, so changes made by callers alter this object's types.
		return types;
	}
	
	
	private boolean accessControl = true;
	
	
	private Map<String,UserParameter> userParameters=new LinkedHashMap<String,UserParameter>();
	
	
	
	public boolean getAccessControl() {
		return accessControl;
	}

	
	public void setAccessControl(boolean accessControl) {
		this.accessControl = accessControl;
	}
	
	
	
	public
	void
	addUserParameter( String name, String field ){
		
		UserParameter userParameter = new UserParameter();
		userParameter.name = name;
		userParameter.field = field;
		
		// Keyed by name. Adding the same name again replaces the earlier parameter but keeps its
		// original position in the order.
		userParameters.put(name, userParameter);
		
	}
	
	
	
	
	public void replaceDefaultParameters(Map<String, String> defaultInputs) {
		
		// Names with no matching parameter are skipped, and parameters not named in the map keep
		// their current value.
		for ( Map.Entry<String,String>entry : J.iterable(defaultInputs) ){
			
			String name = entry.getKey();
			String value = entry.getValue();
			
			UserParameter parameter = getUserParameter(name);
			if ( parameter!=null ){
				
				parameter.value = value;
				
			}
			
		}

		
	}
	
	
	
	public
	void
	setUserInputs( Map<String,String> inputs ){
		
		for ( UserParameter userParameter : userParameters.values() ){
			
			// Every parameter is overwritten. A parameter missing from inputs gets null, which
			// clears any default set by replaceDefaultParameters.
			userParameter.value = inputs.get(userParameter.name);
			
		}
		
	}

	
	
	public
	UserParameter
	getUserParameter( String name ){
		
		return userParameters.get(name);
		
	}
	
	
}
