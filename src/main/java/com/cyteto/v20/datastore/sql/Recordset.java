/*
 * Runs SQL text against a DataSource, turns columns of the current result row into Value objects,
 * and turns Value objects into SQL literals that are placed into a PreparedString. A caller either
 * passes finished text to executeSQL(String, ...), or builds it with prepareSQL plus setSQLValue
 * or setValues and then calls executeSQL(boolean, ...). Rows are then walked with nextResultRow
 * and read with get, and closeSQL releases the statement, the result set and any connection taken
 * outside a transaction. The statement, resultSet and pooledConnection fields hold the state of
 * the latest call, so one instance serves one statement at a time. Inside an active Transaction
 * the connection is shared with that transaction and is closed from afterCompletion rather than
 * from closeSQL.
 */
package com.cyteto.v20.datastore.sql;

import com.cyteto.v20.Debug;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.ReloadHook;
import com.cyteto.v20.application.ReloadManager;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.health.SystemHealthCheck;
import com.cyteto.v20.application.load.LoadManager;
import com.cyteto.v20.application.management.UsageLog;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.datastore.SqlDialect;
import com.cyteto.v20.datastore.connections.ConnectionLog;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.MalformedDocumentLinkException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.link.DocumentLinkFormat;
import com.cyteto.v20.locale.encoding.EncodingManager;
import com.cyteto.v20.trace.DatastoreTrace;
import com.cyteto.v20.trace.SqlTrace;
import com.cyteto.v20.trace.Tracing;
import com.cyteto.v20.transaction.Transaction;
import com.cyteto.v20.transaction.TransactionManager;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.ThreadUtils;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;
import java.util.List;

import javax.sql.DataSource;
import javax.transaction.RollbackException;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;

import org.apache.commons.lang3.StringUtils;

/**
 * Acts as a javax.transaction Synchronization only after getConnection has opened a connection for
 * a transaction that had none, so the transaction can signal when that connection may be closed.
 */
public class Recordset implements Synchronization {

	private Application application;
	
	/**
	 * Set only when this instance takes a connection from the DataSource itself; a connection that
	 * already belongs to the active transaction is never stored here.
	 */
	private Connection pooledConnection;
	/**
	 * Replaced by every execute call and by getMetaData; closeSQL closes it and sets it to null.
	 */
	private Statement statement;
	/**
	 * Built by prepareSQL, filled by setSQLValue or setValues, consumed by executeSQL(boolean,
	 * ...) and cleared by closeSQL.
	 */
	protected PreparedString preparedString;
	/**
	 * Null after a statement that produced only an update count, which makes nextResultRow return
	 * false.
	 */
	private ResultSet resultSet;
	/**
	 * Must be set before either executeSQL is called, because censor is invoked on it without a
	 * null check.
	 */
	private StatementCensor statementCensor;
	private DataSource dataSource;
	private SQL sql;
	private EncodingManager encodingManager;
	private ConnectionLog connectionLog = ConnectionLog.getInstance();
	/**
	 * Zero leaves the driver's fetch size alone; any other value is applied only by
	 * executeSQL(boolean, ...).
	 */
	private int fetchSize = 0;
	/**
	 * Only read and written through the getter and setter; the get methods take their decoding
	 * choice from their own decodeStrings parameter.
	 */
	private boolean decodeStrings = true;
	
	/**
	 * Controlled by system property bsm.sql.logIfSqlRunsLongerThan
	 */
	public static long logIfSqlRunsLongerThan = 3000;

	/**
	 * Controlled by system property bsm.sql.logIfSqlLoadsMoreDocumentsThan
	 */
	public static long logIfSqlLoadsMoreDocumentsThan = 1000;
	
	/**
	 * Reads both thresholds once when the class loads, then registers a hook so that a reload
	 * reads them again from the system properties.
	 */
	static
	{
		
		reloadBsmProperties();
		
		ReloadManager.register( new ReloadHook() {

			// Compares as greater than every other hook, so any ascending ordering of hooks places
			// this one last.
			public int compareTo( ReloadHook o ) {
				return Integer.MAX_VALUE;
			}

			public String getUniqueId() {
				return Recordset.class.getSimpleName()+"Static";
			}

			public void reload() {
				reloadBsmProperties();
			}
		});
		
	}

	/**
	 * A missing property falls back to the default string; for example, setting
	 * bsm.sql.logIfSqlRunsLongerThan to 5000 means only statements that take more than 5000 ms are
	 * logged.
	 */
	private static void reloadBsmProperties() {

		logIfSqlRunsLongerThan = Value.toLong( System.getProperty( "bsm.sql.logIfSqlRunsLongerThan", "3000") );
		logIfSqlLoadsMoreDocumentsThan = Value.toLong( System.getProperty( "bsm.sql.logIfSqlLoadsMoreDocumentsThan", "1000") );

	}

	public Recordset() {
	}
	
	/**
	 * The dataSource supplies connections, sql supplies the dialect and the literal formatting
	 * through f, and encodingManager performs the Unicode/HTML conversions.
	 */
	public Recordset( Application application, DataSource dataSource, SQL sql, EncodingManager encodingManager ) {
		this.application = application;
		this.dataSource = dataSource;
		this.sql = sql;
		this.encodingManager = encodingManager;
	}

	public void setStatementCensor( StatementCensor statementCensor ) {
		this.statementCensor = statementCensor;
	}

