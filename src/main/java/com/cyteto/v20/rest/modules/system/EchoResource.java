/*
 * Maps the EntityResource operations for echoes onto the backend: only get reaches it, with the id
 * and the extra fields read from this resource, while list, create and update wrap an unsupported
 * reply in EntityReply and delete, meta and local return it plain.
 */
package com.cyteto.v20.rest.modules.system;

import com.cyteto.bsm.api.rest.EntityReply;
import com.cyteto.bsm.api.rest.Reply;
import com.cyteto.v20.rest.backend.BsmBackend;
import com.cyteto.v20.rest.restlet.EntityResource;

/**
 * Echoes can only be read; every other operation answers with an unsupported
 * reply.
 */
public class EchoResource extends EntityResource<Echo> {

	@Override
	protected Object createBean() {
		return new Echo();
	}



	@Override
	protected Reply<Echo> list(BsmBackend backend) {
		return new EntityReply<>( Reply.unsupported() );
	}



	@Override
	protected Reply<Echo> create(BsmBackend backend, Object entity) {
		return new EntityReply<>( Reply.unsupported() );
	}



	@Override
	protected Reply<Echo> get(BsmBackend backend, String id) {
		// The id is passed on unchanged; the backend builds the Echo that answers it.
		return backend.getEcho( id, getBsmExtraFields( this ) );
	}



	@Override
	protected Reply<Echo> update(BsmBackend backend, String id, Object entity) {
		return new EntityReply<>( Reply.unsupported() );
	}



	@Override
	protected Reply<?> delete(BsmBackend backend, String id) {
		return Reply.unsupported();
	}



	@Override
	protected Reply<?> meta(BsmBackend backend, String id, String field) {
		return Reply.unsupported();
	}



	@Override
	protected Reply<?> local(BsmBackend backend, String id, String field) {
		return Reply.unsupported();
	}



}
