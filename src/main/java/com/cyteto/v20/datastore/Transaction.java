package com.cyteto.v20.datastore;

import com.cyteto.v20.ajax.ActionReply;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.WorkContext;
import com.cyteto.v20.datastore.caching.Precaching;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.figures.FigureExplainer;
import com.cyteto.v20.trace.SessionTrace;
import com.cyteto.v20.trace.Tracing;
import com.cyteto.v20.trace.TransactionTrace;
import com.cyteto.v20.util.NumberUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A <code>Transaction</code> is created at the beginning of a
 * transaction. For nested calls it is possible to store information
 * in this object instead of class variables.
 * <p>
 * If a subclassed transaction object is not convenient, it is possible to
 * store values by using the <code>put</code> and <code>get</code> methods.
 * The key should be a private non-static inner class. This ensures unique
 * keys and prevents own class variables.
 */
public class Transaction {

	/**
	 * Contains process+key specific data. Initialized lazily.
	 */
	protected Map<String,Object> context;

	/**
	 * Shared by all instances. They hold the timestamp of the most recently created transaction
	 * and the count within that millisecond.
	 */
	private static long globalLastTimestamp = -1;
	private static int globalTimestampConsecutiveNumber = 0;
	private int transactionTimestampConsecutiveNumber = 0;
	private long timestamp;

	private int counter = 0;
	private int subTransaction = 0;
	/**
	 * A docstore may keep track of all docs being deleted to prevent reentrant functions, which
	 * would fail, if doc not yet deleted.
	 */
	private Set<DocumentLink> deleting;

	/**
	 * A docstore may keep objects here as hard references for the lifetime of the transaction.
	 */
	private List<Object> hardReferences;

	@Deprecated
	private String name;

	private boolean running;

	public static int concurrentTransactions = 0;
	public static int maxConcurrentTransactions = 0;

	/**
	 * Optional reply attached to this transaction.
	 */
	private ActionReply actionReply;



	/**
	 * Only used, if tracing is on!
	 */
	public TransactionTrace transactionTrace;

	private FigureExplainer figureExplainer;

	private boolean stoppable = true;

	private final long transactionId;

	private static AtomicLong transactionIds = new AtomicLong( -1 );

	/**
	 * When run within a servlet, the transaction holds a reference to the WorkContext.
	 * A reference may also be present when not in a servlet, e.g. for background processes or in tests.
	 */
	private WorkContext workContext;


	private Precaching precaching;


	public Transaction( String name, SessionTrace sessionTrace, long timestamp ) {
		this.name = name;
		this.timestamp = timestamp;
		// Must run after timestamp is assigned, because it compares this instance's timestamp with
		// the global one.
		updateLastTimestampAndIncreaseNumber();
		// Counts live transactions. markFinished decrements it once per instance, guarded by
		// running.
		concurrentTransactions++;
		if( concurrentTransactions > maxConcurrentTransactions ) maxConcurrentTransactions = concurrentTransactions;
		running = true;
		if ( Tracing.active )
			transactionTrace = Tracing.startTransaction( sessionTrace, name, null, timestamp );

		transactionId = transactionIds.updateAndGet( NumberUtils.INCREMENT_POSITIVE_AND_WRAP );
	}

	/**
	 * Compares only with the last timestamp seen. Timestamps 1000, 1000, 1001 get 0, 1, 0, while
	 * 1000, 999, 1000 get 0, 0, 0.
	 */
	private synchronized void updateLastTimestampAndIncreaseNumber() {
		if ( globalLastTimestamp == timestamp ) {
			globalTimestampConsecutiveNumber++;
		} else {
			globalLastTimestamp = timestamp;
			globalTimestampConsecutiveNumber = 0;
		}
		transactionTimestampConsecutiveNumber = globalTimestampConsecutiveNumber;
	}


