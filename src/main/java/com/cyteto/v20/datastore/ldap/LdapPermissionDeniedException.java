package com.cyteto.v20.datastore.ldap;

/**
 * The LDAP configuration of the datastore does not allow the requested change (add, update or
 * delete). Thrown before any connection to the server is made.
 */
public class LdapPermissionDeniedException extends LdapException {

	private static final long serialVersionUID = 1L;


	public LdapPermissionDeniedException(String message) {
		super(message);
	}

}
