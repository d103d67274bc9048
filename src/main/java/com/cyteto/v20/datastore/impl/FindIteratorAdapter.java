package com.cyteto.v20.datastore.impl;

import com.cyteto.v20.datastore.FindIterator;
import com.cyteto.v20.datastore.QueryIterator;
import com.cyteto.v20.document.Document;

/**
 * Hands the documents of a query to a FindIterator, each as a FindRow over the whole document.
 */
public class FindIteratorAdapter implements QueryIterator {

	
	
	private FindIterator findIterator;
	

	public FindIteratorAdapter( FindIterator findIterator ){
		
		this.findIterator = findIterator;
		
	}
	
	
	
	@Override
	public boolean iterate( Document document, boolean useAccessControl ){
		
		return ! findIterator.iterate( new FindRowAdapter( document ) ).stop();
		
	}
	
}
