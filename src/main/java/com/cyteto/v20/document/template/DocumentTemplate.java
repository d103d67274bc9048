package com.cyteto.v20.document.template;

import com.cyteto.bsm.api.document.DocumentProperty;
import com.cyteto.v20.access.model.CreateAccessRights;
import com.cyteto.v20.access.model.GeneralAccessRights;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.Translator;

import java.awt.Color;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds the structure of a {@link Document}
 */
public interface DocumentTemplate extends Iterable<DocumentField>
{
    /** The default for a template's MultiClient setting. */
    public static final boolean DEFAULT_MULTI_CLIENT_TEMPLATE = true;

    /** The default for a template's InitClient setting. */
    public static final boolean DEFAULT_INIT_CLIENT = true;

    public boolean hasValue(String fullname);

    public boolean has( String fullname );

    public boolean hasValue( int id );

	/**
	 * Returns the number of fields in this structure
	 *
	 * @return The number of fields in this structure
	 */
	public int size();

	/**
	 * Returns the name of this template
	 *
	 * @return The name of this template
	 */
	public String getType();

	/**
	 * Returns the {@link DocumentField} describing the field with the given id.
	 *
	 * @param id The id (aka index in field array)
	 * @return The DocumentField describing the field with the given id
	 */
	public DocumentField getField( int id );

    /**
     * Returns the {@link DocumentField} describing the field with the given name.
     *
     * @param name
     * @return The DocumentField describing the field with the given name
     */
    public DocumentField getField(String name);

	/**
	 * Returns the name of the field with the given id
	 *
	 * @param id The id (aka index in field array)
	 * @return The name of the field with the given id
	 */
	public String getName( int id );

	/**
	 * Returns the index of the field with the given name
	 *
	 * @param name The name of the field
	 * @return The index of the field with the given name
	 */
	public int getIndex( String name );

	/**
	 * Returns the name of the SQLTable, used by this DocumentTemplate, if
     * used
     */
	public String getSQLName();

    /**
     * Count of fields that report isEarlyLoad, when a template loads the other fields late.
     */
    public int getEarlyLoadCount();

	/**
	 * Returns true, if the field with the given id is part of the primary key
	 *
	 * @param id The is of the field, to be tested
	 * @return True, if the field with the given id is part of the primary key
	 *
	 */
	public boolean isKey( int id );

    /**
     * Returns true, if the field with the given name is part of the primary
     * key
     *
     * @param name The name of the field, to be tested
     * @return True, if the field with the given name is part of the primary key
     *
     */
    public boolean isKey( String name );

	/**
	 * Returns the type of the field with the given id, as defined in
	 * ValueType
	 *
	 * @param id The id (aka index in field array).
	 * @return The type of the field with the given id, as defined in
	 *         {@link com.cyteto.v20.document.ValueType}
	 */
	public byte getType( int id );

    public byte getType( String fieldName );;

	/**
	 * Returns the indices of all fields part of the primary key in ascending
	 * order.
	 *
	 * @return The indices of all fields part of the primary key
	 */
	public List<Integer> getKeyIndexes();

	/**
	 * Templates.reload overwrites these rights from AccessManagerConfig for every cached template.
	 * It does so only when the config returns a non-null value; otherwise the template keeps the
	 * rights it already had.
	 */
	public GeneralAccessRights getGeneralAccessRights();

	public void setGeneralAccessRights(GeneralAccessRights generalAccessRights);

	public CreateAccessRights getCreateAccessRights();

	public void setCreateAccessRights(CreateAccessRights createAccessRights);

    public boolean getUseAccessRights();

    /**
     * Converts a field id between the full field numbering and the early-load numbering.
     * early2real converts in the other direction, so the two must stay inverse to each other.
     */
    public int real2early(int id);

    public int early2real( int id );

	/**
	 * Returns a property with the given name
	 *
	 * @param name The name of the property
	 * @return The property
	 */
	public Value getProperty( String name );

	public Value getProperty( DocumentProperty property );

	/**
	 * The template-level properties by name. getProperty(String) and getProperty(DocumentProperty)
	 * read single entries.
	 */
	public Map<String,Value> getProperties();

    /**
     * Returns the DocumentTemplate describes by the field with the given id
     */
    public DocumentTemplate followLink( int fieldId );

    /**
     * Creates a new {@link Document} emerging from this DocumentTemplate
	 * 
	 * @param application The application
     * @param datastore The datastore, to which the new Document
     *            shall be added.
	 * @return The new Document
     */
	public Document createNew( Application application, Datastore datastore );

