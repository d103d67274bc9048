package com.cyteto.v20.datastore.ldap;

/**
 * A document cannot be written to or read from the directory: its type has no configured entity,
 * or it lacks the values (distinguished name, RDN value) that name its entry.
 */
public class InvalidLdapDocumentException extends LdapException {

	private static final long serialVersionUID = 1L;


	public InvalidLdapDocumentException(String message) {
		super(message);
	}

}
