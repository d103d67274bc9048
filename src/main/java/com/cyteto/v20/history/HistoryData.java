package com.cyteto.v20.history;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.TransactionProvider;
import com.cyteto.v20.datastore.Transaction;

/** Provide all information needed for history tracking. */
public class HistoryData {
	
	
	/** Process ID + current transaction ID. */
	private String applicationId;
	
	
	/** Client ID. */
	private final String clientId;
	
	
	/** User ID. */
	private final int userId;
	
	
	/** Transaction timestamp. */
	private long timestamp;
	
	
	/** Transaction document counter when history data was created. */
	private int count;
	
	
	
	
	
	/**
	 * Without a current transaction, timestamp and count stay 0 and applicationId is only the
	 * session name. With one, session "S1" and transaction 7 give "S1-7".
	 */
	public HistoryData( TransactionProvider transactionProvider ) {
		
		this.applicationId = transactionProvider.getSessionName();
		this.clientId = transactionProvider.getClientId();
		this.userId = transactionProvider.getUserId();
		
		Transaction currentTransaction = transactionProvider.currentTransaction();
		if( currentTransaction != null ) {

			this.timestamp = currentTransaction.getTimestamp();
			this.count = currentTransaction.count();	
			this.applicationId += "-" + currentTransaction.getTransactionId(); 
		}
	}
	
	
	
	
	
	public String getApplicationId() {
		return applicationId;
	}
	
	
	public String getClientId() {
		return clientId;
	}
	
	
	public int getUserId() {
		return userId;
	}
	
	
	public long getTimestamp() {
		return timestamp;
	}


	
	
	
	/** Return the counter while storing, or store history field by field. */
	public int getCount() {
		return count;
	}


	
	
	
	/** Advance counter for client storing history field by field. */
	public void next() {
		// This lets a caller that stores fields one by one give each entry its own Order.
		++count;
	}
	

	/**
	 * Make sure that the current transaction counter is the one stored in this history data.
	 */
	public void sync( Application application ) {
		
		// The loop only ends if each count() call raises getCounter(). A counter that is already
		// at or past this.count is left as it is.
		if( application.currentTransaction() != null ) {

			while( application.currentTransaction().getCounter() < this.count ) {
				application.currentTransaction().count();
			}
		}
	}
	
	
}
