/*
 * Base for conditions that run a fixed SQL query on a pooled data source and turn its result set
 * into a condition result. The data source is looked up by JDBC connection name when the object is
 * built. Each evaluation borrows a connection, runs the query, hands the result set to the
 * subclass's evaluateResult, then applies negation and builds the result with the subclass's
 * generic description. Connection use is written to the connection log on borrow and on return.
 */
package com.cyteto.v20.condition.condition;

import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.condition.ConditionContext;
import com.cyteto.v20.condition.EvaluationResult;
import com.cyteto.v20.condition.ShowMessage;
import com.cyteto.v20.condition.constants.ConditionResult;
import com.cyteto.v20.crypt.EncryptionException;
import com.cyteto.v20.crypt.EncryptionManager;
import com.cyteto.v20.crypt.impl.StandardEncryptionManager;
import com.cyteto.v20.datastore.JDBC;
import com.cyteto.v20.datastore.JdbcConfigurationContainer;
import com.cyteto.v20.datastore.connections.ConnectionLog;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.sql.DataSourcePool;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

public abstract class BaseSqlCondition extends AbstractCondition {

  protected String query;
  protected DataSource dataSource;


  public BaseSqlCondition( String name, JDBC jdbc, String query,
      LocalizeableObject description, boolean negate )
      throws ClassNotFoundException, EncryptionException, SQLException {

    // Delegates using the connection's name.
    this( name, jdbc.getName(), query, description, negate );

  }


  public BaseSqlCondition( String name, String jdbcConnectionName,
      String query, LocalizeableObject description, boolean negate )
      throws ClassNotFoundException, EncryptionException, SQLException {

    super( name, description, negate );

    JdbcConfigurationContainer jdbcConfigs = JdbcConfigurationContainer
        .getInstance();
    EncryptionManager encryptionManager = StandardEncryptionManager
        .getInstance();

    // Lookup happens once, at construction, so any exception it raises surfaces from the
    // constructor instead of at evaluation.
    dataSource = DataSourcePool.getInstance().getDatasource( jdbcConnectionName,
        jdbcConfigs, encryptionManager );

    this.query = query;

  }


  @Override
  protected EvaluationResult evaluateImpl( ConditionContext context,
      boolean negate, ShowMessage.If showMessageIf ) {

    // Stays Undecided if connecting or querying throws SQLException; that error goes to the server
    // logger and to the application log.
    ConditionResult.Type result = ConditionResult.Type.Undecided;

    Statement statement = null;
    ResultSet resultSet = null;
    Connection connection = null;
    LocalizeableObject genericDescription = getGenericDescription( negate );

    try {

      connection = dataSource.getConnection();

      ConnectionLog.getInstance().logGet( connection,
          context.getApplication() + " SqlCondition: "
              + genericDescription.toString() );

      // execute is used, and the result set of its first result is what the subclass receives.
      statement = connection.createStatement();
      statement.execute( query );

      result = evaluateResult( statement.getResultSet() );

    } catch( SQLException ex ) {

      BsmLogger.logger.error( "Error while connecting to sql server", ex );
      context.getApplication().log( ex, "Error while connecting to sql server" );

    } finally {

      // Each resource is closed in its own try with close errors swallowed, so one failing close
      // does not stop the others.
      if( statement != null ) {
        try {
          statement.close();
        } catch( SQLException ex2 ) {}
      }

      if( resultSet != null ) {
        try {
          resultSet.close();
        } catch( SQLException ex2 ) {}
      }

      if( connection != null ) {
        try {
          // The return is logged before closing so the log entry pairs with the logGet above.
          ConnectionLog.getInstance().logReturn( connection );
          connection.close();
        } catch( SQLException ex2 ) {}
      }

    }

    // Negation is applied after cleanup and covers the failure path as well as the normal one.
    if( negate ) {
      result = ConditionResult.negate( result );
    }

    return createResult( result, genericDescription, fixedDescription, null,
        showMessageIf );

  }


  /**
   * Maps the query's result set to True, False or Undecided; implementations may advance the
   * cursor.
   */
  protected abstract ConditionResult.Type evaluateResult( ResultSet resultSet )
      throws SQLException;

  /**
   * Supplies the message describing this condition under the given negation; it is also written to
   * the connection log.
   */
  protected abstract LocalizeableObject getGenericDescription(
      boolean negate );

}
