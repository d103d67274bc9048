package com.cyteto.v20.datastore.ldap;

/**
 * The directory holds no entry under the name derived from a document, so the document cannot be
 * matched to an entry.
 */
public class LdapEntityNotIdentifiableException extends LdapException {

	private static final long serialVersionUID = 1L;


	public LdapEntityNotIdentifiableException(String message) {
		super(message);
	}

}
