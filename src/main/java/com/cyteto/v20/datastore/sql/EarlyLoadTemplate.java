/*
 * Wraps another DocumentTemplate and forwards almost every query and change to it. Field lookups
 * by name or index instead return EarlyLoadField wrappers, created on first request and cached per
 * name. The class also keeps a mapping between a field's position in the wrapped template and its
 * position among only the early-load fields. That mapping and the early-load count are built on
 * first use and then reused. Documents created here are bound to this wrapper rather than to the
 * wrapped template.
 */
package com.cyteto.v20.datastore.sql;

import com.cyteto.bsm.api.document.DocumentProperty;
import com.cyteto.v20.J;
import com.cyteto.v20.access.model.CreateAccessRights;
import com.cyteto.v20.access.model.GeneralAccessRights;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.FieldPath;
import com.cyteto.v20.document.template.NoSuchPathException;
import com.cyteto.v20.locale.Translator;

import java.awt.Color;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EarlyLoadTemplate implements DocumentTemplate, Serializable {

	private static final long	serialVersionUID	= 1L;

	/**
	 * The wrapped template; every call except the field lookups, index mapping, document creation,
	 * hashCode and equals is passed straight to it.
	 */
	private DocumentTemplate	master;

	/**
	 * Cache of field wrappers keyed by field name, filled lazily by getField(String) so each name
	 * always yields the same wrapper instance.
	 */
	private Map<String, DocumentField> earlyLoadFields = new HashMap<String, DocumentField>();

	/**
	 * Indexed by real field position; each entry is that field's position among early-load fields,
	 * or -1 if the field is not early-load.
	 */
	private int [] earlyIndexes;

	/** Number of early fields. */
	private int earlyLoadCount = -1;

	public EarlyLoadTemplate (final DocumentTemplate master) {
		this.master = master;
	}

	public boolean hasValue (String field) {
		return master.hasValue (field);
	}

	public boolean has (String field) {
		return master.has (field);
	}

	public boolean hasValue (int index) {
		return master.hasValue (index);
	}

	public int size () {
		return master.size();
	}

	public String getType () {
		return master.getType();
	}

	/**
	 * Resolves the index to a name first, so both overloads share the same cache and return the
	 * same wrapper for the same field.
	 */
	public DocumentField getField (int index) {
		return getField (getName (index));
	}

	public DocumentField getField (String name) {
		DocumentField earlyLoadField = earlyLoadFields.get (name);
		// A wrapper is created only when the wrapped template reports a value for the name;
		// otherwise null is returned and nothing is cached, so later calls check again.
		if (earlyLoadField == null && master.hasValue (name)) {
			earlyLoadField = new EarlyLoadField (master.getField (name));
			earlyLoadFields.put (name, earlyLoadField);
		}
		return earlyLoadField;
	}

	public String getName (int index) {
		return master.getName (index);
	}

	public int getIndex (String name) {
		return master.getIndex (name);
	}

	public String getSQLName () {
		return master.getSQLName();
	}

	/**
	 * -1 marks the count as not yet computed; after the first call the loop never runs again. For
	 * example, fields flagged early-load as [yes, no, yes] give 2.
	 */
	public int getEarlyLoadCount () {
		if (earlyLoadCount == -1) {
			int earlyLoadCountLocal = 0;
			int size = size();
			for (int i = 0; i < size; i++) {
				if (getField (i).isEarlyLoad()) earlyLoadCountLocal++;
			}
			// The count is stored only after the loop finishes, so the field never holds a partial
			// count.
			earlyLoadCount = earlyLoadCountLocal;
		}
		return earlyLoadCount;
	}

	public boolean isKey (int index) {
		return master.isKey (index);
	}

	public boolean isKey (String name) {
		return master.isKey (name);
	}

	public byte getType (final int index) {
		return master.getType (index);
	}

	public byte getType (String name) {
		return master.getType (name);
	}

	public List<Integer> getKeyIndexes () {
		return master.getKeyIndexes();
	}

	public GeneralAccessRights getGeneralAccessRights () {
		return master.getGeneralAccessRights();
	}

	public CreateAccessRights getCreateAccessRights () {
		return master.getCreateAccessRights();
	}

	public boolean getUseAccessRights () {
		return master.getUseAccessRights();
	}

	public Value getProperty (String property) {
		return master.getProperty (property);
	}

	public Map<String, Value> getProperties () {
		return master.getProperties();
	}

	public DocumentTemplate followLink (int index) {
		return master.followLink (index);
	}

	public String getDatastore () {
		return master.getDatastore();
	}

	public int getIndexForLocalizedField (String fieldName, Translator translator) {
		return master.getIndexForLocalizedField (fieldName, translator);
	}

	public DocumentTemplate getLinkedTemplate (FieldPath path, boolean followLast) throws NoSuchPathException {
		return master.getLinkedTemplate (path, followLast);
	}

	public DocumentTemplate getLinkedTemplateLocalized (FieldPath path, Translator translator, boolean followLast)
			throws NoSuchPathException
	{
		return master.getLinkedTemplateLocalized (path, translator, followLast);
	}

	public DocumentField getLinkedField (FieldPath path) throws NoSuchPathException {
		return master.getLinkedField (path);
	}

	public DocumentField getLinkedFieldLocalized (FieldPath path, Translator translator) throws NoSuchPathException {
		return master.getLinkedFieldLocalized (path, translator);
	}

	public Document createNew (Application application, Datastore datastore) {
		// The creation methods differ only in the two boolean flags and the optional clientId, and
		// every one passes this wrapper to the Document.
		return new Document (this, application, datastore, false, false);
	}

	public Document createNew (Application application, Datastore datastore, String clientId) {
		return new Document (this, application, datastore, false, false, clientId);
	}

	public Document createQuietly (Application application, Datastore datastore) {
		return new Document (this, application, datastore, false, true);
	}

	public Document createQuietly (Application application, Datastore datastore, String clientId) {
		return new Document (this, application, datastore, false, true, clientId);
	}

	/**
	 * The only creation method that passes true as the first flag.
	 */
	public Document createEarly (Application application, Datastore datastore) {
		return new Document (this, application, datastore, true, true);
	}

	/**
	 * Direct lookup in the mapping array. For example, with mapping [0, -1, 1], real index 2 gives
	 * 1 and real index 1 gives -1.
	 */
	public int real2early (int index) {
		if (earlyIndexes == null) earlyIndexes = buildEarlyIndexes();
		return earlyIndexes [index];
	}

	/**
	 * Linear search for the real position holding the given early index. With mapping [0, -1, 1],
	 * early index 1 gives 2, and an early index not present gives -1.
	 */
	public int early2real (int index) {
		if (earlyIndexes == null) earlyIndexes = buildEarlyIndexes();
		for (int i = 0; i < earlyIndexes.length; i++) {
			if (earlyIndexes [i] == index) return i;
		}
		return -1;
	}

	/**
	 * Numbers early-load fields consecutively in real order and marks the rest with -1. For
	 * example, flags [yes, no, yes] give [0, -1, 1].
	 */
	private int [] buildEarlyIndexes () {
		int array[] = new int [size()];

		int earlyIndex = 0;

		for (int i = 0; i < size(); i++) {
			DocumentField field = getField (i);
			if (field.isEarlyLoad()) {
				array [i] = earlyIndex++;
			}
			else {
				array [i] = -1;
			}
		}

		return array;
	}

	public boolean isPersistent () {
		return master.isPersistent();
	}

	public void setGeneralAccessRights (final GeneralAccessRights generalAccessRights) {
		master.setGeneralAccessRights (generalAccessRights);
	}

	public void setCreateAccessRights (CreateAccessRights createAccessRights) {
		master.setCreateAccessRights (createAccessRights);
	}

	public String getIcon () {
		return master.getIcon();
	}

	public boolean isServerBased () {
		return master.isServerBased();
	}

	public Iterator<String> getNames () {
		return master.getNames();
	}

	public List<String> getNamesAsList () {
		return master.getNamesAsList();
	}

	public boolean getMultiClient () {
		return master.getMultiClient();
	}

	public boolean getInitClient () {
		return master.getInitClient();
	}

	public boolean hasFigures () {
		return master.hasFigures();
	}

	public boolean hasViewFigures () {
		return master.hasViewFigures();
	}

	public boolean hasSubFigures () {
		return master.hasSubFigures();
	}

	public Set<String> getFigureFields (boolean visible, boolean view, boolean report) {
		return master.getFigureFields (visible, view, report);
	}

	public boolean showFigure (int index, boolean visible, boolean view, boolean report) {
		return master.showFigure (index, visible, view, report);
	}

	public Map<String, String> findInheritedFields (String field) {
		return master.findInheritedFields (field);
	}

	public void add (DocumentField field) {
		master.add (field);
	}

	public void addField (String fieldName, Value value, boolean isKey) {
		master.addField (fieldName, value, isKey);
	}

	public boolean removeField (String fieldName) {
		return master.removeField (fieldName);
	}

	public List<DocumentField> getPrimaryKeys () {
		return master.getPrimaryKeys();
	}

	public List<String> getShowInSearchResult () {
		return master.getShowInSearchResult();
	}

	public Iterator<DocumentField> iterator () {
		return master.iterator();
	}

	public Color getBackgroundColor () {
		return master.getBackgroundColor();
	}

	public String toString() {
		return master.toString();
	}

	public List<String> getShowInDropDownList () {
		return master.getShowInDropDownList();
	}

	public List<String> getDescriptiveNames (boolean useStateField) {
		return master.getDescriptiveNames (useStateField);
	}

	/**
	 * Built from the same datastore and type values that equals compares, so objects that are
	 * equal also have equal hash codes.
	 */
	public int hashCode () {
		return (getDatastore() + "." + getType()).hashCode();
	}

	public boolean equals (Object o) {
		// Any DocumentTemplate with the same datastore and type counts as equal, including the
		// wrapped template itself.
		if (o instanceof DocumentTemplate) {
			DocumentTemplate other = (DocumentTemplate) o;
			return J.equal (getDatastore(), other.getDatastore()) && J.equal (getType(), other.getType());
		}
		return false;
	}

	public Value getProperty (DocumentProperty property) {
		return master.getProperty (property);
	}

}
