package com.cyteto.v20.datastore.idql;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.DocumentLink;

import java.util.LinkedList;

/**
 * The IDQL queries a user performed last, most recent first. One list per application, kept
 * under KEY in its data and created on first access.
 */
public class LatestQueries {

	public static final String KEY = "LatestQueries";

	/**
	 * Number of queries kept.
	 */
	private static final int SIZE = 10;

	private final LinkedList<DocumentLink> queries = new LinkedList<>();

	public static LatestQueries getInstance( Application application ) {
		Object instance = application.getData( KEY );
		if ( instance == null ) {
			instance = new LatestQueries();
			application.putData( KEY, instance );
		}
		return (LatestQueries) instance;
	}

	/**
	 * Moves the query to the front; the oldest one is dropped when more than SIZE are kept.
	 */
	public synchronized void wasPerformed( DocumentLink idqlQuery ) {
		queries.remove( idqlQuery );
		queries.addFirst( idqlQuery );
		while ( queries.size() > SIZE ) {
			queries.removeLast();
		}
	}

}
