package com.cyteto.v20.datastore;

import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.TimeoutException;

import java.util.HashMap;
import java.util.Map;

/**
 * Serializes the changes made to one document. A thread enters with the document's key before
 * it writes and leaves afterwards; another thread entering with an equal key waits until then.
 * The same thread may enter a key more than once and must leave it as often.
 */
public class Atomicity {

	/**
	 * The keys currently held, with the holding thread and its entry count.
	 */
	private static final Map<Object, Holder> held = new HashMap<Object, Holder>();

	/**
	 * How long a thread waits for a key held by another thread, in milliseconds.
	 */
	private static final long TIMEOUT = 60000;

	private static class Holder {
		private final Thread thread;
		private int count;

		private Holder( Thread thread ) {
			this.thread = thread;
		}
	}

	private Atomicity() {
	}

	/**
	 * Waits until no other thread holds the key, then holds it for the current thread.
	 *
	 * @throws TimeoutException if another thread still holds the key after the timeout
	 */
	public static void enter( Object key ) throws TimeoutException {
		Thread current = Thread.currentThread();
		long end = System.currentTimeMillis() + TIMEOUT;
		synchronized( held ) {
			Holder holder = held.get( key );
			while ( holder != null && holder.thread != current ) {
				long left = end - System.currentTimeMillis();
				if ( left <= 0 ) {
					throw new TimeoutException( new LocalizedString( "Error", "Timeout waiting for document '$0'", key ) );
				}
				try {
					held.wait( left );
				}
				catch( InterruptedException ex ) {
					current.interrupt();
					throw new DatastoreRuntimeException( ex );
				}
				holder = held.get( key );
			}
			if ( holder == null ) {
				holder = new Holder( current );
				held.put( key, holder );
			}
			holder.count++;
		}
	}

	/**
	 * Gives up one entry of the current thread; the key is free again after the last one. A key
	 * that the current thread does not hold is left alone.
	 */
	public static void leave( Object key ) {
		synchronized( held ) {
			Holder holder = held.get( key );
			if ( holder != null && holder.thread == Thread.currentThread() ) {
				holder.count--;
				if ( holder.count <= 0 ) {
					held.remove( key );
					held.notifyAll();
				}
			}
		}
	}
}