	/**
	 * Same as createNew above, with an explicit document type.
	 */
	public Document createNew( Application application, Datastore datastore, String type);

    public Document createQuietly( Application application, Datastore datastore );

    public Document createQuietly( Application application, Datastore datastore, String type);

	public Document createEarly( Application application, Datastore datastore );

	/**
	 * Name of the datastore that owns this template. Templates.reload uses it, together with
	 * getType, as the key for looking up access rights.
	 */
	public String getDatastore();

	public int getIndexForLocalizedField( String fullName, Translator translator );

	/**
	 * Resolves a FieldPath of link fields to the template reached at its end. Throws
	 * NoSuchPathException when an element of the path is not a field.
	 */
	public DocumentTemplate getLinkedTemplate( FieldPath fieldPath, boolean getIndex ) throws NoSuchPathException;

	public DocumentTemplate getLinkedTemplateLocalized( FieldPath fieldPath, Translator translator, boolean getIndex )
            throws NoSuchPathException;

	/**
	 * Takes a path consisting of a leading link and a field name, that follows such a link.
     *
     * <pre>
     * MyLinkField.MyField
     * AnotherLinkField.YetAnotherField
     * </pre>
     * The last path element must not be a link.
     * <p>
     * If no path is specified (but a single field name), this field must not be a link.
     * <p>
     * The field returned is the field, pointed to by the path. The path contains no links.
	 */

	public DocumentField getLinkedField( FieldPath fieldPath ) throws NoSuchPathException;

    /**
     * Like getLinkedField, but path elements are matched through the translator, as with
     * getIndexForLocalizedField.
     */
    public DocumentField getLinkedFieldLocalized( FieldPath fieldPath, Translator translator )
            throws NoSuchPathException;

    public boolean isPersistent();

    /**
     * Optional name of the icon associated with the document type (ex icon.png)
     */
    public String getIcon();

    /**
     * If a server (such as Tomcat) is involved in persisting the template.
     * Templates that are persisted on the local harddisk return false. Templates that are persisted on another host return true.
     * Only meaningful when {@link #isPersistent()} returns true.
     */
    public boolean isServerBased();

    /**
     * The field names of this template. getNamesAsList returns them as a List.
     */
    public Iterator<String> getNames();

    /**
     * Returns a {@link DocumentTemplate#DEFAULT_MULTI_CLIENT_TEMPLATE default definition} or a definition loaded from a
     * <tt>multi-client</tt> template property.
     * The <tt>multi-client</tt> template property defines wether documents of this type may persist among Web Clients.
     * This property requires property {@link #isServerBased()} to be true.
     */
    public boolean getMultiClient();

    /**
     * Returns a {@link #DEFAULT_INIT_CLIENT definition} or a definition loaded from a
     * <tt>init-client</tt> template property.
     * The <tt>init-client</tt> template property defines wether documents of this type may initialize a Web Client upon
     * startup.
     */
    public boolean getInitClient();

    /**
     * Returns true, if this DocumentType has any field, defined as VIEW_FIGURE or as SUBFIGURE
     */
    public boolean hasFigures();

    public boolean hasViewFigures();

    public boolean hasSubFigures();

    /** Returns the names of the fields that should be shown in a figure panel.
     * @param includeHidden Does not filter hidden fields (whose captions start with a dot) out.
     */
    public Set<String> getFigureFields( boolean viewFigure, boolean subFigures, boolean includeHidden );

    /**
     * Per-field form of getFigureFields. hidePrefixed corresponds to excluding fields whose
     * captions start with a dot.
     */
    public boolean showFigure( int i, boolean showViewFigures, boolean showSubFigures, boolean hidePrefixed);

    public Map<String,String> findInheritedFields( String inheritString );

    /**
     * This must not be used during runtime.
     */
    public void addField(String name, Value defaultValue, boolean sqlField);

    /**
     * This must not be used during runtime.
     */
    public void add( DocumentField f);

    /**
     * This must not be used during runtime.
     */
    public boolean removeField(String name);

    /**
     * The fields whose indices getKeyIndexes returns, as DocumentField objects.
     */
    public List<DocumentField> getPrimaryKeys();

    public List<String> getShowInSearchResult();

    public List<String> getShowInDropDownList();

    /**
     * default2primaryKey selects what to return when no descriptive field is defined.
     */
    public List<String> getDescriptiveNames(boolean default2primaryKey);

    public Color getBackgroundColor();

    public List<String> getNamesAsList();

}
