package com.cyteto.v20.datastore.sql.dialects;

import com.cyteto.v20.datastore.SqlDialect;

import java.util.HashMap;
import java.util.Map;

/**
 * The dialect implementation of each SQL dialect. One instance per dialect is created on first
 * use and shared.
 */
public class DialectContainer {

	private static final Map<SqlDialect, Dialect> dialects = new HashMap<SqlDialect, Dialect>();


	private static Dialect create( SqlDialect sqlDialect ) {
		if ( sqlDialect == SqlDialect.ACCESS ) return new AccessDialect();
		if ( sqlDialect == SqlDialect.SQLSERVER || sqlDialect == SqlDialect.SQLSERVER_JDBC ) return new SqlServerDialect();
		if ( sqlDialect == SqlDialect.SQLSERVER7 ) return new SqlServer7Dialect();
		if ( sqlDialect == SqlDialect.SQLSERVER_NOBOOL ) return new SqlServerNoBoolDialect();
		if ( sqlDialect == SqlDialect.ORACLE ) return new OracleDialect();
		if ( sqlDialect == SqlDialect.ORACLE_ODBC ) return new OracleOdbcDialect();
		if ( sqlDialect == SqlDialect.INFORMIX ) return new InformixDialect();
		// MySQL 5 has no dialect of its own; SQL tells both versions apart where needed.
		if ( sqlDialect == SqlDialect.MYSQL || sqlDialect == SqlDialect.MYSQL5 ) return new MysqlDialect();
		// H2 is handled like HSQLDB, as in SQL.
		if ( sqlDialect == SqlDialect.HSQLDB || sqlDialect == SqlDialect.H2 ) return new HsqldbDialect();
		if ( sqlDialect == SqlDialect.SYBASE ) return new SybaseDialect();
		if ( sqlDialect == SqlDialect.PROGRESS ) return new ProgressDialect();
		return null;
	}


	/**
	 * The dialect implementation, or null if there is none for the dialect.
	 */
	public static synchronized Dialect get( SqlDialect sqlDialect ) {
		Dialect dialect = dialects.get( sqlDialect );
		if ( dialect == null && sqlDialect != null ) {
			dialect = create( sqlDialect );
			if ( dialect != null ) {
				dialects.put( sqlDialect, dialect );
			}
		}
		return dialect;
	}

}
