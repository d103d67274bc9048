package com.cyteto.v20.rest.modules.system;

import com.cyteto.bsm.api.rest.annotations.ApiNote;
import com.cyteto.v20.rest.entity.DefaultFilter;

import org.restlet.resource.ServerResource;

/**
 * Echoes are not listed, so there are no criteria.
 */
@ApiNote( "Filter criteria for echoes: none" )
public class EchoFilter extends DefaultFilter {

	public EchoFilter( ServerResource resource ) {
		super( resource );
	}

}
