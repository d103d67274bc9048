/*
 * Declares the properties of one JVM thread snapshot exposed over REST. They cover its id, name
 * and state, a deadlock flag, transaction timing and counts, the application, client and user it
 * serves, report, query and script details, its stack trace and a stop-request flag. JvmThreadBean
 * implements every accessor by storing the value in its base map under the matching camel-case
 * property name.
 */
package com.cyteto.v20.rest.modules.task;

public interface JvmThread  {

	String getId();
	void setId( String value );
	String getName();
	void setName( String value );
	String getState();
	void setState( String value );
	Boolean getDeadlock();
	void setDeadlock( Boolean value );
	/**
	 * JvmThreadBean.create sets this to the milliseconds elapsed since the transaction timestamp,
	 * or 0 when the timestamp is -1.
	 */
	Long getCurrentTransactionTime();
	void setCurrentTransactionTime( Long value );
	Long getApplicationId();
	void setApplicationId( Long value );
	String getClientId();
	void setClientId( String value );
	Integer getUserId();
	void setUserId( Integer value );
	String getUserName();
	void setUserName( String value );
	/**
	 * Includes the running transaction, counted once when its current time is above zero.
	 */
	Long getTotalTransactionCount();
	void setTotalTransactionCount( Long value );
	Long getTotalTransactionTime();
	void setTotalTransactionTime( Long value );
	String getReportName();
	void setReportName( String value );
	String getReportDocumentType();
	void setReportDocumentType( String value );
	String getReportFormat();
	void setReportFormat( String value );
	Integer getReportSize();
	void setReportSize( Integer value );
	Integer getTotal();
	void setTotal( Integer value );
	Integer getCount();
	void setCount( Integer value );
	String getQuery();
	void setQuery( String value );
	String getScript();
	void setScript( String value );
	String getFigureId();
	void setFigureId( String value );
	String getFigureParam();
	void setFigureParam( String value );
	String getStackTrace();
	void setStackTrace( String value );
	String getTransactionRequest();
	void setTransactionRequest( String value );
	Boolean getPreventStopRequests();
	void setPreventStopRequests( Boolean value );
	
}
