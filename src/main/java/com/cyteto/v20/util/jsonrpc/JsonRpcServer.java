/*
 * Dispatches JSON-RPC requests by reflection to public methods of a subclass. handle parses the
 * request text and takes the id, method name and params. It then finds a public method whose
 * parameter classes exactly match the runtime classes of the params and invokes it on this
 * instance. The return value, or any failure, is wrapped in a JsonRpcResult instead of being
 * thrown.
 */
package com.cyteto.v20.util.jsonrpc;

import com.cyteto.v20.util.json.Json;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class JsonRpcServer {



	public JsonRpcServer() {

		;

	}



	public JsonRpcResult handle( String json ) {

		Map<String, Object> request = null;

		try {
			request = (Map<String, Object>)Json.fromJson( json );
		}
		catch( ClassCastException ex ) {
			// The parsed value was not a Map, so the cast failed.
			return JsonRpcResult.error( null, "Invalid request. Json object required: "+json );
		}
		catch( Throwable ex ) {
			return JsonRpcResult.error( null, "Invalid request. Cannot parse json: "+json );
		}

		Object id = null;
		if( request.containsKey( "id" ) ) {
			id = request.get( "id" );
		}

		String methodName = null;
		try {
			methodName = (String)request.get( "method" );
		}
		catch( ClassCastException ex ) {
			return JsonRpcResult.error( id, "Invalid request. Method name must be a string: "+json );
		}
		if( methodName == null ) {
			return JsonRpcResult.error( id, "Invalid request. Method name is missing: "+json );
		}

		List<Class<?>> parameterTypes = new ArrayList<Class<?>>();
		List<Object> params = new ArrayList<Object>();
		// A list supplies positional arguments. For a map only the values are used, in the map's
		// iteration order, and the keys are ignored.
		Object jsonParams = request.get( "params" );
		if( jsonParams != null ) {
			if( jsonParams instanceof List ) {
				for( Object param : (List)jsonParams ) {
					parameterTypes.add( param.getClass() );
					params.add( param );
				}
			}
			else if( jsonParams instanceof Map ) {
				for( Object value : ( (Map)jsonParams ).values() ) {
					parameterTypes.add( value.getClass() );
					params.add( value );
				}
			}
			else {
				return JsonRpcResult.error( id, "Invalid request. params must be a list or map: "+json );
			}
		}

		Method method = null;
		try {
			// Lookup needs exact classes, so a method declared with primitive parameters such as
			// int is not found for a boxed Integer argument.
			method = this.getClass().getMethod( methodName, toArrayOfTypes( parameterTypes ) );
		}
		catch( NoSuchMethodException ex ) {
			return JsonRpcResult.error( id, "Method not found: "+methodName+" with parameter types"+parameterTypes );
		}
		if( !isRpcMethod( method ) ) {
			return JsonRpcResult.error( id, "Method not found: "+methodName+" with parameter types"+parameterTypes );
		}

		try {
			Object resultObject = method.invoke(this, params.toArray());
			return JsonRpcResult.success( id, resultObject );
		}
		catch( IllegalAccessException ex ) {
			return JsonRpcResult.error( id, "Method is not accessible: "+methodName+". "+ex.getLocalizedMessage() );
		}
		catch( IllegalArgumentException ex ) {
			return JsonRpcResult.error( id, "Invalid arguments for method: "+methodName+". "+ex.getLocalizedMessage() );
		}
		catch( InvocationTargetException ex ) {
			// The reported message is that of the exception the invoked method threw.
			return JsonRpcResult.error( id, "Error invoking method: "+methodName+". Cause: "+ex.getCause().getLocalizedMessage() );
		}

	}



	/**
	 * Accepts only methods declared in a subclass, which keeps handle itself and methods inherited
	 * from Object, such as toString, out of reach.
	 */
	private boolean isRpcMethod( Method method ) {

		Class<?> declaringClass = method.getDeclaringClass();
		return declaringClass != JsonRpcServer.class
				&& JsonRpcServer.class.isAssignableFrom( declaringClass );

	}



	private Class<?>[] toArrayOfTypes( List<Class<?>> parameterTypes ) {

		Class<?>[] types = new Class<?>[ parameterTypes.size() ];
		for( int i = 0; i < parameterTypes.size(); i++ ) {
			types[i] = parameterTypes.get( i );
		}

		return types;

	}



}
