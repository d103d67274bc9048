package com.cyteto.v20.datastore.ldap;

import com.cyteto.v20.document.ChangeState;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Type;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Rdn;

/**
 * Maps the documents of one document type to directory entries and back. An entry of the type
 * carries all configured object classes; its RDN is the configured attribute, and each mapped
 * field of the document is one attribute of the entry. The entry's name is kept in the
 * document's LdapDN field.
 */
public class LdapEntityBuilder {

	/**
	 * The document field that holds the distinguished name of the entry.
	 */
	private static final String DN_FIELD = "LdapDN";

	private String documentType;

	private List<String> objectClasses;

	/**
	 * Attribute that names a new entry below its context, e.g. "cn".
	 */
	private String rdnAttribute;

	/**
	 * Where new entries go, relative to the base context; may be empty.
	 */
	private String context;

	/**
	 * Document field name to attribute name, in configuration order.
	 */
	private Map<String, String> fieldAttributes;

	/**
	 * All entries of the type as last read, or null when they must be read again.
	 */
	private CollectionDocument cache;


	public LdapEntityBuilder(String documentType, List<String> objectClasses, String rdnAttribute,
			String context, Map<String, String> fieldAttributes) {
		this.documentType = documentType;
		this.objectClasses = objectClasses;
		this.rdnAttribute = rdnAttribute;
		this.context = context;
		this.fieldAttributes = fieldAttributes;
	}


	public CollectionDocument getCache() {
		return cache;
	}


	public void setCache(CollectionDocument cache) {
		this.cache = cache;
	}


	/**
	 * An LDAP filter that matches the entries carrying every object class of the type.
	 */
	public String prepareDocTypeQueryFilter() {
		if (objectClasses.size() == 1) {
			return "(objectClass=" + objectClasses.get(0) + ")";
		}
		StringBuilder filter = new StringBuilder("(&");
		for (String objectClass : objectClasses) {
			filter.append("(objectClass=").append(objectClass).append(")");
		}
		return filter.append(")").toString();
	}


	/**
	 * The name of the document's entry as stored in its LdapDN field.
	 *
	 * @throws InvalidLdapDocumentException if the document has no distinguished name
	 */
	public String getFullDN(Document d) throws InvalidLdapDocumentException {
		Value dn = d.getValue(DN_FIELD);
		if (dn == null || dn.isNull() || dn.stringValue().length() == 0) {
			throw new InvalidLdapDocumentException("Document " + d.getType()
					+ " has no distinguished name in field " + DN_FIELD);
		}
		return dn.stringValue();
	}


	/**
	 * The name for a new entry: the RDN built from the document's value of the RDN attribute,
	 * followed by the entity's context and the base context.
	 */
	public String getInsertContext(Document d, String baseContext) throws InvalidLdapDocumentException {
		String rdnField = null;
		for (Map.Entry<String, String> mapping : fieldAttributes.entrySet()) {
			if (mapping.getValue().equalsIgnoreCase(rdnAttribute)) {
				rdnField = mapping.getKey();
				break;
			}
		}
		Value rdnValue = rdnField == null ? null : d.getValue(rdnField);
		if (rdnValue == null || rdnValue.isNull() || rdnValue.stringValue().length() == 0) {
			throw new InvalidLdapDocumentException("Document " + d.getType()
					+ " has no value for the RDN attribute " + rdnAttribute);
		}

		StringBuilder name = new StringBuilder();
		name.append(rdnAttribute).append("=").append(Rdn.escapeValue(rdnValue.stringValue()));
		if (context != null && context.length() > 0) {
			name.append(",").append(context);
		}
		if (baseContext != null && baseContext.length() > 0) {
			name.append(",").append(baseContext);
		}
		return name.toString();
	}


	/**
	 * The stored distinguished name, or for a document without one the name its entry was given
	 * when created.
	 */
	public String getUpdateContext(Document d, String baseContext) throws InvalidLdapDocumentException {
		return getExistingName(d, baseContext);
	}


	public String getDeleteContext(Document d, String baseContext) throws InvalidLdapDocumentException {
		return getExistingName(d, baseContext);
	}


	private String getExistingName(Document d, String baseContext) throws InvalidLdapDocumentException {
		Value dn = d.getValue(DN_FIELD);
		if (dn != null && !dn.isNull() && dn.stringValue().length() > 0) {
			return dn.stringValue();
		}
		return getInsertContext(d, baseContext);
	}


	/**
	 * The attributes of a new entry: the object classes and every mapped field that has a value.
	 */
	public Attributes prepareAdd(Document d) {
		Attributes attributes = new BasicAttributes(true);

		BasicAttribute objectClass = new BasicAttribute("objectClass");
		for (String c : objectClasses) {
			objectClass.add(c);
		}
		attributes.put(objectClass);

		for (Map.Entry<String, String> mapping : fieldAttributes.entrySet()) {
			Attribute attribute = toAttribute(d, mapping.getKey(), mapping.getValue());
			if (attribute != null) {
				attributes.put(attribute);
			}
		}
		return attributes;
	}


