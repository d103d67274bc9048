package com.cyteto.v20.rest.modules.task;

import com.cyteto.v20.rest.entity.DefaultFilter;

import org.restlet.resource.ServerResource;

/**
 * Filter of the list of JVM threads; all of them are listed, so there are no criteria.
 */
public class JvmThreadFilter extends DefaultFilter {

	public JvmThreadFilter( ServerResource resource ) {
		super( resource );
	}

}
