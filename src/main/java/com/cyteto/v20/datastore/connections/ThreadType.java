package com.cyteto.v20.datastore.connections;

/**
 * Type of a tuning test thread.
 *
 */
public enum ThreadType {

	Update,
	
	Query

}
