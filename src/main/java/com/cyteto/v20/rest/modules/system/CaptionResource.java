/*
 * Maps the EntityResource operations for captions onto the backend: list and get forward to it
 * with the extra fields read from this resource, and every other operation returns an unsupported
 * reply without calling the backend.
 */
package com.cyteto.v20.rest.modules.system;

import com.cyteto.bsm.api.rest.EntityReply;
import com.cyteto.bsm.api.rest.Reply;
import com.cyteto.v20.rest.backend.BsmBackend;
import com.cyteto.v20.rest.restlet.EntityResource;

/**
 * Captions can be listed (by the ids of the filter) and read; every other operation answers with
 * an unsupported reply.
 */
public class CaptionResource extends EntityResource<Caption> {

	@Override
	protected Object createBean() {
		return new Caption();
	}



	@Override
	protected Reply<Caption> list(BsmBackend backend) {
		// CaptionFilter takes its ids from this resource's query, so the list covers the ids of
		// the current request.
		return backend.listCaptions( new CaptionFilter( this ), getBsmExtraFields( this ) );
	}



	@Override
	protected Reply<Caption> create(BsmBackend backend, Object entity) {
		// EntityReply wraps the unsupported reply to fit the Reply<Caption> return type; delete,
		// meta and local return it plain because their type is Reply<?>.
		return new EntityReply<>( Reply.unsupported() );
	}



	@Override
	protected Reply<Caption> get(BsmBackend backend, String id) {
		return backend.getCaption( id, getBsmExtraFields( this ) );
	}



	@Override
	protected Reply<Caption> update(BsmBackend backend, String id, Object entity) {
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
