package com.cyteto.v20.application;

import com.cyteto.v20.datastore.Transaction;

/**
 * Provides the current Datastore transaction and access information.
 */
public interface TransactionProvider {


	/**
	 * If there is a transaction currently, it is returned here.
	 */	
	public Transaction currentTransaction();
	
	
	/**
	 * Identify the client, user and session on whose behalf the current transaction runs.
	 */
	public String getClientId();
	public int getUserId();
	public String getSessionName();

	

	
}