	/**
	 * The changes that make the existing entry match the document: a field with a value replaces
	 * the attribute when it differs, an emptied field removes it. The RDN attribute is left alone,
	 * since it names the entry.
	 */
	public ModificationItem[] prepareUpdate(Document d, Attributes existingEntry) throws LdapException {
		List<ModificationItem> mods = new ArrayList<ModificationItem>();

		try {
			for (Map.Entry<String, String> mapping : fieldAttributes.entrySet()) {
				String attributeName = mapping.getValue();
				if (attributeName.equalsIgnoreCase(rdnAttribute) || d.getValue(mapping.getKey()) == null) {
					continue;
				}
				Attribute wanted = toAttribute(d, mapping.getKey(), attributeName);
				Attribute existing = existingEntry == null ? null : existingEntry.get(attributeName);

				if (wanted == null) {
					if (existing != null) {
						mods.add(new ModificationItem(DirContext.REMOVE_ATTRIBUTE,
								new BasicAttribute(attributeName)));
					}
				}
				else if (existing == null || !strings(existing).equals(strings(wanted))) {
					mods.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE, wanted));
				}
			}
		}
		catch (NamingException e) {
			throw new LdapException("Cannot read the existing entry: " + e.getExplanation());
		}

		return mods.toArray(new ModificationItem[mods.size()]);
	}


	/**
	 * Sets every mapped field from the entry's attribute; a field whose attribute is missing is
	 * emptied.
	 */
	public void populateDocument(Document d, Attributes entry) throws LdapException {
		try {
			for (Map.Entry<String, String> mapping : fieldAttributes.entrySet()) {
				Attribute attribute = entry.get(mapping.getValue());
				List<String> values = attribute == null ? new ArrayList<String>() : strings(attribute);
				String field = mapping.getKey();

				if (d.getIndex(field) < 0) {
					d.addValue(field, new Value(values.isEmpty() ? "" : values.get(0)));
				}
				else if (d.getType(field) == Type.COLLECTION) {
					List<Value> list = new ArrayList<Value>();
					for (String s : values) {
						list.add(new Value(s));
					}
					d.setValue(field, list);
				}
				else {
					d.setValue(field, values.isEmpty() ? "" : values.get(0));
				}
			}
		}
		catch (NamingException e) {
			throw new LdapException("Cannot read entry: " + e.getExplanation());
		}
	}


	/**
	 * One saved document of the type for each search result, each filled from the entry's
	 * attributes and holding the entry's full name in LdapDN.
	 */
	public CollectionDocument toCollectionDocument(NamingEnumeration entries, LdapDatastore datastore)
			throws NamingException, LdapException {

		CollectionDocument result = new CollectionDocument(datastore.getApplication());
		DocumentTemplate template = Templates.getTemplate(datastore.getApplication(), datastore.getName(),
				documentType);

		while (entries.hasMore()) {
			SearchResult entry = (SearchResult)entries.next();

			Document d;
			if (template != null) {
				d = new Document(template, datastore.getApplication(), datastore, false, true);
			}
			else {
				d = new Document(datastore.getApplication());
				d.setType(documentType);
				d.setDatastore(datastore);
			}
			boolean notifyOn = d.isNotifyOn();
			d.setNotifyOn(false);

			populateDocument(d, entry.getAttributes());
			if (d.getIndex(DN_FIELD) < 0) {
				d.addValue(DN_FIELD, new Value(entry.getNameInNamespace()));
			}
			else {
				d.setValue(DN_FIELD, entry.getNameInNamespace());
			}

			d.setChangeState(ChangeState.Saved);
			d.setNotifyOn(notifyOn);
			d.setUnchanged();
			result.addDocument(d);
		}
		return result;
	}


	/**
	 * The field's value as an attribute, one attribute value per list entry; null if the field is
	 * missing or empty.
	 */
	private Attribute toAttribute(Document d, String field, String attributeName) {
		Value value = d.getValue(field);
		if (value == null || value.isNull()) {
			return null;
		}

		BasicAttribute attribute = new BasicAttribute(attributeName);
		if (value.getType() == Type.COLLECTION) {
			for (Value v : value.listValue()) {
				if (!v.isNull() && v.stringValue().length() > 0) {
					attribute.add(v.stringValue());
				}
			}
		}
		else if (value.stringValue().length() > 0) {
			attribute.add(value.stringValue());
		}
		return attribute.size() == 0 ? null : attribute;
	}


	/**
	 * The textual values of an attribute; binary values are left out.
	 */
	private static List<String> strings(Attribute attribute) throws NamingException {
		List<String> result = new ArrayList<String>();
		for (NamingEnumeration<?> i = attribute.getAll(); i.hasMore(); ) {
			Object o = i.next();
			if (o instanceof String) {
				result.add((String)o);
			}
		}
		return result;
	}

}
