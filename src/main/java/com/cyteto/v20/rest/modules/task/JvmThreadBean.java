/*
 * Builds and holds a REST snapshot of a single JVM thread. Every getter and setter reads or writes
 * a value keyed by its property name through the inherited get and set, casting on read, so the
 * EntityBean base owns the storage. The static create method merges a Thread with its ThreadInfo
 * record, derives the elapsed time of the running transaction from the clock, and checks the
 * thread against the current deadlock set. The rename and retype maps returned to the base class
 * are shared by all instances and receive no entries in this code.
 */
package com.cyteto.v20.rest.modules.task;

import com.cyteto.v20.bean.TwoWayConverter;
import com.cyteto.v20.rest.entity.EntityBean;
import com.cyteto.v20.util.ThreadUtils;
import com.cyteto.v20.util.thread.ThreadInfo;
import com.cyteto.v20.util.thread.TransactionRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class JvmThreadBean
		extends EntityBean<JvmThread>
		implements JvmThread  {
	
	
	private static final long serialVersionUID = 1L;

	
	
	/**
	 * Shared by every instance and handed to EntityBean through getRenames; nothing here adds
	 * entries, so it stays empty.
	 */
	private static Map<String,String> renames = new HashMap<>();
	/**
	 * Likewise shared across instances, returned by getRetypes, and left empty.
	 */
	private static Map<String,TwoWayConverter> retypes = new HashMap<>();
	
	
	
	public JvmThreadBean() {
		super( JvmThread.class );
	}

	
	
	
	@Override
	protected Map<String, String> getRenames() {
		return renames;
	}



	@Override
	protected Map<String, TwoWayConverter> getRetypes() {
		return retypes;
	}



	@Override
	public String getId() {
		// Each getter casts whatever the base holds under its key, so a value of another type
		// stored under that key throws ClassCastException on read.
		return (String) get( "id" );

	}

	@Override
	public void setId( String value ) {
		set( "id", value );
	}

	@Override
	public String getName() {
		return (String) get( "name" );

	}

	@Override
	public void setName( String value ) {
		set( "name", value );
	}


	@Override
	public String getTransactionRequest() {
		return (String) get( "transactionRequest" );

	}

	@Override
	public void setTransactionRequest( String value ) {
		set( "transactionRequest", value );
	}
	

	

	/**
	 * Combines the live thread with its recorded info at a single moment. info must not be null,
	 * because its methods are called without a check.
	 */
	public static JvmThreadBean create( Thread t, ThreadInfo info ) {

		// Read once up front so the elapsed time and the totals derived from it share the same
		// instant.
		long now = System.currentTimeMillis();
		
		JvmThreadBean bean = new JvmThreadBean();

		// Thread id as a decimal string; thread 42 becomes "42".
		bean.setId( "" + t.getId() );
		bean.setName( t.getName() );
		
		TransactionRequest request = info.getTransactionRequest();
		// Stores the request's name, or null when info holds no request.
		bean.setTransactionRequest( request == null ? null : request.name() );
		bean.setPreventStopRequests( info.getPreventStopRequests() );
		
		bean.setApplicationId( info.getApplicationId() );
		bean.setClientId( info.getClientId() );
		bean.setUserId( info.getUserId() );
		bean.setUserName( info.getUserName() );
		
		// Stays 0 when the info's transaction timestamp is -1.
		long transactionTime = 0;
		
		if ( info.getTransactionTimestamp() != -1L ) {
			// A timestamp 1500 ms before now gives 1500.
			transactionTime = now - info.getTransactionTimestamp();
		}
		
		bean.setCurrentTransactionTime( transactionTime );
		
		// The running transaction is added to the finished total: 8000 ms recorded plus 1500 ms
		// running reports 9500.
		bean.setTotalTransactionTime( info.getTotalTransactionTime() + transactionTime );

		// The running transaction counts once only when its elapsed time is positive. For example,
		// 4 recorded plus 1 running gives 5. An elapsed time of 0 adds nothing, whether no
		// transaction runs or one started in the same millisecond.
		bean.setTotalTransactionCount( info.getTotalTransactionCount() + ( transactionTime > 0 ? 1 : 0 ) );
		
		// Looked up again on every call, so building beans for many threads repeats this lookup
		// once per thread.
		Set<Long> deadlockedThreads = ThreadUtils.getDeadlocks();

		// The long id is autoboxed to Long, matching the set's element type.
		bean.setDeadlock( deadlockedThreads.contains( t.getId() ) );

		// String form of the Thread.State constant, such as RUNNABLE.
		bean.setState( "" + t.getState() );

		bean.setReportName( info.getReportName() );
		bean.setReportDocumentType( info.getReportDocumentType() );
		bean.setReportSize( info.getReportSize() );
		bean.setTotal( info.getTotal() );
		bean.setCount( info.getCount() );
		bean.setReportFormat( info.getReportFormat() );
		bean.setQuery( info.getQuery() );
		bean.setScript( info.getScript() );
		bean.setFigureId( info.getFigureId() );
		bean.setFigureParam( info.getFigureParam() );

		// Taken last; the thread keeps running, so the stack may not match the state read earlier.
		bean.setStackTrace( ThreadUtils.getStackTrace( t ) );
		

		return bean;

	}




	@Override
	public String getState() {
		return (String) get( "state" );
	}




	@Override
	public void setState( String value ) {
		set( "state", value );
	}




	@Override
	public Boolean getDeadlock() {
		return (Boolean) get( "deadlock" );
	}




	@Override
	public void setDeadlock( Boolean value ) {
		set( "deadlock", value );
	}




	@Override
	public Long getCurrentTransactionTime() {
		return (Long) get( "currentTransactionTime" );
	}




	@Override
	public void setCurrentTransactionTime( Long value ) {
		set( "currentTransactionTime", value );
	}




	@Override
	public Long getApplicationId() {
		return (Long) get( "applicationId" );
	}




	@Override
	public void setApplicationId( Long value ) {
		set( "applicationId", value );
	}




	@Override
	public String getClientId() {
		return (String) get( "clientId" );
	}




	@Override
	public void setClientId( String value ) {
		set( "clientId", value );
	}




	@Override
	public Integer getUserId() {
		return (Integer) get( "userId" );
	}




	@Override
	public void setUserId( Integer value ) {
		set( "userId", value );
	}




	@Override
	public String getUserName() {
		return (String) get( "userName" );
	}




	@Override
	public void setUserName( String value ) {
		set( "userName", value );
	}




	@Override
	public Long getTotalTransactionCount() {
		return (Long) get( "totalTransactionCount" );
	}




	@Override
	public void setTotalTransactionCount( Long value ) {
		set( "totalTransactionCount", value );
	}




	@Override
	public Long getTotalTransactionTime() {
		return (Long) get( "totalTransactionTime" );
	}




	@Override
	public void setTotalTransactionTime( Long value ) {
		set( "totalTransactionTime", value );
	}




	@Override
	public String getReportName() {
		return (String) get( "reportName" );
	}




	@Override
	public void setReportName( String value ) {
		set( "reportName", value );
	}




	@Override
	public String getReportDocumentType() {
		return (String) get( "reportDocumentType" );
	}




	@Override
	public void setReportDocumentType( String value ) {
		set( "reportDocumentType", value );
	}




	@Override
	public String getReportFormat() {
		return (String) get( "reportFormat" );
	}




	@Override
	public void setReportFormat( String value ) {
		set( "reportFormat", value );
	}




	@Override
	public Integer getReportSize() {
		return (Integer) get( "reportSize" );
	}




	@Override
	public void setReportSize( Integer value ) {
		set( "reportSize", value );
	}




	@Override
	public Integer getTotal() {
		return (Integer) get( "total" );
	}




	@Override
	public void setTotal( Integer value ) {
		set( "total", value );
	}




	@Override
	public Integer getCount() {
		return (Integer) get( "count" );
	}




	@Override
	public void setCount( Integer value ) {
		set( "count", value );
	}




	@Override
	public String getQuery() {
		return (String) get( "query" );
	}




	@Override
	public void setQuery( String value ) {
		set( "query", value );
	}




	@Override
	public String getScript() {
		return (String) get( "script" );
	}




	@Override
	public void setScript( String value ) {
		set( "script", value );
	}




	@Override
	public String getFigureId() {
		return (String) get( "figureId" );
	}




	@Override
	public void setFigureId( String value ) {
		set( "figureId", value );
	}




	@Override
	public String getFigureParam() {
		return (String) get( "figureParam" );
	}




	@Override
	public void setFigureParam( String value ) {
		set( "figureParam", value );
	}




	@Override
	public String getStackTrace() {
		return (String) get( "stackTrace" );
	}




	@Override
	public void setStackTrace( String value ) {
		set( "stackTrace", value );
	}




	@Override
	public Boolean getPreventStopRequests() {
		return (Boolean) get( "preventStopRequests" );
	}




	@Override
	public void setPreventStopRequests( Boolean value ) {
		set( "preventStopRequests", value );
	}




}
