/*
 * A SQL condition that holds when its query returns at least one row and fails when it returns
 * none; query errors leave it Undecided through the base class.
 */
package com.cyteto.v20.condition.condition;

import com.cyteto.v20.condition.constants.ConditionResult;
import com.cyteto.v20.crypt.EncryptionException;
import com.cyteto.v20.datastore.JDBC;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;

import java.sql.ResultSet;
import java.sql.SQLException;

public class SqlCondition extends BaseSqlCondition {

  public SqlCondition( String name, LocalizeableObject description,
      JDBC jdbc, String query, boolean negate )
      throws ClassNotFoundException, EncryptionException, SQLException {

    super( name, jdbc, query, description, negate );

  }


  public SqlCondition( String name,
      LocalizeableObject description, String jdbcConnectionName, String query,
      boolean negate )
      throws ClassNotFoundException, EncryptionException, SQLException {

    super( name, jdbcConnectionName, query, description, negate );

  }


  @Override
  protected ConditionResult.Type evaluateResult( ResultSet resultSet ) throws SQLException {

    // Only one next() call is made and no column is read, so row contents never affect the
    // outcome.
    if( resultSet.next() ) {
      return ConditionResult.Type.True;
    }
    return ConditionResult.Type.False;

  }


  @Override
  protected LocalizeableObject getGenericDescription( boolean negate ) {

    // Negated wording describes the empty-result case, matching the flip applied by the base
    // class.
    if( negate ) {

      return new LocalizedString( "Condition",
          "SQL Query '$0' has no result entry", query );

    } else {

      return new LocalizedString( "Condition",
          "SQL Query '$0' has at least one result entry", query );

    }

  }


}
