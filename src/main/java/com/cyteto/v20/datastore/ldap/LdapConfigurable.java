package com.cyteto.v20.datastore.ldap;

import com.cyteto.v20.document.Document;

import java.util.List;
import java.util.Map;

/**
 * The settings an LdapGateway works with: how to bind to the directory, where entries live, which
 * changes are allowed and how document types map to entries.
 */
public interface LdapConfigurable {

	/**
	 * The JNDI directory context class to instantiate; it needs a public (Hashtable, Control[])
	 * constructor, e.g. javax.naming.ldap.InitialLdapContext.
	 */
	public Class<?> getContextClass();


	/**
	 * Environment for the bind, keyed by the constant names of javax.naming.Context (e.g.
	 * PROVIDER_URL, SECURITY_AUTHENTICATION, SECURITY_PRINCIPAL). Always holds
	 * SECURITY_AUTHENTICATION.
	 */
	public Map<String, String> getBindingProperties();


	/**
	 * The DN below which entries are searched and new entries are created.
	 */
	public String getBaseContext();


	/**
	 * The DNs whose subtrees are searched for the entries of a query.
	 */
	public List<String> getQueryContexts();


	public boolean isAddEnabled();


	public boolean isUpdateEnabled();


	public boolean isDeleteEnabled();


	/**
	 * True if the entries of each document type are read once and kept until the cache is
	 * cleared.
	 */
	public boolean useSimpleQueryCache();


	/**
	 * The builder for the document's type.
	 *
	 * @throws InvalidLdapDocumentException if no entity is configured for the type
	 */
	public LdapEntityBuilder getEntityBuilder(Document document) throws InvalidLdapDocumentException;


	/**
	 * The builder for the document type of that name.
	 *
	 * @throws InvalidLdapDocumentException if no entity is configured for the type
	 */
	public LdapEntityBuilder getEntityBuilder(String documentType) throws InvalidLdapDocumentException;


	/**
	 * The builders of all configured document types, in configuration order.
	 */
	public List<LdapEntityBuilder> getEntityBuilders();

}
