package com.cyteto.v20.rest.entity;

import org.restlet.resource.ServerResource;

/**
 * Base of the filters of list calls. A filter is built from the query of the resource that
 * serves the call; each subclass reads its own criteria from it.
 */
public abstract class DefaultFilter {

	/**
	 * The query parameters common to all entities (bsmExtraFields) are read by the resource, so
	 * nothing is taken here.
	 */
	public DefaultFilter( ServerResource resource ) {
	}

}
