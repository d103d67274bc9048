/*
 * Adds, loads, updates, deletes and queries documents in an LDAP directory through JNDI. For each
 * document type, a builder chosen by the configuration supplies names, attributes and conversions.
 * Each of these operations first binds lazily, opening one DirContext that is reused until
 * dispose. Writes are gated by configuration flags. Queries fetch every entry of a type,
 * optionally cached on its builder, and then filter in memory.
 */
package com.cyteto.v20.datastore.ldap;

import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.ldap.Control;

public class LdapGateway {

	
	/**
	 * Static, so every constructor call replaces the configuration seen by all gateways, including
	 * ones already built.
	 */
	static LdapConfigurable config;
	Date lastAccess;
	
	/**
	 * Null until the first successful bind and again after dispose; every directory call assumes
	 * bind has set it.
	 */
	DirContext context = null;
	
	LdapDatastore datastore;
	

	public LdapGateway(LdapConfigurable config, LdapDatastore datastore) {
		LdapGateway.config = config;
		this.datastore = datastore;
	}

	

	
	/**
	 * Connects once and then reuses the context; a SECURITY_AUTHENTICATION value other than
	 * "simple" leaves the context unset.
	 */
	private void bind() throws LdapException {
		
		if (context != null) {
			return;
		}
		
		config.getContextClass();
		
		Map props = config.getBindingProperties();
		
		if (props.get("SECURITY_AUTHENTICATION").equals("simple")) {
			simpleAuthentication(props);
		}
		
	}
	
	
	/**
	 * Builds the JNDI environment from the configured binding properties and instantiates the
	 * configured context class with it and no request controls.
	 */
	private void simpleAuthentication(Map props) throws LdapException {
		
		try {
			Class contextClass = config.getContextClass();
			Class contextI = Class.forName("javax.naming.Context");
			
			props = config.getBindingProperties();
			
			Hashtable envelope = new Hashtable();
			
			// Binding property names are constant names of javax.naming.Context
			Set keys = props.keySet();
			for (Iterator i = keys.iterator(); i.hasNext(); ) {
				String key = (String)i.next();
				// getField throws unless the key names a public field of Context; e.g.
				// "SECURITY_AUTHENTICATION" resolves to the value of
				// Context.SECURITY_AUTHENTICATION, which becomes the environment key.
				Field f = contextI.getField(key);
				Object k = f.get(null);
				
				String v = (String)props.get(key);
				envelope.put(k, v);
			}
			
			// The context class must offer a public (Hashtable, Control[]) constructor, and its
			// instance must be a DirContext or the cast fails.
			Constructor constructor = contextClass.getConstructor(
					new Class[]{ Hashtable.class, Control[].class });
			context = (DirContext) constructor.newInstance(
					new Object[] {envelope, null});
			
			return;
			
		} catch (Exception e) {
			// Any failure, from reflection, the cast or the connection, ends here with a fixed
			// message and without the original exception.
			throw new LdapException("Could not bind to server.");
		}
		
	}
	
	
	/**
	 * Closing errors are ignored; context is cleared regardless, so the next operation binds anew.
	 */
	public void dispose() {
		if (context != null) {
			try {
				context.close();
			} catch (NamingException e) {}
		}
		
		context = null;
	}
	
	
	
	private NamingEnumeration searchByFilter(String filter)
			throws LdapException {

		SearchControls controls = new SearchControls();

		controls
				.setSearchScope(javax.naming.directory.SearchControls.SUBTREE_SCOPE);

		controls.setReturningObjFlag(true);

		NamingEnumeration e = null;
		try {
			e = context.search(config.getBaseContext(), filter, controls);
		}
		catch (NamingException ex) {
			throw new LdapException("Error while doing search operation: "
					+ ex.getExplanation());
		}

		return e;
	}

	

	
	public void deleteEntry(Document d) throws LdapException {
		
		// The permission check runs before binding, so a prohibited delete never opens a
		// connection.
		if (!config.isDeleteEnabled()) {
			throw new LdapPermissionDeniedException(
					"Ldap-Configuration prohibits deleting entries.");
		}
		
		// Must connect to server
		bind();
		LdapEntityBuilder builder = config.getEntityBuilder(d);

		deleteLeaf(builder.getDeleteContext(d, config.getBaseContext()));
	}

	
	public void updateEntry(Document d) throws LdapException {
		
		if (!config.isUpdateEnabled()) {
			throw new LdapPermissionDeniedException(
					"Ldap-Configuration prohibits updating entries.");
		}
		
		// Preparations as usual
		bind();
		LdapEntityBuilder builder = config.getEntityBuilder(d);

		// Get the unique node corresponding to the entry in the directory
		Attributes existingEntry = getUniqueEntry(d);
		
		// Create the modification item array. The builder defines the changes
		// that must be made.
		ModificationItem[] mods = builder.prepareUpdate(d, existingEntry);
		
		// Update the server accordingly
		try {
			context.modifyAttributes(builder.getUpdateContext(d, config
					.getBaseContext()), mods);
		}
		catch (NamingException e) {
			throw new LdapException(
					"Problem: permission denied or duplicate RDN or access problem");
		}
	}
	
	
	