	public SQL getSQL() {
		return sql;
	}

	/**
	 * Execute an SQL statement.
	 * @return The update count for INSERT, UPDATE or DELETE statements, otherwise zero.
	 */
	public int executeSQL( String statementString, DatastoreTrace datastoreActionTrace ) throws SQLException {

		// Runs the text as given: fetchSize is not applied, and driver exceptions pass through
		// without the wrapping and logging that executeSQL(boolean, ...) adds.
		return executeSQLRaw( statementString, datastoreActionTrace );
		
	}
	
	private int executeSQLRaw( String statementString, DatastoreTrace datastoreActionTrace ) throws SQLException {

		SqlTrace sqlTrace = null;
		
		try {
			
			int count = 0;
			
			if( application instanceof Server && !Server.hasStarted() == false ) {
				BsmLogger.logger.fatal( "DBG Server instance in use", new RuntimeException() );
			}
			
			// The connection log receives the statement text before it goes through the censor.
			Connection connection = getConnection( statementString );
			statement = connection.createStatement();
			statementString = statementCensor.censor( statementString );
			
			logIfInfo(statementString);				

			// When a log point is set, any statement that contains it as a substring is logged
			// together with a stack trace.
			if( Debug.logPointStatement != null ) {
				if( statementString.indexOf( Debug.logPointStatement ) != -1 ) {
					application.log(statementString);				
					ThreadUtils.niceTrace();
				}
			}
			
			// Counted once per execution; nextResultRow and each get call count again.
			LoadManager.instance.trackSQL();
			long executionDelay;
			{
				long t0 = System.currentTimeMillis();
				if( datastoreActionTrace != null ) {
					// The trace starts only when a DatastoreTrace was passed in, and its start
					// time is taken after t0.
					sqlTrace = Tracing.startSql( datastoreActionTrace, "SQL", statementString, System.currentTimeMillis() );
				}
				statement.execute( statementString );
				if( sqlTrace != null ) {
					Tracing.endSql( sqlTrace, System.currentTimeMillis() );
					// Nulling the trace here means the finally block ends it only when execute
					// threw, so a trace is never ended twice.
					sqlTrace = null;
				}
				t0 = System.currentTimeMillis() - t0;
				executionDelay = t0;
			}
			
			// The comparison is strict: with the default of 3000, a run of 3001 ms is logged and a
			// run of exactly 3000 ms is not.
			if( executionDelay > logIfSqlRunsLongerThan ) {
				UsageLog.logger.fatal( "SQL statement time: " + executionDelay + "ms : " + statementString );
			}
			
			// JDBC returns -1 when the result is a result set or there are no more results; that
			// becomes 0, so callers only ever see counts of zero or more.
			count = statement.getUpdateCount();
			if( count < 0 ) {
				count = 0;
			}
			// For an update count result this returns null, so a later nextResultRow returns false
			// rather than failing.
			resultSet = statement.getResultSet();
			return count;
		
		}
		catch( SystemException ex ) {
			application.log( ex );
			throw new SQLException( "Fatal error in TransactionManager: " + ex.getMessage() );
		}
		catch( SQLException ex ) {
			// Connection failures mark the database as timed out for the health check; the
			// exception is then rethrown unchanged.
			if( SqlUtils.isConnectionProblem( ex ) ) {
				SystemHealthCheck.flagDatabaseTimeout();
			}
			throw ex;
		}
		finally {
			// Only reached with a live trace when execute threw, which records the end time of the
			// failed statement.
			if( sqlTrace != null ) {
				Tracing.endSql(sqlTrace, System.currentTimeMillis() );
			}
		}
		
	}

	/**
	 * Discards any earlier prepared text, so every parameter has to be set again before the next
	 * executeSQL(boolean, ...).
	 */
	public void prepareSQL( String statementString ) throws SQLException {
		preparedString = new PreparedString( statementString );
	}

	public void setSQLValue( int parameterIndex, SQLDatastore.ColumnValue columnValue, DocumentLinkFormat documentLinkFormat, SQL sql ) throws SQLException {
		// Uses the sql argument for formatting but this instance's encodingManager.
		setValueInStatement( preparedString, parameterIndex, columnValue, documentLinkFormat, sql, encodingManager );
	}

