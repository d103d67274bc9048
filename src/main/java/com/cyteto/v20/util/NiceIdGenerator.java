package com.cyteto.v20.util;

import java.io.Serializable;

/**
 * Hands out short ids that are easy to read: only lower case letters and digits, without the
 * easily confused 0, 1, i, l and o. Ids are unique within this run of the server.
 */
public class NiceIdGenerator implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final String DIGITS = "23456789abcdefghjkmnpqrstuvwxyz";

	private long counter;


	public synchronized String newId() {
		long n = ++counter;
		StringBuilder id = new StringBuilder();
		while( n > 0 ) {
			id.append( DIGITS.charAt( (int) ( n % DIGITS.length() ) ) );
			n /= DIGITS.length();
		}
		return id.reverse().toString();
	}

}
