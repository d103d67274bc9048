package com.cyteto.v20.rest;

import java.lang.reflect.Method;
import java.util.List;

/**
 * One action of an entity: its kind, the backend method that carries it out, and the URL (relative
 * to /api/{format}/{clientId}) it is called under.
 */
public class CrudAction {

	private final Crud crud;

	private final Method apiMethod;

	private final String url;

	private final List<String> mediaTypes;

	public CrudAction( Crud crud, Method apiMethod, String url, List<String> mediaTypes ) {
		this.crud = crud;
		this.apiMethod = apiMethod;
		this.url = url;
		this.mediaTypes = mediaTypes;
	}

	public Crud getCrud() {
		return crud;
	}

	public Method getApiMethod() {
		return apiMethod;
	}

	public String getURL() {
		return url;
	}

	public String getHttpMethod() {
		return crud.getHttpMethod();
	}

	/**
	 * The media types the action accepts in its request body; empty for actions without a body.
	 */
	public List<String> getMediaTypes() {
		return mediaTypes;
	}

}
