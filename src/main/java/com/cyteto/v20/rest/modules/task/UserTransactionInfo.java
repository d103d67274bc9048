package com.cyteto.v20.rest.modules.task;

/**
 * Transactions of one user for the task module; UserTransactionInfoBean.create fills every field.
 */
public interface UserTransactionInfo {

	/**
	 * clientId:userId
	 */
	String getId();
	void setId( String value );
	String getClientId();
	void setClientId( String value );
	Integer getUserId();
	void setUserId( Integer value );
	String getUserName();
	void setUserName( String value );
	/**
	 * Includes the transactions running now.
	 */
	Long getTotalTransactionCount();
	void setTotalTransactionCount( Long value );
	/**
	 * Milliseconds, including the elapsed time of the transactions running now.
	 */
	Long getTotalTransactionTime();
	void setTotalTransactionTime( Long value );
	/**
	 * Ids of the threads working for the user, separated by ", ".
	 */
	String getRunningThreads();
	void setRunningThreads( String value );

}
