package com.cyteto.v20.trace;

import com.cyteto.v20.application.Fullname;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Records how long sessions, transactions, computations, datastore actions and SQL statements take
 * and writes one line per finished record to a trace file, which TracingUtils imports into H2.
 * Only one trace runs at a time. Each line starts with the record kind, followed by the fields,
 * separated by tabs.
 */
public class Tracing {

	/**
	 * True while a trace runs; the start and end methods are called only then.
	 */
	public static volatile boolean active = false;

	private static final File TRACE_DIR = new File( Fullname.fullname( "logs/traces" ) );

	private static final AtomicLong ids = new AtomicLong();

	private static PrintWriter out;
	private static File file;
	private static boolean trackStack;


	/**
	 * Starts a trace into a new file of logs/traces.
	 *
	 * @param trackStack record the stack trace of every computation and datastore action
	 * @return the trace file
	 */
	public static synchronized File start( boolean trackStack ) {
		TRACE_DIR.mkdirs();
		file = new File( TRACE_DIR, "trace-" + System.currentTimeMillis() + ".bsmtrace" );
		try {
			// The file is read back with the platform charset, so it is written with it too.
			out = new PrintWriter( new OutputStreamWriter( new FileOutputStream( file ), Charset.defaultCharset() ) );
		}
		catch ( IOException ex ) {
			throw new RuntimeException( "Cannot create trace file " + file, ex );
		}
		Tracing.trackStack = trackStack;
		active = true;
		return file;
	}


	/**
	 * Ends the trace. Records that end later are not written.
	 *
	 * @return the trace file, or null if no trace ran
	 */
	public static synchronized File stop() {
		active = false;
		if ( out != null ) {
			out.close();
			out = null;
		}
		return file;
	}


	public static SessionTrace startSession( String clientId, int userId, long time ) {
		SessionTrace session = new SessionTrace();
		session.id = ids.incrementAndGet();
		session.start = time;
		session.clientId = clientId;
		session.userId = userId;
		return session;
	}


	public static void endSession( SessionTrace session, long time ) {
		if ( session == null ) return;
		session.duration = time - session.start;
		write( session.format() );
	}


	public static TransactionTrace startTransaction( SessionTrace session, String action, String detailInfo, long time ) {
		TransactionTrace transaction = new TransactionTrace();
		transaction.id = ids.incrementAndGet();
		transaction.session = session;
		transaction.sessionId = session == null ? 0 : session.id;
		transaction.start = time;
		transaction.action = action;
		transaction.detailInfo = detailInfo;
		return transaction;
	}


	public static void endTransaction( TransactionTrace transaction, long time ) {
		if ( transaction == null ) return;
		transaction.duration = time - transaction.start;
		SessionTrace session = transaction.session;
		if ( session != null ) {
			synchronized ( session ) {
				session.transactionTime += transaction.duration;
				session.transactionCount++;
			}
		}
		write( transaction.format() );
	}


	/**
	 * The computation becomes the current one of the transaction until it ends.
	 */
	public static ComputationTrace startComputation( TransactionTrace transaction, String action, String detailInfo, long time ) {
		ComputationTrace computation = new ComputationTrace();
		computation.id = ids.incrementAndGet();
		computation.transaction = transaction;
		computation.transactionId = transaction == null ? 0 : transaction.id;
		computation.start = time;
		computation.action = action;
		computation.detailInfo = detailInfo;
		computation.stackTrace = stackTrace();
		if ( transaction != null ) {
			computation.previous = transaction.currentComputation;
			transaction.currentComputation = computation;
		}
		return computation;
	}


	public static void endComputation( ComputationTrace computation, long time ) {
		if ( computation == null ) return;
		computation.duration = time - computation.start;
		TransactionTrace transaction = computation.transaction;
		if ( transaction != null ) {
			if ( transaction.currentComputation == computation ) {
				transaction.currentComputation = computation.previous;
			}
			synchronized ( transaction ) {
				transaction.computationTime += computation.duration;
				transaction.computationCount++;
			}
			SessionTrace session = transaction.session;
			if ( session != null ) {
				synchronized ( session ) {
					session.computationTime += computation.duration;
					session.computationCount++;
				}
			}
		}
		write( computation.format() );
	}


	public static DatastoreTrace startDatastore( ComputationTrace computation, String action, String detailInfo, long time ) {
		DatastoreTrace datastore = new DatastoreTrace();
		datastore.id = ids.incrementAndGet();
		datastore.computation = computation;
		datastore.computationId = computation == null ? 0 : computation.id;
		datastore.start = time;
		datastore.action = action;
		datastore.detailInfo = detailInfo;
		datastore.stackTrace = stackTrace();
		return datastore;
	}


