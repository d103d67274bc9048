package com.cyteto.v20.datastore.ldap;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.LoadedDocument;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.cache.DocumentPoolConfig;
import com.cyteto.v20.datastore.AbstractDatastore;
import com.cyteto.v20.datastore.CollectedQueryResult;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreConfiguration;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.DatastoreRuntimeException;
import com.cyteto.v20.datastore.DuplicateKeyException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryIterator;
import com.cyteto.v20.datastore.event.DatastoreEventManager;
import com.cyteto.v20.document.ChangeState;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.multiclient.Client;
import com.cyteto.v20.util.xml.Xml;
import com.cyteto.v20.util.xml.XmlNode;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * A datastore whose documents are the entries of an LDAP directory, reached through JNDI. The
 * datastore's LdapConfigPath names an XML file like this:
 *
 * <pre>
 * &lt;LdapConfig contextClass="javax.naming.ldap.InitialLdapContext" baseContext="dc=example,dc=com"
 *     addEnabled="true" updateEnabled="true" deleteEnabled="false" simpleQueryCache="true"&gt;
 *   &lt;Binding name="PROVIDER_URL"&gt;ldap://localhost:389&lt;/Binding&gt;
 *   &lt;Binding name="SECURITY_PRINCIPAL"&gt;cn=admin,dc=example,dc=com&lt;/Binding&gt;
 *   &lt;Binding name="SECURITY_CREDENTIALS"&gt;secret&lt;/Binding&gt;
 *   &lt;QueryContext&gt;ou=People,dc=example,dc=com&lt;/QueryContext&gt;
 *   &lt;Entity type="Person" objectClasses="inetOrgPerson" rdn="cn" context="ou=People"&gt;
 *     &lt;Field name="Name" attribute="cn"/&gt;
 *     &lt;Field name="Surname" attribute="sn"/&gt;
 *   &lt;/Entity&gt;
 * &lt;/LdapConfig&gt;
 * </pre>
 *
 * Binding names are constant names of javax.naming.Context; PROVIDER_URL names the server only, as
 * entries are addressed by their full DN. INITIAL_CONTEXT_FACTORY defaults to
 * the JDK's LDAP factory and SECURITY_AUTHENTICATION to "simple"; the context class defaults to
 * InitialLdapContext. Without QueryContext elements the base context is searched. The templates
 * of the document types need an LdapDN field, which holds the distinguished name of the entry.
 * The configuration is read on first use.
 */
public class LdapDatastore extends AbstractDatastore implements LdapConfigurable {

	private static final long serialVersionUID = 1L;

	private String configPath;

	private transient LdapGateway gateway;

	private Class<?> contextClass;

	private Map<String, String> bindingProperties;

	private String baseContext;

	private List<String> queryContexts;

	private boolean addEnabled;

	private boolean updateEnabled;

	private boolean deleteEnabled;

	private boolean simpleQueryCache;

	/**
	 * Not serialized: a deserialized datastore reads its configuration again on first use.
	 */
	private transient Map<String, LdapEntityBuilder> entityBuilders;


	public LdapDatastore(Application application, DatastoreConfiguration config, DocumentPoolConfig documentPoolConfig) {
		super(application, null, config, documentPoolConfig, DatastoreEventManager.getInstance(),
				createTranslator(application), createLocalTime(application));
		this.configPath = Fullname.fullname(config.getLdapConfigPath());
	}


	/**
	 * The gateway, created with the configuration read from the configured file on first use.
	 */
	private synchronized LdapGateway gateway() throws LdapException {
		if (gateway == null) {
			readConfiguration();
			gateway = new LdapGateway(this, this);
		}
		return gateway;
	}


