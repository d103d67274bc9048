package com.cyteto.v20.util;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Hands out ids that are unique within this run of the server, without locking: a counter in base
 * 36 ("1", "2", ... "a", ... "10", ...).
 */
public class SimpleFastIdGenerator implements Serializable {

	private static final long serialVersionUID = 1L;

	private final AtomicLong counter = new AtomicLong();


	public String newId() {
		return Long.toString( counter.incrementAndGet(), Character.MAX_RADIX );
	}

}
