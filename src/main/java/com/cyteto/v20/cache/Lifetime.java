package com.cyteto.v20.cache;

/**
 * How long cached data is kept.
 */
public enum Lifetime {

	/** Until the current transaction ends. */
	Transaction,

	/** As long as the view lives. */
	View,

	/** As long as the session (application) lives. */
	Session,

	/** As long as the server runs. */
	Runtime

}
