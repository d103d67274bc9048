package com.cyteto.v20.datastore.util;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DocumentFinder;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.SingleQuery;
import com.cyteto.v20.datastore.impl.UserParameter;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.parser.query.ParseException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Helpers for building and running queries: free text searches, queries split by document type,
 * and named user inputs.
 */
public class QueryUtils {


	private QueryUtils() {
	}


	/**
	 * Free text is searched in persistent, unencrypted string fields only.
	 */
	public static boolean textSearchable( DocumentField field ) {
		return field != null
			&& field.getType() == 0
			&& field.isPersistent()
			&& field.getProperty( "Encrypted" ) == null;
	}


	/**
	 * Pairs the inputs, in the order of finder.getUserParameters(), with the names of the
	 * parameters. Surplus inputs are ignored, missing ones leave their parameters out.
	 */
	public static Map<String, String> createMapFromParameters( DocumentFinder finder, List<String> inputs ) {
		Map<String, String> result = new HashMap<String, String>();
		if ( inputs == null ) {
			return result;
		}
		List<UserParameter> parameters = finder.getUserParameters();
		for ( int i = 0; i < parameters.size() && i < inputs.size(); i++ ) {
			result.put( parameters.get( i ).name, inputs.get( i ) );
		}
		return result;
	}


	/**
	 * Splits a query over several document types into one query per type. A query with none or one
	 * type is returned as the only element.
	 */
	public static Query[] getSingleQueries( Query query ) {
		List<String> types = query.getDocumentTypes();
		if ( types == null || types.size() <= 1 ) {
			return new Query[] { query };
		}
		List<Query> result = new ArrayList<Query>();
		for ( String type : types ) {
			Query single = new Query( query );
			single.getDocumentTypes().clear();
			single.addType( type );
			result.add( new SingleQuery( single ) );
		}
		return result.toArray( new Query[result.size()] );
	}


	/**
	 * Runs all queries with the given access control and joins their results; a document found by
	 * several queries is listed once.
	 */
	public static CollectionDocument perform( Application application, Query[] queries, boolean accessControl ) {
		CollectionDocument result = new CollectionDocument( application );
		for ( Query query : queries ) {
			query.setAccessControl( accessControl );
			CollectionDocument documents = application.perform( query );
			for ( int i = 0; i < documents.getDocumentCount(); i++ ) {
				Document document = documents.getDocument( i );
				if ( document != null ) {
					result.addDocument( document, ValueList.DISCARD_DUPLICATE );
				}
			}
		}
		return result;
	}


	/**
	 * Builds the queries of a free text search. Without a document type, one query searches every
	 * type of the datastore. A default query of the type adds its conditions to the search.
	 */
	public static Query[] createQueries( Application application, Datastore datastore, String querystring,
			WordQueryType wordQueryType, String doctype, Query defaultQuery ) {

		Query query = new Query();
		if ( J.notEmpty( doctype ) && ! doctype.equals( "-1" ) ) {
			query.setType( doctype );
		}
		if ( datastore != null ) {
			query.setDatastore( datastore.getName() );
		}
		if ( J.notEmpty( querystring ) ) {
			if ( wordQueryType == WordQueryType.PHRASE ) {
				query.addFreetext( querystring.trim() );
			} else {
				StringTokenizer words = new StringTokenizer( querystring );
				while ( words.hasMoreTokens() ) {
					query.addFreetext( words.nextToken() );
				}
			}
		}
		query.setFreetextAnd( wordQueryType != WordQueryType.OR );

		if ( defaultQuery != null ) {
			Query merged = new Query( defaultQuery, query );
			merged.setFreetextAnd( query.getFreetextAnd() );
			query = merged;
		}
		return new Query[] { query };
	}


	/**
	 * True if the report of an IDQL document shows a figure: one of its display fields, or without
	 * display fields any field of its document type, is a figure.
	 */
	public static boolean reportHasFigures( Document idql ) {
		Application application = idql.getApplication();
		if ( application == null ) {
			return false;
		}
		Query query;
		try {
			query = Query.parseIdqlDocument( idql );
		} catch ( ParseException ex ) {
			return false;
		}
		if ( query == null || query.getDocumentTypes() == null ) {
			return false;
		}
		String datastoreName = query.getDatastoreName( application );
		for ( String type : query.getDocumentTypes() ) {
			DocumentTemplate template = application.getTemplate( datastoreName, type );
			if ( template == null ) {
				continue;
			}
			List<String> displayFields = query.getDisplayFields();
			if ( displayFields == null || displayFields.isEmpty() ) {
				if ( template.hasFigures() ) {
					return true;
				}
			} else {
				for ( String name : displayFields ) {
					DocumentField field = template.getField( name );
					if ( field != null && field.getProperty( "Figure" ) != null ) {
						return true;
					}
				}
			}
		}
		return false;
	}


}
