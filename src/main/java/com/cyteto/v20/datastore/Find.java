package com.cyteto.v20.datastore;

import com.cyteto.v20.document.DocumentLink;

/**
 * Finds documents by their links, without loading them.
 */
public class Find {

	private Find() {
	}


	/**
	 * The link of the first document the query finds, in the query's sort order; null if it finds
	 * none.
	 */
	public static DocumentLink findFirst( Datastore datastore, SingleQuery query ) {
		final DocumentLink[] first = new DocumentLink[ 1 ];
		datastore.find( query, new FindFields(), new FindIterator() {

			@Override
			public IteratorControl iterate( FindRow row ) {
				first[ 0 ] = row.getDocumentLink();
				return IteratorControl.STOP;
			}

		} );
		return first[ 0 ];
	}

}
