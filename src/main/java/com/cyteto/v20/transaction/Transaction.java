package com.cyteto.v20.transaction;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.xa.XAResource;

/**
 * A database transaction of one thread. The first recordset that needs a connection in the
 * transaction opens it (without auto commit) and hands it in with {@link #setConnection}; all
 * later statements of the thread use it. Commit or rollback ends the work on that connection and
 * then tells the registered synchronizations, which return the connection.
 */
public class Transaction implements javax.transaction.Transaction {

	private Connection connection;

	private int status = Status.STATUS_ACTIVE;

	private final List<Synchronization> synchronizations = new ArrayList<Synchronization>();


	public Connection getConnection() {
		return connection;
	}


	public void setConnection( Connection connection ) {
		this.connection = connection;
	}


	@Override
	public void commit() throws RollbackException, HeuristicMixedException, HeuristicRollbackException,
			SecurityException, IllegalStateException, SystemException {
		checkActive();
		if ( status == Status.STATUS_MARKED_ROLLBACK ) {
			rollback();
			throw new RollbackException( "Transaction was marked for rollback" );
		}
		for ( Synchronization synchronization : synchronizations )
			synchronization.beforeCompletion();
		status = Status.STATUS_COMMITTING;
		try {
			if ( connection != null )
				connection.commit();
			status = Status.STATUS_COMMITTED;
		}
		catch ( SQLException ex ) {
			rollbackConnection();
			status = Status.STATUS_ROLLEDBACK;
			complete();
			throw (RollbackException) new RollbackException( ex.getMessage() ).initCause( ex );
		}
		complete();
	}


	@Override
	public void rollback() throws IllegalStateException, SystemException {
		checkActive();
		status = Status.STATUS_ROLLING_BACK;
		rollbackConnection();
		status = Status.STATUS_ROLLEDBACK;
		complete();
	}


	@Override
	public void setRollbackOnly() throws IllegalStateException, SystemException {
		checkActive();
		status = Status.STATUS_MARKED_ROLLBACK;
	}


	@Override
	public int getStatus() {
		return status;
	}


	@Override
	public void registerSynchronization( Synchronization synchronization )
			throws RollbackException, IllegalStateException, SystemException {
		if ( status == Status.STATUS_MARKED_ROLLBACK )
			throw new RollbackException( "Transaction is marked for rollback" );
		checkActive();
		synchronizations.add( synchronization );
	}


	/**
	 * Only the JDBC connection takes part; XA resources are not supported.
	 */
	@Override
	public boolean enlistResource( XAResource resource ) throws SystemException {
		throw new SystemException( "XA resources are not supported" );
	}


	@Override
	public boolean delistResource( XAResource resource, int flag ) throws SystemException {
		throw new SystemException( "XA resources are not supported" );
	}


	private void checkActive() {
		if ( status != Status.STATUS_ACTIVE && status != Status.STATUS_MARKED_ROLLBACK )
			throw new IllegalStateException( "Transaction is not active" );
	}


	private void rollbackConnection() {
		if ( connection != null ) {
			try {
				connection.rollback();
			}
			catch ( SQLException ex ) {
				// the connection is returned anyway
			}
		}
	}


	private void complete() {
		for ( Synchronization synchronization : synchronizations )
			synchronization.afterCompletion( status );
		synchronizations.clear();
		connection = null;
	}

}
