/*
 * Runs one SQL statement per flow item. The constructor obtains a DataSource from DataSourcePool
 * for the JDBC configuration, using the StandardEncryptionManager instance. act loads the named
 * Velocity template, merges it with the item's fields into the statement text, takes a connection,
 * records it in ConnectionLog and executes the statement. SQLException is reported as a connection
 * error and any other exception as a statement-creation error, both to BsmLogger and to the flow
 * log. The finally block closes the statement and returns the connection. Any result from execute
 * is ignored.
 */
package com.cyteto.v20.flow.actor;

import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.crypt.EncryptionException;
import com.cyteto.v20.crypt.EncryptionManager;
import com.cyteto.v20.crypt.impl.StandardEncryptionManager;
import com.cyteto.v20.datastore.JDBC;
import com.cyteto.v20.datastore.connections.ConnectionLog;
import com.cyteto.v20.document.DataItem;
import com.cyteto.v20.flow.Actor;
import com.cyteto.v20.flow.FlowContext;
import com.cyteto.v20.gui.velocity.engine.VelocityComponent;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.log.LogMessage;
import com.cyteto.v20.sql.DataSourcePool;

import java.io.StringWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

import org.apache.velocity.Template;

public class SqlActor implements Actor {
	
	private VelocityComponent velocityComponent;
	private String            sqlStatementTemplate;
	private DataSource        dataSource;
	
	public SqlActor(
		VelocityComponent velocityComponent,
		String            sqlStatementTemplate,
		JDBC              jdbcConfiguration ) throws ClassNotFoundException, EncryptionException, SQLException {
		
		this.velocityComponent   = velocityComponent;
		this.sqlStatementTemplate = sqlStatementTemplate;
		
		EncryptionManager encryptionManager = StandardEncryptionManager.getInstance();
		// Configuration, encryption or driver failures surface here as constructor exceptions
		// rather than later in act.
		dataSource  = DataSourcePool.getInstance().getDatasource( jdbcConfiguration, encryptionManager );
		
	}
	
	@Override
	public void act( DataItem item, FlowContext context ) {

		Template         velocityTemplate = null;
		Statement        statement  = null;
		ResultSet        resultSet  = null;
		Connection       connection = null;

		try {
			
			// The template is fetched by name on every call.
			velocityTemplate = velocityComponent.getTemplate( sqlStatementTemplate );
			
			StringWriter text = new StringWriter();
			
			velocityTemplate.merge( new ItemTemplateContext( item ), text );
			// The statement text is exactly the merged template output for this item.
			String sqlStatement = text.toString();

			connection = dataSource.getConnection();
            
			// Logged before the statement runs, so the log shows the connection and its SQL even
			// when execution fails.
			ConnectionLog.getInstance().logGet( connection, context.getApplication() + " SqlActor: " + sqlStatement );

			statement  = connection.createStatement();
			statement.execute( sqlStatement );
			
		} catch( SQLException ex ) {
			
			BsmLogger.logger.error( "Error while connecting to sql server", ex );
			
			context.getLog().log( new LogMessage(
					
				LogLevel.ERROR,
				new LocalizedString( "Sql", "Error while connecting to sql server" ),
				ex ) );
			
		} catch( Exception ex ) {
			
			BsmLogger.logger.error( "Error while creating sql statement", ex );
			
			context.getLog().log( new LogMessage(
					
				LogLevel.ERROR,
				new LocalizedString( "Sql", "Error while creating sql statement" ),
				ex ) );
			
		} finally {
			
			// Close failures are swallowed one by one, so a failing statement close still lets the
			// connection be returned.
			if( statement != null ) {
				try { statement.close(); } catch( SQLException ex ) {}
			}
			
			if( resultSet != null ) {
				try { resultSet.close(); } catch( SQLException ex ) {}
			}
			
			if( connection != null ) {
				try {
					// The return is logged before close, which pairs it with the logGet entry made
					// when the connection was taken.
					ConnectionLog.getInstance().logReturn( connection );
					connection.close();
				} catch( SQLException ex ) {}
			}
			
		}
		
	}

}
