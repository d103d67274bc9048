package com.cyteto.v20.datastore.caching;

/**
 * Precache of one transaction: documents read ahead in bulk while the transaction runs, so they
 * need not be loaded one by one. The transaction creates it on demand and drops it at its end.
 */
public class Precaching {

	public Precaching() {
	}

}
