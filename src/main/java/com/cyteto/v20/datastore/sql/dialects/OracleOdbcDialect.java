package com.cyteto.v20.datastore.sql.dialects;

import com.cyteto.v20.datastore.SqlDialect;

/**
 * Dialect for using Oracle through an ODBC connection.
 */
@Deprecated
public class OracleOdbcDialect extends OracleDialect {


	/**
	 * All SQL generation is inherited from Oracle; only the reported type differs.
	 */
	public SqlDialect getType() {
		return SqlDialect.ORACLE_ODBC;
	}


}
