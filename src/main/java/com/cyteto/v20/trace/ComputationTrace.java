package com.cyteto.v20.trace;

/**
 * The trace record of a computation within a transaction, such as a figure calculation, with the
 * summed times and counts of its datastore actions and SQL statements.
 */
public class ComputationTrace {

	private static final String KIND = "COMPUTATION";

	public long id;
	public long transactionId;
	public long start;
	public long duration;
	public long datastoreTime;
	public int datastoreCount;
	public long sqlTime;
	public int sqlCount;
	public String action;
	public String detailInfo;
	public String stackTrace;

	TransactionTrace transaction;
	/**
	 * The computation that was current before this one started.
	 */
	ComputationTrace previous;


	String format() {
		return Tracing.format( KIND, id, transactionId, start, duration, datastoreTime, datastoreCount,
				sqlTime, sqlCount, action, detailInfo, stackTrace );
	}


	/**
	 * Reads a line of the trace file.
	 *
	 * @return the computation of the line, or null if the line holds no computation
	 */
	public ComputationTrace parse( String line ) {
		String[] f = Tracing.fields( line, KIND, 11 );
		if ( f == null ) return null;
		try {
			ComputationTrace ret = new ComputationTrace();
			ret.id = Long.parseLong( f[0] );
			ret.transactionId = Long.parseLong( f[1] );
			ret.start = Long.parseLong( f[2] );
			ret.duration = Long.parseLong( f[3] );
			ret.datastoreTime = Long.parseLong( f[4] );
			ret.datastoreCount = Integer.parseInt( f[5] );
			ret.sqlTime = Long.parseLong( f[6] );
			ret.sqlCount = Integer.parseInt( f[7] );
			ret.action = f[8];
			ret.detailInfo = f[9];
			ret.stackTrace = f[10];
			return ret;
		}
		catch ( NumberFormatException ex ) {
			return null;
		}
	}

}
