/*
 * Reuses every mapping and statement builder of SybaseDialect, changing only the type constant it
 * reports.
 */
package com.cyteto.v20.datastore.sql.dialects;

import com.cyteto.v20.datastore.SqlDialect;

@Deprecated
public class SqlServerNoBoolDialect extends SybaseDialect {

	private static final long serialVersionUID = 1L;


	@Override
	public SqlDialect getType() {
		return SqlDialect.SQLSERVER_NOBOOL;
	}

}
