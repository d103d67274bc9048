package com.cyteto.bsm.api.rest;

import com.cyteto.v20.locale.Translator;

/**
 * Reply of a REST call on entities of one class: a list, a single entity, or only a status.
 */
public class EntityReply<T> extends Reply<T> {

	/**
	 * An empty reply for entries of the given class, without limit on the number of entries.
	 */
	public EntityReply(Class<?> entryClass) {
		super(entryClass, null);
	}

	/**
	 * A reply holding the single given entity.
	 */
	public EntityReply(Class<?> entryClass, T entity) {
		super(entryClass, null);
		setEntity(entity);
	}

	public EntityReply(StatusCode statusCode, String message) {
		super(statusCode, message);
	}

	public EntityReply(Reply<?> original) {
		super(original);
	}

	public EntityReply(Exception ex, Translator translator) {
		super(ex, translator);
	}

}