	private void readConfiguration() throws LdapException {
		XmlNode root;
		try {
			InputStream in = new FileInputStream(configPath);
			try {
				Xml xml = Xml.parse(new InputSource(in));
				root = new XmlNode(xml.getDocument(), xml.getDocument().getDocumentElement());
			}
			finally {
				in.close();
			}
		}
		catch (Exception ex) {
			BsmLogger.logger.error("Cannot read LDAP configuration " + configPath, ex);
			throw new LdapException("Cannot read LDAP configuration " + configPath);
		}

		Element e = root.getElement();
		String className = attribute(e, "contextClass", "javax.naming.ldap.InitialLdapContext");
		try {
			contextClass = Class.forName(className);
		}
		catch (ClassNotFoundException ex) {
			throw new LdapException("Unknown LDAP context class " + className);
		}
		baseContext = attribute(e, "baseContext", "");
		addEnabled = Boolean.parseBoolean(attribute(e, "addEnabled", "false"));
		updateEnabled = Boolean.parseBoolean(attribute(e, "updateEnabled", "false"));
		deleteEnabled = Boolean.parseBoolean(attribute(e, "deleteEnabled", "false"));
		simpleQueryCache = Boolean.parseBoolean(attribute(e, "simpleQueryCache", "false"));

		bindingProperties = new LinkedHashMap<String, String>();
		bindingProperties.put("INITIAL_CONTEXT_FACTORY", "com.sun.jndi.ldap.LdapCtxFactory");
		bindingProperties.put("SECURITY_AUTHENTICATION", "simple");
		for (XmlNode binding : root.findChildren("Binding")) {
			bindingProperties.put(binding.getElement().getAttribute("name"), binding.getText().trim());
		}

		queryContexts = new ArrayList<String>();
		for (XmlNode queryContext : root.findChildren("QueryContext")) {
			queryContexts.add(queryContext.getText().trim());
		}
		if (queryContexts.isEmpty()) {
			queryContexts.add(baseContext);
		}

		entityBuilders = new LinkedHashMap<String, LdapEntityBuilder>();
		for (XmlNode entity : root.findChildren("Entity")) {
			Element entityElement = entity.getElement();
			String type = entityElement.getAttribute("type");
			Map<String, String> fields = new LinkedHashMap<String, String>();
			for (XmlNode field : entity.findChildren("Field")) {
				fields.put(field.getElement().getAttribute("name"), field.getElement().getAttribute("attribute"));
			}
			List<String> objectClasses = new ArrayList<String>();
			for (String objectClass : Arrays.asList(attribute(entityElement, "objectClasses", "top").split(","))) {
				objectClasses.add(objectClass.trim());
			}
			entityBuilders.put(type, new LdapEntityBuilder(type, objectClasses,
					entityElement.getAttribute("rdn"), entityElement.getAttribute("context"), fields));
		}
	}


	private static String attribute(Element e, String name, String defaultValue) {
		return e.hasAttribute(name) ? e.getAttribute(name) : defaultValue;
	}


	@Override
	public Class<?> getContextClass() {
		return contextClass;
	}


	@Override
	public Map<String, String> getBindingProperties() {
		return bindingProperties;
	}


	@Override
	public String getBaseContext() {
		return baseContext;
	}


	@Override
	public List<String> getQueryContexts() {
		return queryContexts;
	}


	@Override
	public boolean isAddEnabled() {
		return addEnabled;
	}


	@Override
	public boolean isUpdateEnabled() {
		return updateEnabled;
	}


	@Override
	public boolean isDeleteEnabled() {
		return deleteEnabled;
	}


	@Override
	public boolean useSimpleQueryCache() {
		return simpleQueryCache;
	}


	@Override
	public LdapEntityBuilder getEntityBuilder(Document document) throws InvalidLdapDocumentException {
		return getEntityBuilder(document.getType());
	}


	@Override
	public LdapEntityBuilder getEntityBuilder(String documentType) throws InvalidLdapDocumentException {
		LdapEntityBuilder builder = entityBuilders.get(documentType);
		if (builder == null) {
			throw new InvalidLdapDocumentException("No LDAP entity configured for document type " + documentType);
		}
		return builder;
	}


	@Override
	public List<LdapEntityBuilder> getEntityBuilders() {
		return new ArrayList<LdapEntityBuilder>(entityBuilders.values());
	}