	public int executeSQL( boolean isInsert, DatastoreTrace datastoreActionTrace ) throws SQLException {

		SqlTrace sqlTrace = null;

		try {

			int count = 0;
			
			if( application instanceof Server && !Server.hasStarted() == false ) {
				BsmLogger.logger.fatal( "DBG Server instance in use", new RuntimeException() );
			}
			
			// The parameters are expanded into plain text and run through createStatement, so
			// every value is inlined as the literal that setValueInStatement produced.
			String statementString = preparedString.prepare();
			statementString = statementCensor.censor( statementString );

			if( Debug.logPointStatement != null ) {
				if( statementString.indexOf( Debug.logPointStatement ) != -1 ) {
					application.log(statementString);
					ThreadUtils.niceTrace();
				}
			}

			// Holds the driver's fetch size from before this call, so it can be put back in the
			// finally below.
			int resetFetchSize = 0;

			try {

				Connection connection = getConnection( statementString );
				statement = connection.createStatement();
				
				if( fetchSize != 0 ) {
					resetFetchSize = statement.getFetchSize();
					statement.setFetchSize(fetchSize);
				}
	
				logIfInfo(statementString);				
		
				LoadManager.instance.trackSQL();
				long executionDelay;
				{
					long t0 = System.currentTimeMillis();
					if( datastoreActionTrace != null ) {
						sqlTrace = Tracing.startSql( datastoreActionTrace, "SQL", statementString, System.currentTimeMillis() );
					}
					statement.execute( statementString );
					if( sqlTrace != null ) {
						Tracing.endSql( sqlTrace, System.currentTimeMillis() );
						sqlTrace = null;
					}
					t0 = System.currentTimeMillis() - t0;
					executionDelay = t0;
				}
				
				if( executionDelay > logIfSqlRunsLongerThan ) {
					UsageLog.logger.fatal( "SQL statement time: " + executionDelay + "ms : " + statementString );
				}
				
				count = statement.getUpdateCount();
				if( count < 0 ) {
					count = 0;
				}
				resultSet = statement.getResultSet();

			}
			catch( SQLException ex ) {
				String message = ex.toString();
				// Constraint violations are rethrown without being logged; all other failures log
				// the message together with the censored statement.
				if( !SqlUtils.isConstraintViolation( ex ) ) {
					log( message + "\n" + statementString );
				}
				if( SqlUtils.isConnectionProblem( ex ) ) {
					SystemHealthCheck.flagDatabaseTimeout();
				}
				// Rethrows a new SQLException that keeps the message, SQL state and vendor code
				// but not the original cause.
				throw new SQLException( message, ex.getSQLState(), ex.getErrorCode() );
			}
			finally {
				// Restores the earlier fetch size whether the statement succeeded or failed.
				if( fetchSize != 0 ) {
					statement.setFetchSize( resetFetchSize );
				}
			}

			return count;
		
		}
		catch( SystemException ex ) {
			application.log( ex );
			throw new SQLException( "Fatal error in TransactionManager: " + ex.getMessage() );
		}
		finally {
			if( sqlTrace != null ) {
				Tracing.endSql(sqlTrace, System.currentTimeMillis() );
			}
		}

	}

	/**
	 * Does nothing when the instance was built without an Application.
	 */
	private void log( String message ) {
		if( application != null ) {
			application.logFatal( message );
		}
	}

	private void logIfInfo( String statementString ) {
		if( application != null && application.isInfo() ) {
			application.log( statementString );
		}
	}

	/**
	 * Returns false both when there is no result set and when the driver throws; the exception is
	 * logged rather than passed on.
	 */
	public boolean nextResultRow() throws SQLException
	{
		try {
			if( resultSet == null ) {
				return false;
			}
			LoadManager.instance.trackSQL();
			return resultSet.next();			
		}
		catch( SQLException ex ) {
			application.log( ex );
			return false;
		}
	}

	public Integer getSimpleInt( int column ) throws SQLException
	{
		Integer result = getSimpleInt( column, null );
		// A SQL NULL reads as 0 here, whereas the two-argument overload returns null.
		return result == null ? 0 : result;
	}

	public Integer getSimpleInt( int column, String sqlType ) throws SQLException
	{
		// For BINARY columns the value is read as text and converted with Value.toInt instead of
		// getInt.
		if( sqlType != null && sqlType.equals( "BINARY" ) ) {
			return Value.toInt( resultSet.getString( column ) );
		}

		int result = resultSet.getInt( column );
		// getInt returns 0 for SQL NULL, so wasNull is the only way to tell NULL apart from a real
		// zero.
		return resultSet.wasNull() ? null : result;
	}

	/**
	 * Leaves targetValue untouched when the column is SQL NULL.
	 */
	public void getSimpleInt( int column, String sqlType, Value targetValue ) throws SQLException
	{
		if( sqlType != null && sqlType.equals( "BINARY" ) ) {
			targetValue.setValue( Value.toInt( resultSet.getString( column ) ) );
		}
		else {
			int result = resultSet.getInt( column );
			if( !resultSet.wasNull() ) {
				targetValue.setValue( result );
			}
		}
	}

	public String getSimpleString( int column ) throws SQLException
	{
		try
		{
			String stringValue = resultSet.getString( column );
			// Strips spaces and tabs from both ends, so "  ab\t" becomes "ab"; other whitespace is
			// kept.
			stringValue = stringValue == null ? null : StringUtils.strip( stringValue, " \t" );
			return stringValue;
		}
		catch( SQLException e )
		{
			return null;
		}
	}

