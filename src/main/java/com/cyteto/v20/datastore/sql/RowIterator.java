package com.cyteto.v20.datastore.sql;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Receives the rows of a select statement, one at a time (see SqlUtils.loadData).
 */
public interface RowIterator {

	/**
	 * @param row Number of the row, counted from 0.
	 * @param resultSet The result set, positioned on the row.
	 */
	void iterate( int row, ResultSet resultSet ) throws SQLException;

}
