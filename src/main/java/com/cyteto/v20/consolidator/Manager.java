package com.cyteto.v20.consolidator;

import com.cyteto.v20.consolidator.optimizer.OptimizedIterator;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.TimeoutException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Manages the execution of requests
 * 
 */
public class Manager {


	/**
	 * Performs the request synchronously and returns its result.
	 * maxAxge and timeout are currently not used.
	 * 
	 * @param maxAxge
	 *            age in milliseconds, that a result can maximum have.
	 * @param timeout
	 *            time to wait for a response in milliseconds.
	 */
	public static Result waitForResult(Request request, long maxAxge, long timeout) throws TimeoutException {
		return perform( request );
	}
	

	private static Result perform( Request request ) {
		request.getConsolidator().init();
		List<Query> queries = null;
		OptimizedIterator optimization = request.getOptimization();
		if( optimization != null ) {
			// This list may be empty; then no query runs, but finish and complete still do.
			queries = optimization.createQueries();
		}
		else {
			// Without an optimization a single unrestricted query loads every document of the
			// run's type.
			queries = new ArrayList<Query>();
			queries.add( new Query() );
		}
		for( Query query : queries ) {
			Run run = request.getConsolidator().getRun();
			Datastore datastore = run.getDatastore();
			query.setType( run.getDocumentType() );
			query.setAccessControl( false );
			if( run.getDocumentOrder() != null ) {
				query.setSorting( new Sorting( run.getDocumentOrder() ) );
			}
			if( run.getLoadedFields() != null ) {
				// Loaded fields are numbered from 0 in iteration order, e.g. SQL_FieldRequired_0,
				// SQL_FieldRequired_1.
				int index = 0;
				for( Iterator<String> i = run.getLoadedFields().iterator(); i.hasNext(); ) {
					query.setSpecialProperty( "SQL_FieldRequired_" + index, new Value( i.next() ) );
					index++;
				}
			}
			datastore.query( query, request.getConsolidator() );
		}
		// Finish is called only after all queries, so the result covers the documents of every
		// query.
		request.getConsolidator().finish();
		request.complete();
		return request.getConsolidator().getResult();
	}
	

	public void reload() {
		
	}
	
}