	/**
	 * Chooses a reading strategy from datatype and the SQL dialect and returns a new Value; a
	 * SQLException is logged with the statement text, and then null or a partly built value is
	 * returned.
	 */
	public Value get( int column, byte datatype, String sqlType, DocumentLinkFormat documentLinkFormat, SQLDatastore datastore, boolean decodeStrings ) throws SQLException
	{
		LoadManager.instance.trackSQL();
		
		Value v = null;

		try
		{
			if( datatype == 0 )
			{
				// This branch decodes only when the decodeStrings argument is true.
				String stringValue = getSimpleString( column );
				if( decodeStrings ) {
					stringValue = prepareStringFromDB( stringValue, datastore, encodingManager, decodeStrings );
				}
				v = new Value( stringValue );
			}
			else if( datatype == 3 )
			{
				// Reads the column as text and converts it with convertTo.
				v = Value.create( resultSet.getString( column ) );
				v.convertTo( (byte) 3 );
			}
			else if( datatype == 2 )
			{
				// For ORACLE_ODBC the column is read as text and converted, not read through
				// getBigDecimal.
				if( sql.getDialect()==SqlDialect.ORACLE_ODBC )
				{
					try
					{
						v = Value.create( resultSet.getString( column ) );
						v.convertTo( (byte) 2 );
					}
					catch ( SQLException ex )
					{
						application.log( ex );
					}
				}
				else
				{
					try
					{
						// BigDecimal is narrowed to double, so digits beyond double precision are
						// lost.
						BigDecimal n = resultSet.getBigDecimal( column );
						if( n != null ) v = new Value( n.doubleValue() );
					}
					catch( NumberFormatException ex ) {}
					// A NULL column or a NumberFormatException leaves an empty value of the same
					// datatype rather than null.
					if( v == null ) v = new Value( (byte) 2 );
				}
			}
			else if( datatype == 1 )
			{
				Integer n = getSimpleInt( column, sqlType );
				v = n == null ? new Value( (byte) 1 ) : new Value( n.intValue() );
			}
			else if( datatype == 5 )
			{
				// MySQL dates are read as text: blank, fourteen zeros or the all-zero datetime
				// each give an empty datetime value.
				if( sql.isMySql() )
				{

					String dateString = resultSet.getString( column );
					if( dateString == null || dateString.trim().length() == 0 )
					{
						v = Value.create( (byte) 5 );
					}
					else if( dateString.equals( "00000000000000" ) )
					{
						v = Value.create( (byte) 5 );
					}
					else if( dateString.equals( "0000-00-00 00:00:00" ) )
					{
						v = Value.create( (byte) 5 );
					}
					else
					{

						// The dashed form "yyyy-MM-dd HH:mm:ss" is cut by position: 0-4 year, 5-7
						// month, 8-10 day, 11-13 hour, 14-16 minute and 17-19 second.
						if( dateString.indexOf( '-' ) != -1 )
						{
							try
							{
								DateTime date = new DateTime( dateString.substring( 8, 10 ), dateString.substring( 5, 7 ), dateString.substring( 0, 4 ), dateString.substring( 11, 13 ), dateString.substring( 14, 16 ), dateString.substring( 17, 19 ) );
								date.set( Calendar.MILLISECOND, 0 );
								v = Value.create( date );
							}
							catch( Exception ex )
							{
								// On a parse failure v stays null, and this method returns it.
								application.log( ex, "Error parsing mysql datetime field '" + dateString + "'. Using null date. Continuing normal operation." );
							}
						}
						else
						{
							try
							{
								// The compact form "yyyyMMddHHmmss" is cut at 0-4, 4-6, 6-8, 8-10,
								// 10-12 and 12-14.
								DateTime date = new DateTime( dateString.substring( 6, 8 ), dateString.substring( 4, 6 ), dateString.substring( 0, 4 ), dateString.substring( 8, 10 ), dateString.substring( 10, 12 ), dateString.substring( 12, 14 ) );
								date.set( Calendar.MILLISECOND, 0 );
								v = Value.create( date );
							}
							catch( Exception ex )
							{
								application.log( ex, "Error parsing mysql datetime field '" + dateString + "'. Using null date. Continuing normal operation." );
							}
						}
					}
				}
				else if( sql.getDialect() == SqlDialect.PROGRESS )
				{
					// Progress dates are parsed from text, and a blank or NULL column leaves v
					// null.
					String dateString = resultSet.getString( column );
					if( dateString != null && dateString.trim().length() > 0 )
					{
						try
						{
							DateTime date = null;
							// A 19-character string has a two-digit hour; any other length is read
							// as "yyyy-MM-dd H:mm:ss", with a one-digit hour at 11-12 and the
							// minute and second one place earlier.
							if( dateString.length() == 19 )
								date = new DateTime( dateString.substring( 8, 10 ), dateString.substring( 5, 7 ), dateString.substring( 0, 4 ), dateString.substring( 11, 13 ), dateString.substring( 14, 16 ), dateString.substring( 17, 19 ) );
							else
								date = new DateTime( dateString.substring( 8, 10 ), dateString.substring( 5, 7 ), dateString.substring( 0, 4 ), dateString.substring( 11, 12 ), dateString.substring( 13, 15 ), dateString.substring( 16, 18 ) );
							date.set( Calendar.MILLISECOND, 0 );
							v = Value.create( date );
						}
						catch( Exception ex )
						{
							application.log( ex, "Error parsing progress datetime field '" + dateString + "'. Using null date. Continuing normal operation." );
						}
					} // else do nothing
				}
				else
				{
					// Other dialects read a Timestamp and start from an empty value, which is
					// filled only when the DateTime is not null.
					DateTime date = new DateTime( resultSet.getTimestamp( column ) );
					if( date != null && date.isNull() ) date = null;
					v = Value.create( (byte) 5 );
					if( date != null )
					{
						v.replaceWith( date, (byte) 5 );
						date.set( Calendar.MILLISECOND, 0 );
					}

				}
			}
			else if( datatype == 4 )
			{
				DateTime date = new DateTime( resultSet.getDate( column ) );
				if( date != null && date.isNull() ) date = null;
				v = Value.create( (byte) 4 );
				if( date != null )
				{
					v.replaceWith( date, (byte) 4 );
					date.set( Calendar.MILLISECOND, 0 );
				}
			}
			else if( datatype == 6 )
			{
				DateTime date = new DateTime( resultSet.getTime( column ) );
				if( date != null && date.isNull() ) date = null;
				v = Value.create( (byte) 6 );
				if( date != null )
				{
					v.replaceWith( date, (byte) 6 );
					date.set( Calendar.MILLISECOND, 0 );
				}
			}
			else if( datatype == 8 )
			{
				String stringValue = resultSet.getString( column );
				// A blank or NULL link column returns an empty value straight away.
				if( stringValue == null || stringValue.trim().length() == 0 ) return Value.create( (byte) 8 );
				stringValue = stringValue.trim();

				if( decodeStrings ) {
					stringValue = prepareStringFromDB( stringValue, datastore, encodingManager, decodeStrings );
				}

				// Without a DocumentLinkFormat the default DocumentLink parsing is used; a
				// malformed link becomes an empty value instead of an error.
				if( documentLinkFormat == null )
				{
					try
					{
						DocumentLink documentLink = new DocumentLink( stringValue );
						v = Value.create( documentLink );
					}
					catch( MalformedDocumentLinkException ex )
					{
						v = Value.create( (byte) 8 );
					}
				}
				else
				{
					try
					{
						DocumentLink documentLink = new DocumentLink( stringValue, documentLinkFormat );
						v = new Value( documentLink, false );
					}
					catch( MalformedDocumentLinkException ex )
					{
						v = Value.create( (byte) 8 );
					}
				}
			}
		}
		catch( SQLException ex )
		{
			// Logs the failure with the prepared statement text, or with the unprepared text if
			// preparing throws; nothing is logged as the statement when none was prepared.
			String statement = null;
			if( preparedString != null)
			{
				statement = preparedString.getUnprepared();
				try
				{
					statement = preparedString.prepare();
				}
				catch( Exception exc ) {}
			}
			application.log( ex, statement );
		}

		return v;
		
	}

