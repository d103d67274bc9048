package com.cyteto.v20.rest.modules.task;

import com.cyteto.v20.rest.entity.DefaultFilter;

import org.restlet.resource.ServerResource;

/**
 * Filter of the list of user transaction infos; all of them are listed, so there are no criteria.
 */
public class UserTransactionInfoFilter extends DefaultFilter {

	public UserTransactionInfoFilter( ServerResource resource ) {
		super( resource );
	}

}
