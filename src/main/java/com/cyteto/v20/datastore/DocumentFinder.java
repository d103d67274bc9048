package com.cyteto.v20.datastore;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.impl.UserParameter;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.DataItem;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.multiclient.ClientAccess;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Anything that finds documents for an application: queries, combinations of queries, scripts
 * and actions.
 */
public interface DocumentFinder {

	/**
	 * Finds the documents.
	 */
	public CollectionDocument perform( Application application );

	public String getName();

	public void setName( String name );

	/**
	 * The first document type found.
	 */
	public String getType();

	public String getDocumentType();

	public Collection<String> getTypes();

	public int getTypeCount();

	/**
	 * The name of the datastore searched; null for the current one.
	 */
	public String getDatastore();

	public void setDatastore( String datastore );

	public void setAccessControl( boolean accessControl );

	public ClientAccess getClientAccess();

	public void setClientAccess( ClientAccess clientAccess );

	public void setSpecialProperty( String name, Value property );

	/**
	 * A copy that can get its own inputs and context.
	 */
	public DocumentFinder cloneQuery();

	/**
	 * True if inputs are still needed that the default inputs do not give.
	 */
	public boolean hasUserInputs2( Map<String, String> defaultInputs );

	public List<UserParameter> getUserParameters();

	/**
	 * The inputs in the order of getUserParameters.
	 */
	public void setUserInputs( List<String> inputs );

	/**
	 * The inputs by parameter name.
	 */
	public void setUserInputs( Map<String, String> inputs, Application application );

	/**
	 * Fills the inputs that the default inputs give.
	 */
	public void replaceDefaultParameters( Map<String, String> defaultInputs );

	/**
	 * The item whose fields replace the context references ("$Field") of the finder.
	 */
	public void setContext( DataItem context );

	public QueryResultModifier getQueryResultModifier();

	public void setQueryResultModifier( QueryResultModifier queryResultModifier );

}
