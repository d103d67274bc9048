package com.cyteto.v20.trace;

import com.cyteto.v20.ajax.drill.DrillData;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Drill-down through the trace data imported into H2: the sessions, then the transactions of a
 * session, the computations of a transaction, the datastore actions of a computation and the SQL
 * statements of a datastore action, each sorted by duration, longest first.
 */
public class H2TraceDrill implements DrillData {

	/**
	 * The table shown for each sub page, the column that links it to its parent, and the sub page
	 * that a row leads to.
	 */
	private static final String[][] LEVELS = {
		// sub, table, parent column, next sub
		{ "page", "Session", null, "transactions" },
		{ "transactions", "Transaction", "SessionId", "computations" },
		{ "computations", "Computation", "TransactionId", "datastores" },
		{ "datastores", "Datastore", "ComputationId", "sqls" },
		{ "sqls", "Sql", "DatastoreId", null },
	};


	@Override
	public void drill( String sub, Map<String, String[]> parameters, PrintWriter out ) throws Exception {

		String[] level = LEVELS[0];
		for ( String[] l : LEVELS ) {
			if ( l[0].equals( sub ) ) {
				level = l;
			}
		}
		String drillId = parameter( parameters, "drillId" );
		String parentId = parameter( parameters, "id" );

		// Table and column names come from the fixed list above; the id is a parameter.
		String sql = "SELECT * FROM " + level[1];
		if ( level[2] != null ) {
			sql += " WHERE " + level[2] + " = ?";
		}
		sql += " ORDER BY Duration DESC";

		out.println( "<html><body>" );
		out.println( "<h2>" + level[1] + ( parentId != null ? " (" + escape( parentId ) + ")" : "" ) + "</h2>" );

		Connection connection = TracingUtils.getStandardH2Connection();
		try {
			PreparedStatement statement = connection.prepareStatement( sql );
			if ( level[2] != null ) {
				statement.setLong( 1, parentId == null ? 0 : Long.parseLong( parentId ) );
			}
			ResultSet rs = statement.executeQuery();
			ResultSetMetaData meta = rs.getMetaData();

			out.println( "<table border=\"1\"><tr>" );
			for ( int i = 1; i <= meta.getColumnCount(); i++ ) {
				out.println( "<th>" + escape( meta.getColumnName( i ) ) + "</th>" );
			}
			out.println( "</tr>" );
			while ( rs.next() ) {
				out.println( "<tr>" );
				for ( int i = 1; i <= meta.getColumnCount(); i++ ) {
					String value = escape( rs.getString( i ) );
					// The id leads to the records of the next level.
					if ( level[3] != null && "ID".equalsIgnoreCase( meta.getColumnName( i ) ) ) {
						value = "<a href=\"?cmd=drill&sub=" + level[3] + "&drillId=" + escape( drillId )
							+ "&id=" + value + "\">" + value + "</a>";
					}
					out.println( "<td>" + value + "</td>" );
				}
				out.println( "</tr>" );
			}
			out.println( "</table>" );
			rs.close();
			statement.close();
		}
		finally {
			connection.close();
		}
		out.println( "</body></html>" );
	}


	private static String parameter( Map<String, String[]> parameters, String name ) {
		String[] values = parameters == null ? null : parameters.get( name );
		return values == null || values.length == 0 ? null : values[0];
	}


	private static String escape( String text ) {
		return text == null ? "" : StringEscapeUtils.escapeHtml4( text );
	}

}