	/**
	 * Works like the value-returning get but writes into v, which is reused from row to row.
	 */
	public void get( Value v, int column, byte datatype, String sqlType, DocumentLinkFormat documentLinkFormat, SQLDatastore datastore, boolean decodeStrings ) throws SQLException
	{
		LoadManager.instance.trackSQL();
		
		// Clearing v to the datatype first means that a NULL, blank or unparseable column leaves
		// it empty rather than holding the previous row's value.
		v.clear( datatype );

		try
		{
			if( datatype == 0 )
			{
				String stringValue = getSimpleString( column );
				if( decodeStrings ) {
					stringValue = prepareStringFromDB( stringValue, datastore, encodingManager, decodeStrings );
				}
				v.setValue( stringValue );
			}
			else if( datatype == 3 )
			{
				// Converted with Value.toBoolean, unlike the other get, which uses convertTo.
				v.setValue( Value.toBoolean( resultSet.getString( column ) ) );
			}
			else if( datatype == 2 )
			{
				if( sql.getDialect()==SqlDialect.ORACLE_ODBC )
				{
					try
					{
						v.setValue( Value.toDouble( resultSet.getString( column ) ) );
					}
					catch ( SQLException ex )
					{
						application.log( ex );
					}
				}
				else
				{
					try
					{
						BigDecimal n = resultSet.getBigDecimal( column );
						if( n != null ) v.setValue( n.doubleValue() );
					}
					catch ( NumberFormatException ex ){}
				}
			}
			else if( datatype == 1 )
			{
				// Delegates to the overload that leaves v cleared when the column is NULL.
				getSimpleInt( column, sqlType, v );
			}
			else if( datatype == 5 )
			{
				if( sql.isMySql() )
				{

					String dateString = resultSet.getString( column );
					if( dateString == null || dateString.trim().length() == 0 || dateString.equals( "00000000000000" ) || dateString.equals( "0000-00-00 00:00:00" ) )
					{
						// leave date unchanged
					}
					else
					{

						if( dateString.indexOf( '-' ) != -1 )
						{
							try
							{
								DateTime date = new DateTime( dateString.substring( 8, 10 ), dateString.substring( 5, 7 ), dateString.substring( 0, 4 ), dateString.substring( 11, 13 ), dateString.substring( 14, 16 ), dateString.substring( 17, 19 ) );
								date.set( Calendar.MILLISECOND, 0 );
								v.setValue( date );
							}
							catch( Exception ex )
							{
								application.log( ex, "Error parsing mysql datetime field '" + dateString + "'. Using null date. Continuing normal operation." );
							}
						}
						else
						{
							try
							{
								DateTime date = new DateTime( dateString.substring( 6, 8 ), dateString.substring( 4, 6 ), dateString.substring( 0, 4 ), dateString.substring( 8, 10 ), dateString.substring( 10, 12 ), dateString.substring( 12, 14 ) );
								date.set( Calendar.MILLISECOND, 0 );
								v.setValue( date );
							}
							catch( Exception ex )
							{
								application.log( ex, "Error parsing mysql datetime field '" + dateString + "'. Using null date. Continuing normal operation." );
							}
						}

					}
				}
				else if( sql.getDialect() == SqlDialect.PROGRESS )
				{

					String dateString = resultSet.getString( column );

					if( dateString != null && dateString.trim().length() > 0 )
					{
						try
						{
							DateTime date = null;
							if( dateString.length() == 19 )
								date = new DateTime( dateString.substring( 8, 10 ), dateString.substring( 5, 7 ), dateString.substring( 0, 4 ), dateString.substring( 11, 13 ), dateString.substring( 14, 16 ), dateString.substring( 17, 19 ) );
							else
								date = new DateTime( dateString.substring( 8, 10 ), dateString.substring( 5, 7 ), dateString.substring( 0, 4 ), dateString.substring( 11, 12 ), dateString.substring( 13, 15 ), dateString.substring( 16, 18 ) );
							date.set( Calendar.MILLISECOND, 0 );
							v.setValue( date );
						}
						catch( Exception ex )
						{
							application.log( ex, "Error parsing progress datetime field '" + dateString + "'. Using null date. Continuing normal operation." );
						}

					} // else do nothing
				}
				else
				{
					// Only a non-null timestamp replaces the cleared value.
					DateTime date = new DateTime( resultSet.getTimestamp( column ) );
					if( date != null && date.isNull() ) date = null;
					if( date != null )
					{
						v.replaceWith( date, (byte) 5 );
						date.set( Calendar.MILLISECOND, 0 );
					}

				}
			}
			else if( datatype == 4 )
			{
				DateTime date = new DateTime( resultSet.getDate( column ) );
				if( date != null && date.isNull() ) date = null;
				if( date != null )
				{
					v.replaceWith( date, (byte) 4 );
					date.set( Calendar.MILLISECOND, 0 );
				}
			}
			else if( datatype == 6 )
			{
				DateTime date = new DateTime( resultSet.getTime( column ) );
				if( date != null && date.isNull() ) date = null;
				if( date != null )
				{
					v.replaceWith( date, (byte) 6 );
					date.set( Calendar.MILLISECOND, 0 );
				}
			}
			else if( datatype == 8 )
			{
				String stringValue = resultSet.getString( column );
				// The existing empty link value is kept.
				if( stringValue == null || stringValue.trim().length() == 0 ) return; // leave unchanged
				stringValue = stringValue.trim();

				if( decodeStrings ) {
					stringValue = prepareStringFromDB( stringValue, datastore, encodingManager, decodeStrings );
				}

				if( documentLinkFormat == null )
				{
					try
					{
						DocumentLink documentLink = new DocumentLink( stringValue );
						v.replaceWith( documentLink );
					}
					catch( MalformedDocumentLinkException ex )
					{
					}
				}
				else
				{
					try
					{
						DocumentLink documentLink = new DocumentLink( stringValue, documentLinkFormat );
						v.replaceWith( documentLink );
					}
					catch( MalformedDocumentLinkException ex )
					{
					}
				}

			}
		}
		catch( SQLException ex )
		{
			// Logged in the same way as in the value-returning get, and the method then returns
			// normally.
			String statement = null;
			if( preparedString != null)
			{
				statement = preparedString.getUnprepared();
				try
				{
					statement = preparedString.prepare();
				}
				catch( Exception exc ) {}
			}
			application.log( ex, statement );
		}

	}