	public void addEntry(Document d) throws LdapException {
		
		if (!config.isAddEnabled()) {
			throw new LdapPermissionDeniedException(
					"Ldap-Configuration prohibits adding entries.");
		}
		
		bind();
		LdapEntityBuilder builder = config.getEntityBuilder(d);
		Attributes attributes = builder.prepareAdd(d);
		String insertContext = builder.getInsertContext(d, config
				.getBaseContext());
		
		DirContext newEntry = null;
		
		try {
			newEntry = context.createSubcontext(insertContext, attributes);
		}
		catch (NamingException e) {
			e.printStackTrace();
			throw new LdapException(
					"Permission denied or duplicate RDN or access problem");
		}
		// The name used for creation, not a name reported by the server, is recorded on the
		// document as LdapDN.
		String fullDN = insertContext;
		d.setValue("LdapDN", new Value(fullDN));
	}
	
	
	public void loadDocument(Document d) throws LdapException {
		bind();
		
		LdapEntityBuilder builder = config.getEntityBuilder(d);
		Attributes entry = getUniqueEntry(d);
		builder.populateDocument(d, entry);
	}
	
	
	private Attributes getUniqueEntry(Document d) throws LdapException {
		
		return getEntryByRelativeContext(d);
		
	}
	

	
	private Attributes getEntryByRelativeContext(Document d) throws LdapEntityNotIdentifiableException, InvalidLdapDocumentException {
		
		LdapEntityBuilder builder = config.getEntityBuilder(d);
		
		String relC = builder.getFullDN(d);
		
		try {
			Attributes entry = context.getAttributes(relC);
			return entry;
		} catch (NamingException e) {
			// Any naming error, including a missing entry, is reported as not identifiable, with
			// the name that was tried.
			throw new LdapEntityNotIdentifiableException(
					"Error while trying to load entry: " + relC);
		}
	}
	
	
	
	/**
	 * destroySubcontext removes a single entry; the exception carries only the name, not the
	 * directory's reason.
	 */
	private void deleteLeaf(String subContext) throws LdapException {
		
		try {
			context.destroySubcontext(subContext);
		} catch (NamingException e) {
			throw new LdapException(subContext);
		}
		
	}
	
	
	/**
	 * Matching is done in memory. For each requested document type, every entry of that type is
	 * fetched or taken from cache, filtered with the query and appended to coll.
	 */
	public void performQuery(CollectionDocument coll, Query q) throws LdapException {
		
		bind();
		
		List builders = getBuilders(q.getDocumentTypes());
		
		for ( Iterator i = builders.iterator(); i.hasNext(); ) {
			LdapEntityBuilder builder = (LdapEntityBuilder)i.next();
			
			
			CollectionDocument allEntries = getAllEntries(builder);
			CollectionDocument filteredEntries = allEntries.filterDocuments2(q);
			coll.add(filteredEntries, false);
		}
		
	}
	
	
	/**
	 * A null cache means not loaded yet; a cached collection, even an empty one, is returned
	 * without contacting the server.
	 */
	private CollectionDocument getAllEntries(LdapEntityBuilder builder) throws LdapException {
		
		CollectionDocument docTypeEntries = null;
		
		if ( config.useSimpleQueryCache() ) {
			docTypeEntries = builder.getCache();

			if ( docTypeEntries != null ) {
				return docTypeEntries;
			}
		}
		
		docTypeEntries = queryQuerySpace(builder);
		
		if ( config.useSimpleQueryCache() ) {
			builder.setCache(docTypeEntries);
		}
		
		return docTypeEntries;
	}
	
	
	/**
	 * Runs the builder's type filter as a subtree search under each configured query context and
	 * merges all hits into one collection.
	 */
	private CollectionDocument queryQuerySpace(LdapEntityBuilder builder) throws LdapException {
		CollectionDocument allEntries = new CollectionDocument(datastore.getApplication());
		
		for ( Iterator i = config.getQueryContexts().iterator(); i.hasNext(); ) {
			String queryContext = (String)i.next();
			
			SearchControls controls = new SearchControls();
			controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			controls.setReturningObjFlag(true);
			
			try {
				String filter = builder.prepareDocTypeQueryFilter();
				NamingEnumeration entries = context.search(queryContext, filter, controls);
				
				allEntries.add(builder.toCollectionDocument(entries, datastore), false);
			} catch (NamingException e) {
				// A failing context is only logged and skipped; with two contexts where the second
				// fails, the result holds just the first context's entries.
				e.printStackTrace();
			}
		}
		
		return allEntries;
	}

	


	private List getBuilders(List templateNames) throws LdapException {
		
		List docTypes = new ArrayList();
		
		// No type names, null or empty, selects every configured builder; otherwise it takes one
		// builder per name in order, so a repeated name is queried twice.
		if (templateNames == null || templateNames.size() == 0) {
			docTypes.addAll(config.getEntityBuilders());
		}
		else {
			if ( templateNames == null || templateNames.size() > 0 ) {
				for ( Iterator i = templateNames.iterator(); i.hasNext(); ) {
					String docType = (String)i.next();
					docTypes.add(config.getEntityBuilder(docType));
				}
			}
		}
		
		return docTypes;
	}
	
	
	public void clearCache() {
		
		if ( config.useSimpleQueryCache() ) {
			clearSimpleCache();
		}
	}
	
	
	/**
	 * Resetting each builder's cache to null makes the next getAllEntries search the directory
	 * again.
	 */
	private void clearSimpleCache() {
		List builders = config.getEntityBuilders();
		if ( builders == null ) {
			return;
		}
		
		for ( Iterator i = builders.iterator(); i.hasNext(); ) {
			LdapEntityBuilder b = (LdapEntityBuilder)i.next();
			b.setCache(null);
		}
	}
}
