package com.cyteto.v20.datastore;

/**
 * Encapsulates information about stopped datastore events, so that the events
 * can be restarted later.
 */
public class StopEvents {

	private Datastore datastore;

	private boolean activatedBefore;

	public StopEvents( Datastore datastore, boolean activatedBefore ) {
		this.datastore = datastore;
		this.activatedBefore = activatedBefore;
	}

	/**
	 * Hands this object back to the datastore, which turns the events on again if they were on
	 * when this stop was taken. Returns the datastore's result.
	 */
	public boolean restart() {
		return datastore.restartEvents( this );
	}

	public boolean wereActivatedBefore() {
		return activatedBefore;
	}
}