	/**
	 * Cleanup all statement-specific resources.
	 */
	public void closeSQL()
	{
		// The prepared text is dropped first, so a later executeSQL(boolean, ...) needs a new
		// prepareSQL.
		preparedString = null;
		// Each resource is closed in its own try, so a failure closing the statement still lets
		// the result set and the connection be released.
		try
		{
			if( statement != null )
			{
				statement.close();
				statement = null;
			}
		}
		catch (SQLException e) {}
		try
		{
			if( resultSet != null )
			{
				resultSet.close();
				resultSet = null;
			}
		}
		catch (SQLException e) {}
		try
		{
			// Returns the connection to the pool only when no transaction is active.
			ungetConnection();
		}
		catch( SQLException ex ) {}
		catch( SystemException ex )
		{
			application.log( ex, "Fatal error in TransactionManager" );
		}
	}

	/**
	 * Picks a format code for sql.f from the Value's type, plus whether the statement is an insert
	 * for types 4, 5 and 6, and writes the formatted literal into the given 1-based parameter.
	 */
	public static void setValueInStatement( PreparedString prepared, int parameterIndex, SQLDatastore.ColumnValue columnValue, DocumentLinkFormat documentLinkFormat, SQL sql, EncodingManager encodingManager )
	{
		Value v = columnValue.getValue();
		boolean isInsert = prepared.isInsert();

		String value = null;

		// Link values are rendered through the column's DocumentLinkFormat when one is given,
		// otherwise through toString; a null link leaves value null.
		if( v.getType() == 8 )
		{
			if( !v.isNull() )
			{
				DocumentLink documentLink = v.documentLinkValue();
				if( documentLinkFormat != null )
				{
					value = documentLinkFormat.format( documentLink );
				}
				else
				{
					value = documentLink.toString();
				}
			}
		} else {
			value = v.stringValue();
		}

		// When value is null the parameter is first replaced with the literal null, before the
		// type branch below runs.
		if( value == null ) {
			prepared.replace( parameterIndex, "null" );
		}

		if( v.getType() == 3 )
		{
			// An empty or null value is written as "0" through the same format code.
			if( value != null && !value.equals( "" ) )
			{
				prepared.replace( parameterIndex, sql.f( 8, value ) );
			}
			else
			{
				prepared.replace( parameterIndex, sql.f( 8, "0" ) );
			}
		}
		else if( v.getType() == 4 )
		{
			// Inserts and updates use different format codes for the same type.
			if( isInsert )
			{
				prepared.replace( parameterIndex, sql.f( 9, value ) );
			}
			else
			{
				prepared.replace( parameterIndex, sql.f( 3, value ) );
			}
		}
		else if( v.getType() == 6 )
		{
			if( isInsert )
			{
				prepared.replace( parameterIndex, sql.f( 11, value ) );
			}
			else
			{
				prepared.replace( parameterIndex, sql.f( 5, value ) );
			}
		}
		else if( v.getType() == 5 )
		{
			if( isInsert )
			{
				prepared.replace( parameterIndex, sql.f( 10, value ) );
			}
			else
			{
				prepared.replace( parameterIndex, sql.f( 4, value ) );
			}
		}
		else if( v.getType() == 1 )
		{
			prepared.replace( parameterIndex, sql.f( 7, value ) );
		}
		else if( v.getType() == 2 )
		{
			// Formats the Value returned by Value.create(v), rounded to 6 places, with format code
			// 6.
			Value copy = Value.create( v );
			copy.round( 6 );
			value = copy.stringValue();
			prepared.replace( parameterIndex, sql.f( 6, value ) );
		}
		else
		{
			// String-like values go through prepareStringToDB, and HTML encoding is applied only
			// when the column is not flagged as unicode.
			boolean unicode = columnValue.getUnicode();
			value = prepareStringToDB( value, sql.getDialect(), columnValue.isKey(), encodingManager, !unicode );
			String preparedValue = sql.f( 2, value );
			// A quoted literal for a unicode column gets an N prefix, so 'abc' becomes N'abc'.
			if(  unicode && preparedValue.startsWith( "'" ) && preparedValue.endsWith( "'" ) )
			{
				preparedValue = "N" + preparedValue;
			}
			prepared.replace( parameterIndex, preparedValue );
		}
	}

