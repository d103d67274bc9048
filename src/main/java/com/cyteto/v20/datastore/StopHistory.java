package com.cyteto.v20.datastore;

/**
 * Encapsulates information about a stopped history, so that the history
 * can be restarted later.
 */
public class StopHistory {

	private Datastore datastore;

	private boolean activatedBefore;

	public StopHistory( Datastore datastore, boolean activatedBefore ) {
		this.datastore = datastore;
		this.activatedBefore = activatedBefore;
	}

	/**
	 * Hands this object back to the datastore, which can use wasActivatedBefore to restore the
	 * earlier state. Returns the datastore's result.
	 */
	public boolean restart() {
		return datastore.restartHistory( this );
	}

	public boolean wasActivatedBefore() {
		return activatedBefore;
	}
}
