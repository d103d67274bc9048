/*
 * Runs one SQL query against a pooled JDBC data source and turns each result row into a simple
 * item that holds one value per column. Each constructor resolves the DataSource from the shared
 * pool, either from a JDBC configuration or from a connection name looked up in the configuration
 * container. read loads every row eagerly into a list and closes the JDBC resources before
 * returning; hasMore and next then walk the stored iterator, and close drops it.
 */
package com.cyteto.v20.flow.tap;

import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.crypt.EncryptionException;
import com.cyteto.v20.crypt.EncryptionManager;
import com.cyteto.v20.crypt.impl.StandardEncryptionManager;
import com.cyteto.v20.datastore.JDBC;
import com.cyteto.v20.datastore.JdbcConfigurationContainer;
import com.cyteto.v20.datastore.connections.ConnectionLog;
import com.cyteto.v20.document.DataItem;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.base.SimpleItem;
import com.cyteto.v20.document.util.UnsupportedValueTypeException;
import com.cyteto.v20.document.util.ValueUtils;
import com.cyteto.v20.flow.Actor;
import com.cyteto.v20.flow.FlowContext;
import com.cyteto.v20.flow.Target;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.log.LogMessage;
import com.cyteto.v20.sql.DataSourcePool;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.sql.DataSource;

public class SqlTap extends AbstractStorageBasedTap {

  private Iterator<DataItem> entries;
  private DataSource connectionPool;
  private String query;


  public SqlTap( Target target,
                 Actor onSuccessActor, Actor onFailureActor,
                 JDBC jdbcConfiguration, String query)
          throws ClassNotFoundException, EncryptionException, SQLException {

    super( target, onSuccessActor, onFailureActor );
    this.query = query;
    EncryptionManager encryptionManager = StandardEncryptionManager.getInstance();
    // The constructor's declared exceptions are not caught here, so a failed lookup aborts
    // construction.
    connectionPool = DataSourcePool.getInstance().getDatasource( jdbcConfiguration, encryptionManager );
  }


  public SqlTap( Target target,
                 Actor onSuccessActor, Actor onFailureActor,
                 String jdbcConnectionName, String query)
          throws ClassNotFoundException, EncryptionException, SQLException {

    super( target, onSuccessActor, onFailureActor );
    this.query = query;
    JdbcConfigurationContainer jdbcConfigs = JdbcConfigurationContainer.getInstance();
    EncryptionManager encryptionManager = StandardEncryptionManager.getInstance();
    connectionPool = DataSourcePool.getInstance().getDatasource( jdbcConnectionName, jdbcConfigs, encryptionManager );
  }



  protected void read( FlowContext context ) {

    List<DataItem> result = new ArrayList<>();
    Statement statement = null;
    ResultSet resultSet = null;
    Connection connection = null;
    try {
      connection = connectionPool.getConnection();

      // Each borrowed connection is recorded with the application and the query text, and
      // logReturn in the finally block records that it was handed back.
      ConnectionLog.getInstance().logGet( connection, context.getApplication() + " SqlTap: " + query );
      statement = connection.createStatement();
      statement.execute( query );
      resultSet = statement.getResultSet();
      ResultSetMetaData metaData = resultSet.getMetaData();
      int rowNumber = 0;
      while ( resultSet.next() ) {
        // Rows are numbered from zero, so a three-row result yields items labelled Row 0, Row 1
        // and Row 2. The item is added before its columns are filled, so a failure partway through
        // a row leaves that row partly filled in the result.
        SimpleItem item = new SimpleItem( "Row", "Row " + rowNumber );
        rowNumber ++;
        result.add( item );
        // JDBC column indexes start at 1, which is why the loop runs from 1 to the column count
        // inclusive.
        for ( int i = 1; i <= metaData.getColumnCount(); i++ ) {
          String name = metaData.getColumnName( i );
          Value value = null;
          try {
            Object object = resultSet.getObject( i );
            if ( object != null )
              value = ValueUtils.fromObject( object );
          } catch ( SQLException ex ) {
            context.getLog().log( new LogMessage( LogLevel.WARNING, new LocalizedString( "Sql", "Error loading column value from '" + i + "' (" + name + ")" ), ex ));
          } catch ( UnsupportedValueTypeException ex ) {
            context.getLog().log( new LogMessage( LogLevel.WARNING, new LocalizedString( "Sql", "Unsupported column type '" + metaData.getColumnType( i ) + "' (" + metaData.getColumnTypeName( i ) + ") of column '" + i + "' (" + name + ")" ), ex ));
          }
          // A null column, an unreadable value and an unsupported type all end here, so every row
          // carries every column name.
          if ( value == null )
            value = new Value((byte) 0);    // a byte zero value

          item.set( name, value );
        }
      }
    } catch ( SQLException ex ) {
      // Any SQLException outside the per-column handling ends the read after it is logged to both
      // the application logger and the flow log.
      BsmLogger.logger.error("Error while connecting to sql server", ex );
      context.getLog().log( new LogMessage( LogLevel.ERROR, new LocalizedString( "Sql", "Error while connecting to sql server" ), ex ) );
    } finally {
      // Failures while closing are swallowed so that the remaining resources are still released.
      if ( statement != null )
        try {
          statement.close();
        } catch ( SQLException ex ) {}

      if ( resultSet != null )
        try {
          resultSet.close();
        } catch ( SQLException ex ) {}

      if ( connection != null )
        try {
          ConnectionLog.getInstance().logReturn( connection );
          connection.close();
        } catch ( SQLException ex ) {}
    }
    // This is assigned after the finally block whatever happened, so hasMore works after a failed
    // read and yields only the rows collected before the failure.
    entries = result.iterator();
  }
  

  protected void close( FlowContext context ) {

    entries = null;
  }


  protected boolean hasMore( FlowContext context ) {
    return entries != null && entries.hasNext();
  }


  protected DataItem next( FlowContext context ) {
    return entries.next();
  }

}