	/**
	 * With no transaction, each call takes a new pooled connection in auto-commit mode; within a
	 * transaction, the transaction's connection is reused.
	 */
	private Connection getConnection( String info ) throws SQLException, SystemException
	{

		Transaction transaction = getTransaction();

		Connection result;
		// Any earlier pooledConnection not released by closeSQL is overwritten here.
		if( transaction == null )
		{
			pooledConnection = dataSource.getConnection();
			connectionLog.logGet(pooledConnection,
					application + " " + info
			);
			result = pooledConnection;
			try
			{
				// Failures to set the isolation level or auto-commit are ignored, and the
				// connection is used as the driver provides it.
				result.setTransactionIsolation( Connection.TRANSACTION_READ_COMMITTED );
			}
			catch (SQLException ex) {}
			try
			{
				if( !result.getAutoCommit() ) result.setAutoCommit( true );
			}
			catch (SQLException ex) {}
		}
		else
		{
			// If the transaction already has a connection it is used as is, with no isolation or
			// auto-commit changes.
			result = transaction.getConnection();
			if( result == null )
			{
				pooledConnection = dataSource.getConnection();
				connectionLog.logGet(pooledConnection,
						application + " " + info
				);
				result = pooledConnection;
				try
				{
					result.setTransactionIsolation( Connection.TRANSACTION_READ_COMMITTED );
				}
				catch (SQLException ex) {}
				try
				{
					// Auto-commit is turned off so that the statements commit or roll back
					// together with the transaction.
					if( result.getAutoCommit() ) result.setAutoCommit( false );
				}
				catch (SQLException ex) {}
				// Attaches the connection so that later Recordsets in the same transaction reuse
				// it.
				transaction.setConnection( result );
				try
				{
					// Registration lets afterCompletion close this connection when the transaction
					// ends; a RollbackException here is ignored.
					transaction.registerSynchronization( this );
				}
				catch (RollbackException ex) {}
			}
		}

		return result;

	}

	/**
	 * Returns null when there is no Application, which makes every call run outside a transaction.
	 */
	private Transaction getTransaction() throws SystemException
	{
		if( application != null )
		{
			TransactionManager transactionManager = application.getTransactionManager();
			return (Transaction)transactionManager.getTransaction();
		}
		else
		{
			return null;
		}
	}

	/**
	 * Inside a transaction the connection is left open for afterCompletion.
	 */
	private void ungetConnection() throws SystemException, SQLException
	{
		Transaction transaction = getTransaction();
		if( transaction == null)
		{
			if ( pooledConnection != null )
			{
				connectionLog.logReturn(pooledConnection);
				pooledConnection.close();
				pooledConnection = null;
			}
		}
		else
		{
			// n.b. The connection is closed in afterCompletion() when the transaction completes
		}
	}

	public void beforeCompletion()
	{
		// no behaviour needed
	}

	/**
	 * Runs for both commit and rollback, since status is not checked, and closes the connection
	 * this instance opened for the transaction.
	 */
	public void afterCompletion( int status )
	{
		try
		{
			connectionLog.logReturn(pooledConnection);
			pooledConnection.close();
		}
		catch (SQLException ex) {}
	}

	/**
	 * The log point lives in the static Debug.logPointStatement, so it applies to every Recordset.
	 */
	public static String getLogPointStatement() { return Debug.logPointStatement; }
	public static void setLogPointStatement( String newLogPointStatement ) { Debug.logPointStatement = newLogPointStatement; }

	public DataSource getDataSource() {return dataSource;}

