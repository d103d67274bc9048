package com.cyteto.v20.trace;

/**
 * The trace record of one SQL statement of a datastore action.
 */
public class SqlTrace {

	private static final String KIND = "SQL";

	public long id;
	public long datastoreId;
	public long start;
	public long duration;
	public String action;
	/**
	 * The statement.
	 */
	public String detailInfo;

	DatastoreTrace datastore;


	String format() {
		return Tracing.format( KIND, id, datastoreId, start, duration, action, detailInfo );
	}


	/**
	 * Reads a line of the trace file.
	 *
	 * @return the statement of the line, or null if the line holds no statement
	 */
	public SqlTrace parse( String line ) {
		String[] f = Tracing.fields( line, KIND, 6 );
		if ( f == null ) return null;
		try {
			SqlTrace ret = new SqlTrace();
			ret.id = Long.parseLong( f[0] );
			ret.datastoreId = Long.parseLong( f[1] );
			ret.start = Long.parseLong( f[2] );
			ret.duration = Long.parseLong( f[3] );
			ret.action = f[4];
			ret.detailInfo = f[5];
			return ret;
		}
		catch ( NumberFormatException ex ) {
			return null;
		}
	}

}