	/**
	 * The entries of the queried types are read (or taken from the cache) and filtered in memory.
	 * Matches are passed on as saved copies, so the iterator cannot alter cached entries.
	 */
	@Override
	public CollectionDocument queryImpl(Query query, QueryIterator iterator) {
		CollectionDocument found = new CollectionDocument(application);
		try {
			gateway().performQuery(found, query);
		}
		catch (LdapException ex) {
			throw new DatastoreRuntimeException(ex);
		}

		for (int i = 0; i < found.getDocumentCount(); i++) {
			Document copy = new Document(found.getDocument(i), true, false);
			copy.setChangeState(ChangeState.Saved);
			if (!iterator.iterate(copy, query.getAccessControl())) {
				break;
			}
		}

		// As in MemoryDatastore, only a CollectedQueryResult is sorted and returned.
		if (iterator instanceof CollectedQueryResult) {
			if (query.getSorting() != null) {
				((CollectedQueryResult) iterator).sort(query.getSorting().getComparator(application));
			}
			return ((CollectedQueryResult) iterator).getData();
		}
		else {
			return null;
		}
	}


	/**
	 * Reads the entry named by the document's LdapDN field into the document.
	 */
	@Override
	public void loadImpl(Document document) throws DataNotFoundException {
		boolean oldNotifyOn = document.isNotifyOn();
		document.setNotifyOn(false);
		try {
			gateway().loadDocument(document);
		}
		catch (LdapException ex) {
			throw new DataNotFoundException(null, document, null, ex);
		}
		finally {
			document.setNotifyOn(oldNotifyOn);
		}

		document.setDatastore(this);
		document.setChangeState(ChangeState.Saved);
		document.setUnchanged();
	}


	/**
	 * Looks the linked document up among the entries of its type.
	 */
	@Override
	public LoadedDocument loadImpl(String clientId, DocumentLink documentLink)
			throws DataNotFoundException, AccessException {

		CollectionDocument found = new CollectionDocument(application);
		try {
			gateway().performQuery(found, Query.create(false, documentLink.getDocumentType()));
		}
		catch (LdapException ex) {
			throw new DataNotFoundException(documentLink, null, null, ex);
		}

		for (int i = 0; i < found.getDocumentCount(); i++) {
			Document stored = found.getDocument(i);
			if (documentLink.equals(stored.createDocumentLink())) {
				Document document = new Document(stored, true, false);
				document.setDatastore(this);
				document.setChangeState(ChangeState.Saved);
				documentLink.setDocument(document);
				document.setUnchanged();
				return new LoadedDocument(document, documentLink.getAccessControl());
			}
		}
		throw new DataNotFoundException(documentLink);
	}


	@Override
	public boolean insertImpl(Document document) throws DuplicateKeyException, DatastoreException {
		try {
			gateway().addEntry(document);
		}
		catch (LdapException ex) {
			throw new DatastoreException(ex, new LocalizedString("Error", "Error inserting document '$0'", document.toString()));
		}
		gateway.clearCache();
		return true;
	}


	@Override
	public boolean updateImpl(Document document, Set<String> updateHints) throws DataNotFoundException, DatastoreException {
		try {
			gateway().updateEntry(document);
		}
		catch (LdapEntityNotIdentifiableException ex) {
			throw new DataNotFoundException(null, document, null, ex);
		}
		catch (LdapException ex) {
			throw new DatastoreException(ex, new LocalizedString("Error", "Error updating document '$0'", document.toString()));
		}
		gateway.clearCache();
		return true;
	}


	@Override
	public void deleteImpl(Document document, String archiveName) throws DataNotFoundException, DatastoreException {
		try {
			gateway().deleteEntry(document);
		}
		catch (LdapException ex) {
			throw new DatastoreException(ex, new LocalizedString("Error", "Error deleting document '$0'", document.toString()));
		}
		gateway.clearCache();
	}


	/**
	 * The directory schema is not changed from here.
	 */
	@Override
	public void checkStructureImpl(boolean addNewFields) {
	}


	/**
	 * Entries are not kept per client, so there is nothing to set up.
	 */
	@Override
	public boolean isInitializedForClient(Client client, boolean forLogin) {
		return true;
	}


	@Override
	public void initialize(Client client, Client template, MemoryLog log) {
	}


	@Override
	public void deleteClientData(Client client) {
	}


	@Override
	public Datastore newInstance() {
		return new LdapDatastore(application, getConfig(), getDocumentPoolConfig());
	}

}
