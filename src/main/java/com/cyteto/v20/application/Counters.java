package com.cyteto.v20.application;

import com.cyteto.v20.common.Constants.SessionContext;

/**
 * Named counters that count up from 0, kept for the server, for one session or for one
 * transaction.
 */
public interface Counters
{
	/**
	 * Increments and returns the server wide counter of that name.
	 */
	int nextServerCounter ( String counterName );

	/**
	 * Increments and returns the counter of that name of this session.
	 */
	int nextApplicationCounter ( String counterName );

	/**
	 * Increments and returns the counter of that name of the current transaction.
	 */
	int nextTransactionCounter ( String counterName );

	/**
	 * Increments and returns the counter of that name in the given context.
	 */
	int nextCounter ( SessionContext context, String counterName );

	/**
	 * @return the current value, -1 if the counter was never set
	 */
	int getCounter ( SessionContext context, String counterName );

	void setCounter ( SessionContext context, String counterName, int value );
}
