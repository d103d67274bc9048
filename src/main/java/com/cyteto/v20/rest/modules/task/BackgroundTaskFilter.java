package com.cyteto.v20.rest.modules.task;

import com.cyteto.v20.rest.entity.DefaultFilter;

import org.restlet.resource.ServerResource;

/**
 * Filter of the list of background tasks; all of them are listed, so there are no criteria.
 */
public class BackgroundTaskFilter extends DefaultFilter {

	public BackgroundTaskFilter( ServerResource resource ) {
		super( resource );
	}

}
