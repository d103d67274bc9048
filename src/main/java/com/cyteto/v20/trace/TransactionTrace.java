package com.cyteto.v20.trace;

/**
 * The trace record of a transaction of a session, with the summed times and counts of its
 * computations, datastore actions and SQL statements.
 */
public class TransactionTrace {

	private static final String KIND = "TRANSACTION";

	public long id;
	public long sessionId;
	public long start;
	public long duration;
	public long computationTime;
	public int computationCount;
	public long datastoreTime;
	public int datastoreCount;
	public long sqlTime;
	public int sqlCount;
	public String action;
	public String detailInfo;

	/**
	 * The innermost computation that runs, or null; datastore actions are counted for it.
	 */
	public ComputationTrace currentComputation;

	SessionTrace session;


	String format() {
		return Tracing.format( KIND, id, sessionId, start, duration, computationTime, computationCount,
				datastoreTime, datastoreCount, sqlTime, sqlCount, action, detailInfo );
	}


	/**
	 * Reads a line of the trace file.
	 *
	 * @return the transaction of the line, or null if the line holds no transaction
	 */
	public TransactionTrace parse( String line ) {
		String[] f = Tracing.fields( line, KIND, 12 );
		if ( f == null ) return null;
		try {
			TransactionTrace ret = new TransactionTrace();
			ret.id = Long.parseLong( f[0] );
			ret.sessionId = Long.parseLong( f[1] );
			ret.start = Long.parseLong( f[2] );
			ret.duration = Long.parseLong( f[3] );
			ret.computationTime = Long.parseLong( f[4] );
			ret.computationCount = Integer.parseInt( f[5] );
			ret.datastoreTime = Long.parseLong( f[6] );
			ret.datastoreCount = Integer.parseInt( f[7] );
			ret.sqlTime = Long.parseLong( f[8] );
			ret.sqlCount = Integer.parseInt( f[9] );
			ret.action = f[10];
			ret.detailInfo = f[11];
			return ret;
		}
		catch ( NumberFormatException ex ) {
			return null;
		}
	}

}
