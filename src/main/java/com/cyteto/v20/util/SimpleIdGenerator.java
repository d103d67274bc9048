package com.cyteto.v20.util;

import java.io.Serializable;

/**
 * Hands out increasing numeric ids. The first id is the start time in milliseconds, so ids of
 * different runs of the server do not repeat as long as fewer ids than milliseconds are drawn.
 */
public class SimpleIdGenerator implements Serializable {

	private static final long serialVersionUID = 1L;

	private long lastId = System.currentTimeMillis();


	public synchronized long newId() {
		return ++lastId;
	}

}
