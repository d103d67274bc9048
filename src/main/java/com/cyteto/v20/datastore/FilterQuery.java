package com.cyteto.v20.datastore;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.impl.UserParameter;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.DataItem;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.multiclient.ClientAccess;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A query whose parameter is filled by the result of another finder: the links of the documents
 * the filter finds become the input of the named parameter, so the user is not asked for it.
 */
public class FilterQuery implements DocumentFinder {

	private Query query;

	private String filterParameter;

	private DocumentFinder filter;


	public FilterQuery( Query query ) {
		this.query = query;
	}


	/**
	 * @param filterParameter the name of the user input of the query that the filter fills
	 * @param filter finds the documents whose links are that input
	 */
	public void setFilter( String filterParameter, DocumentFinder filter ) {
		this.filterParameter = filterParameter;
		this.filter = filter;
	}


	/**
	 * Runs the filter first and then the query, with the links of the filter's documents joined by
	 * commas as the input of the filter parameter.
	 */
	@Override
	public CollectionDocument perform( Application application ) {
		CollectionDocument filtered = filter.perform( application );
		StringBuilder links = new StringBuilder();
		for ( DocumentLink link : filtered.getDocumentLinks() ) {
			if ( links.length() > 0 ) {
				links.append( "," );
			}
			links.append( link.toString() );
		}
		Map<String, String> inputs = new HashMap<String, String>();
		inputs.put( filterParameter, links.toString() );
		Query filledQuery = new Query( query );
		filledQuery.setUserInputs( inputs, application );
		return filledQuery.perform( application );
	}


	@Override
	public String getName() {
		return query.getName();
	}


	@Override
	public void setName( String name ) {
		query.setName( name );
	}


	@Override
	public String getType() {
		return query.getType();
	}


	@Override
	public String getDocumentType() {
		return query.getDocumentType();
	}


	@Override
	public Collection<String> getTypes() {
		return query.getTypes();
	}


	@Override
	public int getTypeCount() {
		return query.getTypeCount();
	}


	@Override
	public String getDatastore() {
		return query.getDatastore();
	}


	@Override
	public void setDatastore( String datastore ) {
		query.setDatastore( datastore );
	}


	@Override
	public void setAccessControl( boolean accessControl ) {
		query.setAccessControl( accessControl );
		filter.setAccessControl( accessControl );
	}


	@Override
	public ClientAccess getClientAccess() {
		return query.getClientAccess();
	}


	@Override
	public void setClientAccess( ClientAccess clientAccess ) {
		query.setClientAccess( clientAccess );
		filter.setClientAccess( clientAccess );
	}


	@Override
	public void setSpecialProperty( String name, Value property ) {
		query.setSpecialProperty( name, property );
	}


	@Override
	public DocumentFinder cloneQuery() {
		FilterQuery clone = new FilterQuery( new Query( query ) );
		clone.setFilter( filterParameter, filter.cloneQuery() );
		return clone;
	}


	/**
	 * The filter parameter is never asked for; the filter's own inputs are.
	 */
	@Override
	public boolean hasUserInputs2( Map<String, String> defaultInputs ) {
		List<String> inputs = query.getUserInputs2( defaultInputs );
		inputs.remove( filterParameter );
		return inputs.size() > 0 || filter.hasUserInputs2( defaultInputs );
	}


	/**
	 * The parameters of the query without the filter parameter, followed by those of the filter.
	 */
	@Override
	public List<UserParameter> getUserParameters() {
		List<UserParameter> result = new ArrayList<UserParameter>();
		for ( UserParameter parameter : query.getUserParameters() ) {
			if ( ! parameter.name.equals( filterParameter ) ) {
				result.add( parameter );
			}
		}
		result.addAll( filter.getUserParameters() );
		return result;
	}


	/**
	 * The inputs follow the order of getUserParameters: first those of the query, then those of
	 * the filter.
	 */
	@Override
	public void setUserInputs( List<String> inputs ) {
		List<UserParameter> parameters = getUserParameters();
		Map<String, String> queryInputs = new HashMap<String, String>();
		int queryParameters = parameters.size() - filter.getUserParameters().size();
		for ( int i = 0; i < queryParameters && i < inputs.size(); i++ ) {
			queryInputs.put( parameters.get( i ).name, inputs.get( i ) );
		}
		query.setUserInputs( queryInputs, null );
		if ( inputs.size() > queryParameters ) {
			filter.setUserInputs( new ArrayList<String>( inputs.subList( queryParameters, inputs.size() ) ) );
		}
	}


	@Override
	public void setUserInputs( Map<String, String> inputs, Application application ) {
		Map<String, String> queryInputs = new HashMap<String, String>( inputs );
		queryInputs.remove( filterParameter );
		query.setUserInputs( queryInputs, application );
		filter.setUserInputs( inputs, application );
	}


	@Override
	public void replaceDefaultParameters( Map<String, String> defaultInputs ) {
		query.replaceDefaultParameters( defaultInputs );
		filter.replaceDefaultParameters( defaultInputs );
	}


	@Override
	public void setContext( DataItem context ) {
		query.setContext( context );
		filter.setContext( context );
	}


	@Override
	public QueryResultModifier getQueryResultModifier() {
		return query.getQueryResultModifier();
	}


	@Override
	public void setQueryResultModifier( QueryResultModifier queryResultModifier ) {
		query.setQueryResultModifier( queryResultModifier );
	}


}