	public static void endDatastore( DatastoreTrace datastore, long time ) {
		if ( datastore == null ) return;
		datastore.duration = time - datastore.start;
		ComputationTrace computation = datastore.computation;
		if ( computation != null ) {
			synchronized ( computation ) {
				computation.datastoreTime += datastore.duration;
				computation.datastoreCount++;
			}
			TransactionTrace transaction = computation.transaction;
			if ( transaction != null ) {
				synchronized ( transaction ) {
					transaction.datastoreTime += datastore.duration;
					transaction.datastoreCount++;
				}
				SessionTrace session = transaction.session;
				if ( session != null ) {
					synchronized ( session ) {
						session.datastoreTime += datastore.duration;
						session.datastoreCount++;
					}
				}
			}
		}
		write( datastore.format() );
	}


	public static SqlTrace startSql( DatastoreTrace datastore, String action, String detailInfo, long time ) {
		SqlTrace sql = new SqlTrace();
		sql.id = ids.incrementAndGet();
		sql.datastore = datastore;
		sql.datastoreId = datastore == null ? 0 : datastore.id;
		sql.start = time;
		sql.action = action;
		sql.detailInfo = detailInfo;
		return sql;
	}


	/**
	 * The time counts for the datastore action and every record above it.
	 */
	public static void endSql( SqlTrace sql, long time ) {
		if ( sql == null ) return;
		sql.duration = time - sql.start;
		DatastoreTrace datastore = sql.datastore;
		if ( datastore != null ) {
			synchronized ( datastore ) {
				datastore.sqlTime += sql.duration;
				datastore.sqlCount++;
			}
			ComputationTrace computation = datastore.computation;
			if ( computation != null ) {
				synchronized ( computation ) {
					computation.sqlTime += sql.duration;
					computation.sqlCount++;
				}
				TransactionTrace transaction = computation.transaction;
				if ( transaction != null ) {
					synchronized ( transaction ) {
						transaction.sqlTime += sql.duration;
						transaction.sqlCount++;
					}
					SessionTrace session = transaction.session;
					if ( session != null ) {
						synchronized ( session ) {
							session.sqlTime += sql.duration;
							session.sqlCount++;
						}
					}
				}
			}
		}
		write( sql.format() );
	}


	private static synchronized void write( String line ) {
		if ( out != null ) {
			out.println( line );
			out.flush();
		}
	}


	private static String stackTrace() {
		if ( !trackStack ) {
			return null;
		}
		StringWriter s = new StringWriter();
		new Throwable().printStackTrace( new PrintWriter( s ) );
		return s.toString();
	}


	// --- the line format, shared by the record classes


	/**
	 * The kind, then each field as text. Text fields have backslash, tab and line breaks escaped,
	 * and null is written as \0.
	 */
	static String format( String kind, Object... fields ) {
		StringBuilder line = new StringBuilder( kind );
		for ( Object field : fields ) {
			line.append( '\t' );
			if ( field == null ) {
				line.append( "\\0" );
			} else {
				String s = field.toString();
				for ( int i = 0; i < s.length(); i++ ) {
					char c = s.charAt( i );
					switch ( c ) {
						case '\\': line.append( "\\\\" ); break;
						case '\t': line.append( "\\t" ); break;
						case '\n': line.append( "\\n" ); break;
						case '\r': line.append( "\\r" ); break;
						default: line.append( c );
					}
				}
			}
		}
		return line.toString();
	}


	/**
	 * The fields of a line of the given kind, unescaped, or null if the line is of another kind or
	 * has another number of fields.
	 */
	static String[] fields( String line, String kind, int count ) {
		if ( line == null || !line.startsWith( kind + "\t" ) ) {
			return null;
		}
		String[] parts = line.split( "\t", -1 );
		if ( parts.length != count + 1 ) {
			return null;
		}
		String[] ret = new String[count];
		for ( int k = 0; k < count; k++ ) {
			String part = parts[k + 1];
			if ( part.equals( "\\0" ) ) {
				continue;
			}
			StringBuilder s = new StringBuilder();
			for ( int i = 0; i < part.length(); i++ ) {
				char c = part.charAt( i );
				if ( c == '\\' && i + 1 < part.length() ) {
					char n = part.charAt( ++i );
					s.append( n == 't' ? '\t' : n == 'n' ? '\n' : n == 'r' ? '\r' : n );
				} else {
					s.append( c );
				}
			}
			ret[k] = s.toString();
		}
		return ret;
	}

}
