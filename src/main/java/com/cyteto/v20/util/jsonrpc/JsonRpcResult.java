/*
 * Holds one JSON-RPC reply built by the error or success factory. It turns that reply into a
 * JsonBuilder with the fields jsonrpc, id, error and result, in that order.
 */
package com.cyteto.v20.util.jsonrpc;

import com.cyteto.v20.util.json.JsonBuilder;

public class JsonRpcResult {



	private Object id;
	private Object error = null;
	private Object methodResult;



	private JsonRpcResult() {

		;

	}



	static public JsonRpcResult error( Object id, Object error ) {

		JsonRpcResult result = new JsonRpcResult();
		result.id = id;
		result.error = error;
		return result;

	}



	static public JsonRpcResult success( Object id, Object methodResult ) {

		JsonRpcResult result = new JsonRpcResult();
		result.id = id;
		result.methodResult = methodResult;
		return result;

	}

	public String toJson() {
		
		return toJsonBuilder().toJson();
		
	}
	
	
	
	/**
	 * Fields that are null are left out, so a success with a null result carries no result key,
	 * and an error made with a null id carries no id.
	 */
	public JsonBuilder toJsonBuilder() {
		
		JsonBuilder builder = JsonBuilder.create();
		
		builder.set( "jsonrpc", "2.0" );
		if( id != null ) {
			builder.set( "id", id );
		}
		if( error != null ) {
			builder.set( "error", error );
		}
		if( methodResult != null ) {
			builder.set( "result", methodResult );
		}
		
		return builder;
		
	}

	
	public Object getId() {
		
		return id;
		
	}
	
	
	public Object getResult() {
		
		return methodResult;
		
	}

	
	public Object getError() {
		
		return error;
		
	}
	
}
