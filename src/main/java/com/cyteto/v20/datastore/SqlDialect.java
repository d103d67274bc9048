/*
 * Models a closed set of SQL dialect constants in a type-safe enumeration style. Each instance
 * takes an ordinal from a static counter in declaration order, and compareTo and readResolve use
 * it. VALS backs name lookup in forName and getAll. readResolve swaps deserialized copies for the
 * shared constants so that the identity checks in isSqlServer and isMySql still hold.
 */
package com.cyteto.v20.datastore;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;

public class SqlDialect implements Comparable<SqlDialect>, Serializable {

	private static final long serialVersionUID = -4376460606631309645L;

	private final String name;

	/**
	 * Each constructor call during class initialization bumps this, so ordinals follow declaration
	 * order: ACCESS 0, SQLSERVER 1, ORACLE 2, and so on up to PROGRESS 12 and SQLSERVER_NOBOOL 13.
	 */
	private static int nextOrdinal = 0;

	private final int ordinal = nextOrdinal++;

	private SqlDialect( String name ) {
		this.name = name;
	}

	public String getName() { return name; }

	@Override
	public String toString() {
	   return getName();
	}

	@Override
	public int compareTo( SqlDialect object ) {
		// Orders by ordinal, e.g. ORACLE (2) against MYSQL (5) gives -3, so ORACLE sorts first.
		// Ordinals are small, so the subtraction cannot overflow.
		return ordinal - object.ordinal;
	}

	public static final SqlDialect ACCESS = new SqlDialect( "ACCESS" );

	public static final SqlDialect SQLSERVER = new SqlDialect( "SQLSERVER" );

	public static final SqlDialect ORACLE = new SqlDialect( "ORACLE" );

	public static final SqlDialect INFORMIX = new SqlDialect( "INFORMIX" );

	@Deprecated
	public static final SqlDialect ORACLE_ODBC = new SqlDialect( "ORACLE_ODBC" );

	public static final SqlDialect MYSQL = new SqlDialect( "MYSQL" );

	public static final SqlDialect MYSQL5 = new SqlDialect( "MYSQL5" );

	public static final SqlDialect SQLSERVER7 = new SqlDialect( "SQLSERVER7" );

	/**
	 * Sql Server with JDBC connection.
	 */
	public static final SqlDialect SQLSERVER_JDBC = new SqlDialect( "SQLSERVER_JDBC" );

	public static final SqlDialect HSQLDB = new SqlDialect( "HSQLDB" );

	public static final SqlDialect H2 = new SqlDialect( "H2" );

	public static final SqlDialect SYBASE = new SqlDialect( "SYBASE" );

	public static final SqlDialect PROGRESS = new SqlDialect( "PROGRESS" );

	/**
	 * Treated as SQL Server by {@link #isSqlServer()}.
	 */
	@Deprecated
	public static final SqlDialect SQLSERVER_NOBOOL = new SqlDialect( "SQLSERVER_NOBOOL" );

	private static final SqlDialect[] VALS = {
		ACCESS,
		SQLSERVER,
		ORACLE,
		INFORMIX,
		ORACLE_ODBC,
		MYSQL,
		MYSQL5,
		SQLSERVER7,
		HSQLDB,
		SYBASE,
		PROGRESS,
		SQLSERVER_NOBOOL,
		SQLSERVER_JDBC,
		H2
	};

	private Object readResolve() throws ObjectStreamException {
		// Replace with own instance; VALS is not in ordinal order, so match by name first
		for ( SqlDialect dialect : VALS )
			if ( dialect.name.equals( name ) )
				return dialect;
		return VALS[ordinal];
	}

	/**
	 * The match is linear and case-sensitive, so "mysql" does not find MYSQL and throws
	 * ClassNotFoundException.
	 */
	public static SqlDialect forName( String name ) throws ClassNotFoundException {
		for ( int i=0; i<VALS.length; i++ )
			if ( VALS[i].name.equals(name) )
				return VALS[i];
		throw new ClassNotFoundException( "Invalid sql dialect: '" + name + "'" );
	}

	/**
	 * Returns all SQL dialects.
	 * @return all SQL dialects
	 */
	public static Collection<SqlDialect> getAll() {
		// Arrays.asList gives a fixed-size list view in VALS order, not declaration order.
		return Arrays.asList( VALS );
	}


	public boolean isSqlServer() {
		// Compares by identity, which relies on readResolve returning the shared constants after
		// deserialization.
		return this == SQLSERVER || this == SQLSERVER7 || this == SQLSERVER_JDBC || this == SQLSERVER_NOBOOL;
	}


	public boolean isMySql() {
		return this == MYSQL || this == MYSQL5;
	}


	/**
	 * Narrower than isMySql, which is also true for MYSQL.
	 */
	public boolean isMySql5() {
		return this == MYSQL5;
	}
}
