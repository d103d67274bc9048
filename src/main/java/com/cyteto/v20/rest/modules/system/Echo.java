package com.cyteto.v20.rest.modules.system;

import com.cyteto.bsm.api.rest.annotations.ApiNote;

/**
 * Answer of the echo call, which tests that the API can be reached.
 */
@ApiNote( "Echo of an id, to test the API" )
public class Echo {

	private String id;

	private String echo;

	@ApiNote( "The id sent" )
	public String getId() {
		return id;
	}

	public void setId( String id ) {
		this.id = id;
	}

	@ApiNote( "Text naming the id sent" )
	public String getEcho() {
		return echo;
	}

	public void setEcho( String echo ) {
		this.echo = echo;
	}

}