	public String createTimestampStringWithNumber() {
		StringBuilder sb = new StringBuilder();
		// For example, the second transaction in millisecond 1000 gives "1000-1".
		sb.append( timestamp ).append( "-" ).append( transactionTimestampConsecutiveNumber );
		return sb.toString();
	}

	/**
	 * If multiple instances are created within same millisecond, this
	 * number gives a unique identification.
	 * First instance creates 0, then 1 etc.
	 * @return the number of instance creation within this millisecond
	 */
	public int getTimestampConsecutiveNumber() {
		return transactionTimestampConsecutiveNumber;
	}


	/**
	 * Returns the timestamp given at creation, i.e. when the transaction started.
	 *
	 * @return time at transaction start in milliseconds
	 */
	public long getTimestamp() {
		return timestamp;
	}

	public int count() {
		return ++counter;
	}

	public int getCounter() {
		return counter;
	}

	public int newSubTransaction() {
		return ++subTransaction;
	}

	public int getSubTransaction() {
		return subTransaction;
	}

	/**
	 * Stores a value for a given process and key. If they have already
	 * been used, the value is updated.
	 * The purpose of this method is to store information in a transaction object
	 * local to the process. This object gets garbage collected, when the
	 * transaction ends.
	 * @param process the process to be stored for (the object where put is called, typically <code>this</code>)
	 * @param key a key to identify the data, typically this is a private inner class of the process
	 * @param data the data to be stored
	 */
	public void put( Object process, Object key, Object data ) {
		if ( context == null ) context = new HashMap<>();
		// Entries are keyed only by the two hash codes, e.g. "17:5". Any objects with the same
		// hash codes address the same entry.
		context.put( "" + process.hashCode() +":"+key.hashCode(), data );
	}

	/**
	 * Returns the data associated with the given process and key.
	 * @param process the process to be used to retrieve data for (typically "this")
	 * @param key the key to retrieve data for
	 * @return the data stored in this transaction. Returns null if not found.
	 */
	public <T> T get( Object process, Object key ) {
		// Unchecked cast, so a caller expecting a different type gets a ClassCastException at its
		// assignment.
		if ( context == null ) return null;
		return (T)context.get( "" + process.hashCode() +":"+key.hashCode() );
	}

	/**
	 * Removes data associated with the given process and key.
	 * @param process the process to be used to retrieve data for (typically "this")
	 * @param key the key to retrieve data for
	 */
	public void remove( Object process, Object key ) {
		if ( context == null ) return;
		context.remove( "" + process.hashCode() +":"+key.hashCode() );
	}

	/**
	 * Returns the number of objects stored in the transaction for all given processes and keys.
	 * Returns the size of the context map.
	 * @return the number of objects stored in this transaction
	 */
	public int size() {
		return context == null ? 0 : context.size();
	}

	/**
	 * Informs the transaction, that this document is currently under deletion. This
	 * makes subsequent calls to {@link #getDeleting} return true for that document.
	 * This is e.g. used by the docstore to detect reentrant calls which need to return
	 * data as though it was already deleted.
	 * @param document the document to mark under deletion
	 */
	public void setDeleting( Document document ) {
		if ( deleting == null ) deleting = new HashSet<>();
		// Stores the link rather than the document, so later lookups match by link equality.
		deleting.add( document.createDocumentLink() );
	}


	public boolean getDeleting( DocumentLink link ) {
		return deleting != null && deleting.contains( link );
	}


	public boolean getDeleting( Document document ) {
		return deleting != null && deleting.contains( new DocumentLink( document ) );
	}


	/**
	 * Nothing here ever removes entries, so the objects stay reachable as long as this transaction
	 * is.
	 */
	public void keepReferenced( Object object ) {
		if ( hardReferences == null ) hardReferences = new ArrayList<>();
		hardReferences.add( object );
	}


	/**
	 * The deprecated document methods do nothing, and getDocument always returns null.
	 */
	@Deprecated
	public void putDocument( String clientId, Document document ) {}

	@Deprecated
	public void removeDocument( String clientId, DocumentLink link ) {}


