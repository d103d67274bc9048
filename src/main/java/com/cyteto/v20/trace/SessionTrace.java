package com.cyteto.v20.trace;

/**
 * The trace record of a session, with the summed times and counts of its transactions,
 * computations, datastore actions and SQL statements.
 */
public class SessionTrace {

	private static final String KIND = "SESSION";

	public long id;
	public long start;
	public long duration;
	public long transactionTime;
	public int transactionCount;
	public long computationTime;
	public int computationCount;
	public long datastoreTime;
	public int datastoreCount;
	public long sqlTime;
	public int sqlCount;
	public String clientId;
	public int userId;


	String format() {
		return Tracing.format( KIND, id, start, duration, transactionTime, transactionCount,
				computationTime, computationCount, datastoreTime, datastoreCount, sqlTime, sqlCount,
				clientId, userId );
	}


	/**
	 * Reads a line of the trace file.
	 *
	 * @return the session of the line, or null if the line holds no session
	 */
	public SessionTrace parse( String line ) {
		String[] f = Tracing.fields( line, KIND, 13 );
		if ( f == null ) return null;
		try {
			SessionTrace ret = new SessionTrace();
			ret.id = Long.parseLong( f[0] );
			ret.start = Long.parseLong( f[1] );
			ret.duration = Long.parseLong( f[2] );
			ret.transactionTime = Long.parseLong( f[3] );
			ret.transactionCount = Integer.parseInt( f[4] );
			ret.computationTime = Long.parseLong( f[5] );
			ret.computationCount = Integer.parseInt( f[6] );
			ret.datastoreTime = Long.parseLong( f[7] );
			ret.datastoreCount = Integer.parseInt( f[8] );
			ret.sqlTime = Long.parseLong( f[9] );
			ret.sqlCount = Integer.parseInt( f[10] );
			ret.clientId = f[11];
			ret.userId = Integer.parseInt( f[12] );
			return ret;
		}
		catch ( NumberFormatException ex ) {
			return null;
		}
	}

}
