/*
 * Builds the task module's view of one user's transactions: create combines the totals stored in a
 * thread-level UserTransactionInfo with those threads of the given list that belong to the same
 * client and user, and fills a new bean whose accessors read and write the EntityBean property
 * map. No renames or retypes are registered, so every property is kept under its own name.
 */
package com.cyteto.v20.rest.modules.task;

import com.cyteto.bsmcommons.StringList;
import com.cyteto.v20.J;
import com.cyteto.v20.bean.TwoWayConverter;
import com.cyteto.v20.rest.entity.EntityBean;
import com.cyteto.v20.util.thread.ThreadInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Values live in the EntityBean property map under the names given to get and set.
 */
public class UserTransactionInfoBean
		extends EntityBean<UserTransactionInfo>
		implements UserTransactionInfo  {


	private static final long serialVersionUID = 1L;


	/**
	 * Empty and shared by every instance, so storedName leaves each name as given.
	 */
	private static Map<String,String> renames = new HashMap<>();
	private static Map<String,TwoWayConverter> retypes = new HashMap<>();



	public UserTransactionInfoBean() {
		super( UserTransactionInfo.class );
	}



	@Override
	protected Map<String, String> getRenames() {
		return renames;
	}



	@Override
	protected Map<String, TwoWayConverter> getRetypes() {
		return retypes;
	}



	/**
	 * The stored totals of the user plus the transactions its threads run at the time now
	 * (milliseconds). A thread runs a transaction when its transaction timestamp is not -1.
	 */
	public static UserTransactionInfoBean create( com.cyteto.v20.util.thread.UserTransactionInfo info,
	                                              List<Thread> allThreads, long now ) {

		String clientId = info.getUserId().getClientId();
		int userId = info.getUserId().getId().intValue();

		long transactionCount = 0;
		long transactionTime = 0;
		StringList runningThreads = new StringList( ", " );
		for ( Thread t : allThreads ) {
			ThreadInfo threadInfo = ThreadInfo.getThreadInfo( t.getId() );
			if ( !J.equal( threadInfo.getClientId(), clientId ) || threadInfo.getUserId() != userId ) {
				continue;
			}
			// Every matching thread is listed, whether or not it runs a transaction now.
			runningThreads.add( "" + t.getId() );
			// Example: stored totals 5 and 1200, now 10000, matching threads 17 and 23 with
			// timestamps 9700 and -1: the count becomes 6, the time 1500 and the running threads
			// "17, 23".
			if ( threadInfo.getTransactionTimestamp() != -1L ) {
				transactionCount++;
				// now and the thread timestamps must come from the same millisecond clock, or the
				// elapsed time added here is meaningless.
				transactionTime += now - threadInfo.getTransactionTimestamp();
			}
		}

		UserTransactionInfoBean bean = new UserTransactionInfoBean();
		// Same form as the interface's id: client A and user 42 give "A:42".
		bean.setId( clientId + ":" + userId );
		bean.setClientId( clientId );
		bean.setUserId( userId );
		bean.setUserName( info.getUserName() );
		bean.setTotalTransactionCount( info.getTotalTransactionCount() + transactionCount );
		bean.setTotalTransactionTime( info.getTotalTransactionTime() + transactionTime );
		bean.setRunningThreads( runningThreads.toString() );
		return bean;
	}


	@Override
	public String getId() {
		// Casts the raw map value; null when the property was never set.
		return (String) get( "id" );
	}

	@Override
	public void setId( String value ) {
		set( "id", value );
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
	public String getRunningThreads() {
		return (String) get( "runningThreads" );
	}

	@Override
	public void setRunningThreads( String value ) {
		set( "runningThreads", value );
	}


}