	@Deprecated
	public Document getDocument( String clientId, DocumentLink link ) {
		return null;
	}


	@Override
	protected void finalize() throws Throwable {
		markFinished();
	}


	/**
	 * Safe to call repeatedly: the trace ends once and the concurrency count drops once.
	 */
	public void markFinished() {
		if ( transactionTrace != null ) {
			Tracing.endTransaction( transactionTrace, System.currentTimeMillis() );
			transactionTrace = null;
		}
		if ( running ) {
			concurrentTransactions--;
			running = false;
		}

	}


	public String toString() {
		StringBuffer result = new StringBuffer();
		result.append( "Transaction" );
		result.append( ' ' );
		result.append( name );
		result.append( ' ' );

		result.append( "running: " );
		result.append( running );
		result.append( ' ' );

		result.append( "timestamp: " );
		result.append( timestamp );
		result.append( ' ' );

		result.append( "concurrent now/max: " );
		result.append( concurrentTransactions );
		result.append( '/' );
		result.append( maxConcurrentTransactions );
		return result.toString();
	}


	public long getLapTime() {
		return System.currentTimeMillis() - timestamp;
	}


	public void printLapTime( String text ) {
		System.out.println( text + " " + getLapTime() );
	}


	public void logLapTime( String text ) {
		BsmLogger.logger.fatal( text + " " + getLapTime() );
	}


	/**
	 * Uses the current thread as process, so the same calling thread
	 * must be used to retrieve the data.
	 *
	 * Can be used only for data synchronously retrieved.
	 * @param key key
	 * @param <T> data
	 * @return data or null, if key was not stored before
	 */
	public <T> T get( String key ) {
		// Uses the current thread as the process, so data put from another thread is not found.
		return get( Thread.currentThread(), key );
	}


	/**
	 * Uses the current thread as process, so the same calling thread
	 * must be used to retrieve the data.
	 *
	 * Can be used to store only data synchronously retrieved.
	 * @param key key
	 * @param data data
	 */
	public void put( String key, Object data ) {
		put( Thread.currentThread(), key, data );
	}


	public WorkContext getWorkContext() {
		return workContext;
	}


	public void setWorkContext( WorkContext workContext ) {
		this.workContext = workContext;
	}


	public ActionReply getActionReply() {
		return actionReply;
	}


	public void setActionReply( ActionReply actionReply ) {
		this.actionReply = actionReply;
	}


	public void remove( String key ) {
		remove( Thread.currentThread(), key );
	}


	public void setPrecaching( Precaching precaching ) {
		this.precaching = precaching;
	}


	public Precaching getPrecaching( boolean create ) {
		// Creates the precache only when create is true. Otherwise the result may be null.
		if ( precaching == null && create ) precaching = new Precaching();
		return precaching;
	}


	/**
	 * Gets an optional precache.
	 *
	 * To create one, use {@link #getPrecaching(boolean)} with <code>true</code>.
	 *
	 * @return an existing precache or null
	 */
	public Precaching getPrecaching() {
		return precaching;
	}


	public String getName() {
		return name;
	}


	public FigureExplainer getFigureExplainer() {
		// Created on first access and kept for the rest of the transaction.
		if ( figureExplainer == null ) figureExplainer = new FigureExplainer();
		return figureExplainer;
	}


	public boolean isStoppable() {
		return stoppable;
	}


	public void setStoppable( boolean stoppable ) {
		this.stoppable = stoppable;
	}


	/**
	 * The transaction ID is unique for one runtime. The IDs start with 0 and are likely to wrap around
	 * after 2^^63 transactions. After a runtime terminates, the IDs start with 0 again.
	 *
	 * @return the unique identifier of this transaction
	 */
	public long getTransactionId() {
		return transactionId;
	}


	/**
	 * Only transactions created after the reset see the restarted sequence.
	 */
	protected static void resetTransactionIds() {
		transactionIds = new AtomicLong( -1 );
	}

}
