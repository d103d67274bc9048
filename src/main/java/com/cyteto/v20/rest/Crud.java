package com.cyteto.v20.rest;

/**
 * The kinds of action on an entity (CRUDL), each with the HTTP method that calls it.
 */
public enum Crud {

	LIST( "GET" ),
	CREATE( "POST" ),
	READ( "GET" ),
	UPDATE( "PUT" ),
	DELETE( "DELETE" );

	private final String httpMethod;

	private Crud( String httpMethod ) {
		this.httpMethod = httpMethod;
	}

	public String getHttpMethod() {
		return httpMethod;
	}

}
