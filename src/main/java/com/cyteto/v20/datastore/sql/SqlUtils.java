package com.cyteto.v20.datastore.sql;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.crypt.EncryptionException;
import com.cyteto.v20.crypt.EncryptionManager;
import com.cyteto.v20.datastore.ConstraintViolationException;
import com.cyteto.v20.datastore.JDBC;
import com.cyteto.v20.datastore.JdbcConfigurationContainer;
import com.cyteto.v20.datastore.SqlDialect;
import com.cyteto.v20.datastore.connections.ConnectionLog;
import com.cyteto.v20.datastore.connections.HikariUtils;
import com.cyteto.v20.datastore.sql.dialects.Dialect;
import com.cyteto.v20.datastore.sql.dialects.DialectContainer;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.log.Logger;
import com.cyteto.v20.util.exception.ExceptionUtils;
import com.zaxxer.hikari.HikariDataSource;
import com.zaxxer.hikari.pool.HikariPool;

import java.io.IOException;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLTimeoutException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

public class SqlUtils {

	/**
	 * A null SQLState yields false.
	 */
	public static boolean isConstraintViolation( SQLException ex ) {
		// SQL state class 23 means integrity constraint violation
		if( ex.getSQLState() != null ) {
			return ex.getSQLState().startsWith( "23" );
		}
		else {
			return false;
		}
	}

	/**
	 * Find out which properties correspond to the given constraint violation exception. Returned is a list of
	 * field names, empty if no unique constraint property matches the exception message.
	 * 
	 * @param ex
	 * @param document
	 * @return
	 */
	public static List<String> findConcernedFields( ConstraintViolationException ex, Document document ) {
		// Document properties named CreateUniqueConstraint_<name> hold a comma-separated field
		// list. When <name> occurs anywhere in the message or root cause message, ignoring case,
		// those fields are added trimmed: "A, B" gives A and B. Several matching constraints can
		// add the same field twice.
		List<String> fields = new ArrayList<String>();
		String message = ex.getMessage();
		if( ex.getRootCause() != null ) {
			message += " " + ex.getRootCause().getMessage();
		}
		if( message != null ) {
			message = message.toLowerCase();
			for( String propertyName : document.getProperties().keySet() ) {
				if( propertyName.startsWith( "CreateUniqueConstraint_" ) ) {
					String constraintName = J.after( propertyName, "CreateUniqueConstraint_" );
					if( message.indexOf( constraintName.toLowerCase() ) != -1 ) {
						Value propertyValue = document.getProperty( propertyName );
						for( String fieldName : (propertyValue.stringValue() ).split( "," ) ) {
							fieldName = fieldName.trim();
							fields.add( fieldName );
						}
					}
				}
			}
		}
		return fields;
	}

	/**
	 * Rows are numbered from 0 for the iterator; the result set is closed even when the iterator
	 * throws.
	 */
	public static void loadData( Connection connection, String selectStatement, RowIterator rowIterator ) throws SQLException {
		ResultSet resultSet = connection.createStatement().executeQuery( selectStatement );
		try {
			int i = 0;
			while( resultSet.next() ) {
				rowIterator.iterate( i, resultSet );
				i++;
			}
		}
		finally {
			resultSet.close();
		}
	}

	public static Dialect getDialect( Application application, String jdbcName ) throws ClassNotFoundException {
		JdbcConfigurationContainer jdbcContainer = application.getComponentOfType( JdbcConfigurationContainer.class );
		JDBC jdbc = jdbcContainer.get( jdbcName );
		SqlDialect sqlDialect = SqlDialect.forName( jdbc.getDBMS() );
		return DialectContainer.get( sqlDialect );
	}

	public static void registerDriverClass( String driverClassName ) throws ClassNotFoundException {
		@SuppressWarnings ("unchecked")
		Class<? extends Driver> c = (Class<? extends Driver>) Class.forName( driverClassName );
		registerDriverClass( c );
	}

	/**
	 * Driver registration and instantiation failures are all reported as ClassNotFoundException,
	 * so callers handle one type.
	 */
	public static void registerDriverClass( Class<? extends Driver> driverClass ) throws ClassNotFoundException {
		try {
			DriverManager.registerDriver( driverClass.newInstance() );
		}
		catch( SQLException ex ) {
			throw new ClassNotFoundException( driverClass + ": " + ex.toString() );
		}
		catch( IllegalAccessException ex ) {
			throw new ClassNotFoundException( driverClass + ": " + ex.toString() );
		}
		catch( InstantiationException ex ) {
			throw new ClassNotFoundException( driverClass + ": " + ex.toString() );
		}
	}

