package com.cyteto.v20.trace;

/**
 * The trace record of a datastore action, such as loading or saving a document, with the summed
 * time and count of its SQL statements.
 */
public class DatastoreTrace {

	private static final String KIND = "DATASTORE";

	public long id;
	public long computationId;
	public long start;
	public long duration;
	public long sqlTime;
	public int sqlCount;
	public String action;
	public String detailInfo;
	public String stackTrace;

	ComputationTrace computation;


	String format() {
		return Tracing.format( KIND, id, computationId, start, duration, sqlTime, sqlCount, action,
				detailInfo, stackTrace );
	}


	/**
	 * Reads a line of the trace file.
	 *
	 * @return the datastore action of the line, or null if the line holds none
	 */
	public DatastoreTrace parse( String line ) {
		String[] f = Tracing.fields( line, KIND, 9 );
		if ( f == null ) return null;
		try {
			DatastoreTrace ret = new DatastoreTrace();
			ret.id = Long.parseLong( f[0] );
			ret.computationId = Long.parseLong( f[1] );
			ret.start = Long.parseLong( f[2] );
			ret.duration = Long.parseLong( f[3] );
			ret.sqlTime = Long.parseLong( f[4] );
			ret.sqlCount = Integer.parseInt( f[5] );
			ret.action = f[6];
			ret.detailInfo = f[7];
			ret.stackTrace = f[8];
			return ret;
		}
		catch ( NumberFormatException ex ) {
			return null;
		}
	}

}
