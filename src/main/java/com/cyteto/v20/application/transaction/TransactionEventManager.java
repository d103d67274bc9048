package com.cyteto.v20.application.transaction;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Transaction;

import org.apache.log4j.Logger;

/**
 * Receives the start and end of the transactions of a session and writes them to the logger
 * "bsm.transaction" (start at debug level, end with its duration at debug level, or at info level
 * when it took longer than a minute).
 */
public class TransactionEventManager {

	private static final Logger logger = Logger.getLogger( "bsm.transaction" );

	private static final long LONG_TRANSACTION_MILLIS = 60 * 1000;


	public static TransactionEventManager getInstance( Application application ) {
		return new TransactionEventManager();
	}


	public void beforeStart( Application application ) {
	}


	public void afterStart( Application application, Transaction transaction ) {
		if ( logger.isDebugEnabled() )
			logger.debug( "start '" + transaction.getName() + "' in " + application );
	}


	public void beforeEnd( Application application, Transaction transaction ) {
		if ( transaction == null )
			return;
		long millis = System.currentTimeMillis() - transaction.getTimestamp();
		if ( millis > LONG_TRANSACTION_MILLIS )
			logger.info( "end '" + transaction.getName() + "' in " + application + " after " + millis + " ms" );
		else if ( logger.isDebugEnabled() )
			logger.debug( "end '" + transaction.getName() + "' in " + application + " after " + millis + " ms" );
	}


	public void afterEnd( Application application ) {
	}

}
