package com.cyteto.bsm.api.rest;

/**
 * Reply of a meta call: describes a field (type, caption, access, available values) instead of
 * carrying entities. Reply writes the MetaInfo block for instances of this class.
 */
public class MetaReply extends Reply<Object> {

	public MetaReply() {
		super(StatusCode.OK, null);
	}

	/**
	 * Takes status and messages of another reply, e.g. a not-found reply for an unknown field.
	 */
	public MetaReply(Reply<?> original) {
		super(original);
	}

}
