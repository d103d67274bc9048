/*
 * Serves the Reload entity over REST with creation as its only working operation. create hands the
 * posted bean to the backend's createReload. list, get, update, delete, meta and local each answer
 * with an unsupported reply instead.
 */
package com.cyteto.v20.rest.modules.system;

import com.cyteto.bsm.api.rest.EntityReply;
import com.cyteto.bsm.api.rest.Reply;
import com.cyteto.v20.rest.backend.BsmBackend;
import com.cyteto.v20.rest.restlet.EntityResource;

public class ReloadResource extends EntityResource<Reload> {

	@Override
	protected Object createBean() {
		// Returns a fresh empty Reload, the type that create later casts its entity to.
		return new Reload();
	}



	@Override
	protected Reply<Reload> list(BsmBackend backend) {
		return new EntityReply<>( Reply.unsupported() );
	}



	@Override
	protected EntityReply<Reload> create(BsmBackend backend, Object entity) {
		// The cast assumes a Reload entity; any other object throws ClassCastException here,
		// before the backend is reached.
		return backend.createReload( (Reload) entity );
	}



	@Override
	protected EntityReply<Reload> get(BsmBackend backend, String id) {
		return new EntityReply<>( Reply.unsupported() );
	}



	@Override
	protected EntityReply<Reload> update(BsmBackend backend, String id, Object entity) {
		return new EntityReply<>( Reply.unsupported() );
	}



	@Override
	protected Reply<?> delete(BsmBackend backend, String id) {
		return Reply.unsupported();
	}



	@Override
	protected Reply<?> meta(BsmBackend backend, String id, String field) {
		return new EntityReply<>( Reply.unsupported() );
	}



	@Override
	protected Reply<?> local(BsmBackend backend, String id, String field) {
		return new EntityReply<>( Reply.unsupported() );
	}



}
