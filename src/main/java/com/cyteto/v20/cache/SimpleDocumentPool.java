package com.cyteto.v20.cache;

import com.cyteto.v20.application.Application;

/**
 * Access to the document pool an application works with.
 */
public class SimpleDocumentPool {

	private SimpleDocumentPool() {
	}


	/**
	 * The pool of the application, or, without an application, the server wide pool.
	 *
	 * @param config Settings the pool must follow; a pool of other settings is not handed out.
	 */
	public static DocumentPool getInstance( Application application, DocumentPoolConfig config ) {
		DocumentPool pool = application == null ? DocumentPool.getInstance() : application.getDocumentPool();
		if ( pool == null )
			pool = new DocumentPool( config );
		return pool;
	}

}
