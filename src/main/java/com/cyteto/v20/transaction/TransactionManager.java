/*
 * Keeps at most one Transaction per thread in a ThreadLocal. Begin stores it; commit and rollback
 * end it and then clear the thread's slot; suspend and resume take it off the thread and put it
 * back. When transactions are switched off, begin stores nothing, and commit or rollback without a
 * transaction return quietly instead of throwing. One instance serves both the manager and the
 * user-transaction interface.
 */
package com.cyteto.v20.transaction;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.InvalidTransactionException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

/**
 * Binds database transactions to threads. While a thread has begun a transaction, the recordsets
 * of that thread share one connection; otherwise each statement runs with auto commit. When
 * transactions are not supported (system property TransactionsSupported = false), begin does
 * nothing and every statement runs with auto commit.
 */
public class TransactionManager implements javax.transaction.TransactionManager, UserTransaction {

	/**
	 * Each thread sees only its own entry; null means the thread has no transaction and its
	 * statements are not grouped.
	 */
	private final ThreadLocal<Transaction> current = new ThreadLocal<Transaction>();

	/**
	 * Only decides what happens when the thread has no transaction: begin then stores none, and
	 * commit or rollback return instead of throwing.
	 */
	private boolean transactionsSupported = true;


	public void setTransactionsSupported( boolean transactionsSupported ) {
		this.transactionsSupported = transactionsSupported;
	}


	@Override
	public void begin() throws NotSupportedException, SystemException {
		if ( !transactionsSupported )
			return;
		// A second begin on the same thread is rejected rather than replacing the stored
		// transaction, which would leave the first one unreachable from this thread.
		if ( current.get() != null )
			throw new NotSupportedException( "Nested transactions are not supported" );
		current.set( new Transaction() );
	}


	@Override
	public void commit() throws RollbackException, HeuristicMixedException, HeuristicRollbackException,
			SecurityException, IllegalStateException, SystemException {
		Transaction transaction = current.get();
		if ( transaction == null ) {
			if ( transactionsSupported )
				throw new IllegalStateException( "No transaction" );
			return;
		}
		// The slot is cleared in finally, so even when commit throws (after rolling the connection
		// back) the thread is free to begin a new transaction.
		try {
			transaction.commit();
		}
		finally {
			current.remove();
		}
	}


	@Override
	public void rollback() throws IllegalStateException, SecurityException, SystemException {
		Transaction transaction = current.get();
		if ( transaction == null ) {
			if ( transactionsSupported )
				throw new IllegalStateException( "No transaction" );
			return;
		}
		// As with commit, the thread loses its transaction whether or not the rollback throws.
		try {
			transaction.rollback();
		}
		finally {
			current.remove();
		}
	}


	@Override
	public void setRollbackOnly() throws IllegalStateException, SystemException {
		Transaction transaction = current.get();
		// Unlike commit and rollback, this throws even when transactions are switched off, since
		// the thread then never has one to mark.
		if ( transaction == null )
			throw new IllegalStateException( "No transaction" );
		transaction.setRollbackOnly();
	}


	@Override
	public int getStatus() throws SystemException {
		Transaction transaction = current.get();
		return transaction == null ? Status.STATUS_NO_TRANSACTION : transaction.getStatus();
	}


	@Override
	public javax.transaction.Transaction getTransaction() throws SystemException {
		return current.get();
	}


	@Override
	public void setTransactionTimeout( int seconds ) throws SystemException {
		// transactions end with their thread's work; no timeout is applied
	}


	@Override
	public javax.transaction.Transaction suspend() throws SystemException {
		// Detaches without ending: the returned transaction keeps its connection and
		// synchronizations until it is resumed and ended; null if the thread had none.
		Transaction transaction = current.get();
		current.remove();
		return transaction;
	}


	@Override
	public void resume( javax.transaction.Transaction transaction )
			throws InvalidTransactionException, IllegalStateException, SystemException {
		if ( current.get() != null )
			throw new IllegalStateException( "Thread has a transaction" );
		// Only this package's Transaction can be bound; null passes the check and leaves the
		// thread without a transaction.
		if ( transaction != null && !( transaction instanceof Transaction ) )
			throw new InvalidTransactionException( "Unknown transaction" );
		current.set( (Transaction) transaction );
	}

}
