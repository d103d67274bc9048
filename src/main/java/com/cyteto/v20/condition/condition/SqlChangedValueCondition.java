/*
 * A SQL condition that holds when the first column of the query's first row differs from the value
 * last seen for the same query text. Last values live in a static map keyed by the query string,
 * so every instance with the same query shares one history, and each change is recorded as it is
 * detected.
 */
package com.cyteto.v20.condition.condition;

import com.cyteto.v20.condition.constants.ConditionResult;
import com.cyteto.v20.crypt.EncryptionException;
import com.cyteto.v20.datastore.JDBC;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.StringUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class SqlChangedValueCondition extends BaseSqlCondition {

  /**
   * Query text to last observed value; entries are only added or overwritten, never removed.
   */
  private static Map<String,String> tracking = new HashMap<String,String>();


  public SqlChangedValueCondition( String name,
      LocalizeableObject description, JDBC jdbc, String query, boolean negate )
      throws ClassNotFoundException, EncryptionException, SQLException {

    super( name, jdbc, query, description, negate );

  }

  public SqlChangedValueCondition( String name,
      LocalizeableObject description, String jdbcConnectionName, String query,
      boolean negate )
      throws ClassNotFoundException, EncryptionException, SQLException {

    super( name, jdbcConnectionName, query, description, negate );

  }


  @Override
  protected ConditionResult.Type evaluateResult( ResultSet resultSet ) throws SQLException {

    // Trace: a run returning "5" with nothing stored gives True and stores "5"; a next run
    // returning "5" gives False; "6" then gives True and stores "6". No row gives Undecided and
    // keeps the stored value.
    if( resultSet.next() ) {

      String result = resultSet.getString( 1 );
      String storedValue = getStoredValue();

      if( StringUtils.equal( result, storedValue, true, true, false ) ) {

        return ConditionResult.Type.False;

      } else {

        setStoredValue( result );
        return ConditionResult.Type.True;

      }

    }
    return ConditionResult.Type.Undecided;

  }


  private synchronized void setStoredValue( String currentValue ) {
    tracking.put( query, currentValue );
  }

  private synchronized String getStoredValue() {
    return tracking.get( query );
  }

  @Override
  protected LocalizeableObject getGenericDescription( boolean negate ) {

    // Negated wording describes the unchanged case.
    if( negate ) {

      return new LocalizedString( "Condition",
          "Result value of SQL Query '$0' has not changed", query );

    } else {

      return new LocalizedString( "Condition",
          "Result value of SQL Query '$0' has changed", query );

    }

  }


}