	/**
	 * Reverses prepareStringToDB for text read back: backticks become single quotes, Informix "\n"
	 * escapes become newlines, and HTML entities are decoded when asked.
	 */
	public static String prepareStringFromDB( String stringValue, Datastore datastore, EncodingManager encodingManager, boolean decodeStrings )
	{
		// Text from any non-SQL datastore is returned unchanged.
		if( !( datastore instanceof SQLDatastore ) ) return stringValue;

		if( stringValue == null ||
				stringValue.length() == 0 )
		{
			return stringValue;
		}

		// The dialect comes from the datastore passed in, not from this instance's sql.
		SqlDialect dialect = ((SQLDatastore)datastore).getDialect().getType();

		// Restore single quotes that were stored as backticks

		if( stringValue.indexOf( '`' ) > -1 )
		{
			// Every backtick becomes a single quote, including backticks that were stored as
			// backticks.
			stringValue = stringValue.replace( '`', '\'' );
		}

		// Convert escaped newlines back (Informix)

		if( dialect == SqlDialect.INFORMIX )
		{
			if ( stringValue.indexOf( "\\n" ) > -1 )
			{
				stringValue = com.cyteto.v20.util.StringUtils.change( "\\n", "\n", stringValue );
			}
		}

		// Map the euro sign to 0x80 for SQL Server 7
		if( dialect == SqlDialect.SQLSERVER7 && stringValue.indexOf( 0x20AC ) != -1 )
		{
			stringValue = stringValue.replace( (char) 0x20AC, (char) 0x0080 );
		}

		if( decodeStrings )
		{
			// encodingManager must not be null when decodeStrings is true.
			stringValue = encodingManager.html2uni( stringValue );
		}

		return stringValue;

	}

	/**
	 * Prepares text for inlining into SQL: quotes become backticks, control codes are removed,
	 * Informix line breaks are escaped, and non-key values may be HTML-encoded.
	 */
	public static String prepareStringToDB( String stringValue, SqlDialect dialect, boolean isKey, EncodingManager encodingManager, boolean encodeUnicode )
	{

		// escape ' -> `

		if( stringValue != null )
		{
			if( stringValue.indexOf( '\'' ) > -1 )
			{
				// For example, "it's" is stored as "it`s".
				stringValue = stringValue.replace( '\'', '`' );
			}
		}

		// Remove control characters

		if( com.cyteto.v20.util.StringUtils.hasControlCodes( stringValue ) )
		{
			stringValue = com.cyteto.v20.util.StringUtils.removeControlCodes( stringValue );
		}

		// Informix compatibility measures

		if( dialect == SqlDialect.INFORMIX )
		{
			if( stringValue != null && stringValue.indexOf( "\r\n" ) > -1 ) // Convert CRLF to escaped newline
			{
				stringValue = com.cyteto.v20.util.StringUtils.change( "\r\n", "\\n", stringValue );
			}
			if( stringValue != null && stringValue.indexOf( "\r" ) > -1 ) // Drop remaining CR
			{
				stringValue = com.cyteto.v20.util.StringUtils.change( "\r", "", stringValue );
			}
			if( stringValue != null && stringValue.indexOf( "\n" ) > -1 )
			{
				stringValue = com.cyteto.v20.util.StringUtils.change( "\n", "\\n", stringValue );
			}
		}

		// Convert unicode -> HTML encoding

		if( !isKey && encodeUnicode )
		{
			// Key columns skip encoding, so their text is kept exactly as given.
			stringValue = encodingManager.uni2html( stringValue );
		}

		// Return ready to use final string

		return stringValue;

	}

	/**
	 * Uses the Recordset's own prepared string, dialect and encoding manager.
	 */
	public static void setValues( Recordset rs, List<SQLDatastore.ColumnValue> values ) throws SQLException
	{
		setValues( values, rs.preparedString, rs.sql, rs.encodingManager );
	}

	public static void setValues( List<SQLDatastore.ColumnValue> values, PreparedString preparedString, SQL sql, EncodingManager encodingManager ) throws SQLException
	{
		// Parameters are numbered from 1, so the list order must match the order of placeholders;
		// each entry uses its own DocumentLinkFormat.
		for( int i = 0; i < values.size(); i++ )
		{
			SQLDatastore.ColumnValue columnValue = values.get( i );
			setValueInStatement( preparedString, i + 1, columnValue, columnValue.getDocumentLinkFormat(), sql, encodingManager );
		}
	}

	/**
	 * Runs the whole query to get metadata and keeps the statement in the field, so closeSQL must
	 * still be called afterwards.
	 */
	public ResultSetMetaData getMetaData( String sql ) throws SQLException
	{
		try
		{
			Connection connection = getConnection( sql );
			statement = connection.createStatement();

			ResultSet rs = statement.executeQuery( sql );
			return rs.getMetaData();
		}
		catch( SystemException ex )
		{
			application.log( ex );
			throw new SQLException( "Fatal error in TransactionManager: " + ex.getMessage() );
		}

	}

	/**
	 * @param fetchSize the fetchSize to set
	 */
	public void setFetchSize( int fetchSize ) {
		// Takes effect on the next executeSQL(boolean, ...).
		this.fetchSize = fetchSize;
	}

	/**
	 * @return the decodeStrings
	 */
	public boolean getDecodeStrings() {
		return decodeStrings;
	}

	/**
	 * @param decodeStrings the decodeStrings to set
	 */
	public void setDecodeStrings( boolean decodeStrings ) {
		// Changes only the stored flag; the get methods still use their decodeStrings argument.
		this.decodeStrings = decodeStrings;
	}
		
}