	/**
	 * Logs the listed failures as fatal and returns false; other runtime exceptions propagate.
	 */
	public static boolean testConnection( Document jdbcConfig, EncryptionManager encryptionManager, Logger logger ) {
		JDBC jdbc = new JDBC( jdbcConfig );
		try {
			return testConnection( jdbc, encryptionManager );
		}
		catch( EncryptionException ex ) {
			logger.fatal( ex );
		}
		catch( ClassNotFoundException ex ) {
			logger.fatal( ex );
		}
		catch( SQLException ex ) {
			logger.fatal( ex );
		}
		catch( HikariPool.PoolInitializationException ex ) {
			logger.fatal( ex );
		}
		return false;
	}

	/**
	 * Test a connection definition. All resources are closed, even if an exception is thrown.
	 * 
	 * @return true if the connection can be established; otherwise an exception is thrown
	 */
	public static boolean testConnection( JDBC jdbc, final EncryptionManager encryptionManager ) throws EncryptionException, ClassNotFoundException, SQLException
	{
		// The pool exists only for this test and is closed in the finally block whether or not a
		// connection was obtained.
		DataSource dataSource = createDataSource( jdbc, encryptionManager );

		Connection connection = null;
		try {
			connection = dataSource.getConnection();
			ConnectionLog.getInstance().logGet( connection, "Testing connection" );
		}
		finally {
			if( connection != null ) {
				// Logged as returned before closing, matching the logGet above.
				ConnectionLog.getInstance().logReturn( connection );
				connection.close();
			}
			((HikariDataSource) dataSource).close();
		}

		return true;
	}

	public static DataSource createDataSource( JDBC jdbc, final EncryptionManager encryptionManager ) throws EncryptionException, ClassNotFoundException {
		String password = jdbc.getPassword();
		// Without an encryption manager the stored password is used as it is.
		if( encryptionManager != null ) {
			password = encryptionManager.decrypt( password );
		}
		String poolName = jdbc.getName();
		String driverClass = jdbc.getDriver();
		String url = jdbc.getURL();
		String login = jdbc.getUser();
		return createDataSource( poolName, driverClass, url, login, password );
	}

	/**
	 * Create a DataSource, based on data from a SQL database connection JDBC definition.
	 * 
	 * @param poolName the name of the new pool
	 * @param driverClass the driver class to be used to connect to the database
	 * @param url the database url
	 * @param login the login for the database
	 * @param password the password for the database
	 * @return the created DataSource
	 */
	public static DataSource createDataSource( String poolName, String driverClass, String url, String login, String password )
			throws ClassNotFoundException
	{
		// The driver is registered with DriverManager before the pool is built.
		registerDriverClass( driverClass );
		return HikariUtils.createDatasource( poolName, driverClass, url, login, password );
	}

	/**
	 * Shut down the pool behind the given DataSource.
	 * 
	 * @param dataSource
	 */
	public static void unregisterPool( DataSource dataSource ) {
		((HikariDataSource) dataSource).shutdown();
	}

	/**
	 * @param ex an arbitrary exception
	 * @return true in case the exception signifies a loss of connection to the DB or other problems with it,
	 *         but on a lower (connection) level
	 */
	public static boolean isConnectionProblem( Throwable ex ) {
		// Timeouts, I/O errors and SQLState class 08 count as connection problems. Otherwise the
		// check is repeated on the root cause; the recursion ends when the root cause is the
		// exception itself.
		if( ex instanceof SQLTimeoutException ) {
			return true;
		}
		if( ex instanceof IOException ) {
			return true;
		}
		if( ex instanceof SQLException ) {
			SQLException sqlex = (SQLException) ex;
			String sqlState = sqlex.getSQLState();
			if( sqlState != null && sqlState.startsWith( "08" ) ) {
				// SQL state class 08 means connection exception
				return true;
			}
		}
		Throwable rootCause = ExceptionUtils.getRootCause( ex );
		if( rootCause != ex ) {
			return isConnectionProblem( rootCause );
		}
		return false;
	}

}
