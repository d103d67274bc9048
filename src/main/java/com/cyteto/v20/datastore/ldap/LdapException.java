package com.cyteto.v20.datastore.ldap;

/**
 * A failure while an LdapDatastore talks to its directory server: binding, searching, reading or
 * writing an entry.
 */
public class LdapException extends Exception {

	private static final long serialVersionUID = 1L;


	public LdapException(String message) {
		super(message);
	}

}
