/*
 * Keeps a field description in memory: name, type, default type, size and document type as plain
 * fields, and every other answer read from a property map through getProperty. The helpers
 * getBoolean, getString and getList turn property values into booleans with defaults, into strings
 * that are null for a missing or null value, and into trimmed comma-separated lists. Because each
 * derived answer goes through getProperty or the basic getters, a subclass that overrides those
 * reads everything from its own store, as DocumentBasedField does with a document. The object
 * serves as its own FieldProperties, and formatting, parsing and boxing are handed to
 * DocumentUtils with this field as the description.
 */
package com.cyteto.v20.document.template.impl;

import com.cyteto.bsm.api.document.FieldProperty;
import com.cyteto.bsm.api.document.ValueType;
import com.cyteto.v20.action.impl.SimpleAction;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.filter.FilterComponentType;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Type;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.access.DocumentFieldActionKey;
import com.cyteto.v20.document.properties.FieldProperties;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.util.DocumentUtils;
import com.cyteto.v20.gui.ListStyle;
import com.cyteto.v20.gui.multiselect.MultiSelectSource;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Translator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A field description that holds its own name, types, size and properties. It is used for fields
 * that exist in no template (filter inputs, report export columns). Everything else a field
 * answers is read from its properties, so subclasses that keep these elsewhere only replace the
 * basic accessors.
 */
public class SimpleDocumentField implements DocumentField, FieldProperties {

	private static final long serialVersionUID = 1L;

	private String name;
	/**
	 * Both types start as STRING until set.
	 */
	private byte type = Type.STRING;
	private byte defaultType = Type.STRING;
	/**
	 * Used only when no Size property is set; see getSize.
	 */
	private Integer size;
	private String documentType;
	/**
	 * A HashMap, so property order is not kept.
	 */
	private Map<String,Value> properties = new HashMap<String,Value>();


	public SimpleDocumentField() {
	}


	/**
	 * Copies name, types, size and properties of the given field; later changes to the copy do
	 * not reach the original.
	 */
	public SimpleDocumentField( DocumentField original ) {
		// Values are read through the original's getters, so a DocumentBasedField original yields
		// what its document holds at this moment.
		this.name = original.getName();
		this.type = original.getType();
		this.defaultType = original.getDefaultType();
		this.size = original.getSize();
		this.documentType = original.getDocumentType();
		Map<String,Value> originalProperties = original.getPropertiesMap();
		// putAll copies the entries, so the map is new but the Value objects are the same ones the
		// original holds.
		if( originalProperties != null )
			properties.putAll( originalProperties );
	}


	//
	// basic accessors
	//

	@Override
	public String getName() {
		return name;
	}

	public void setName( String name ) {
		this.name = name;
	}

	@Override
	public byte getType() {
		return type;
	}

	public void setType( byte type ) {
		this.type = type;
	}

	/**
	 * For collections the type of the entries, otherwise the field type.
	 */
	@Override
	public byte getDefaultType() {
		// Example: a collection field returns the stored defaultType, while a STRING field returns
		// STRING whatever defaultType was set to.
		return getType() == Type.COLLECTION ? defaultType : getType();
	}

	public void setDefaultType( byte defaultType ) {
		this.defaultType = defaultType;
	}

	@Override
	public Integer getSize() {
		// The Size property takes precedence: with Size 40 and setSize(10), getSize returns 40.
		Value sizeProperty = getProperty( "Size" );
		if( sizeProperty != null && !sizeProperty.isNull() )
			return sizeProperty.intValue();
		return size;
	}

	public void setSize( Integer size ) {
		this.size = size;
	}

	@Override
	public String getDocumentType() {
		return documentType;
	}

	@Override
	public boolean isKey() {
		// Defaults when the property is missing or null: Key false, Persistent true, EarlyLoad
		// true, Descriptive false.
		return getBoolean( "Key", false );
	}

	@Override
	public boolean isPersistent() {
		return getBoolean( "Persistent", true );
	}

	@Override
	public boolean isEarlyLoad() {
		return getBoolean( "EarlyLoad", true );
	}

	@Override
	public boolean isDescriptive() {
		return getBoolean( "Descriptive", false );
	}

	@Override
	public Value getDefaultValue() {
		// A new Value built from the field type on each call.
		return new Value( getType() );
	}

	@Override
	public LocalizedString getCaption() {
		Value caption = getProperty( "Caption" );
		// Falls back to the field name when there is no Caption property or its text is null.
		return Loc.name( caption != null && caption.stringValue() != null ? caption.stringValue() : getName() );
	}


	//
	// properties
	//

	@Override
	public Map<String,Value> getPropertiesMap() {
		return properties;
	}

	@Override
	public Value getProperty( String name ) {
		// Reads go through getPropertiesMap, so a subclass that replaces only that map changes
		// every property read and write here.
		return getPropertiesMap().get( name );
	}

	@Override
	public Value getProperty( FieldProperty fieldProperty ) {
		// The enum constant's name is the map key.
		return getProperty( fieldProperty.name() );
	}

	@Override
	public Value getProperty( String name, Value alternative ) {
		Value result = getProperty( name );
		// Only a missing key gives the alternative; a present null-valued Value is returned as it
		// is.
		return result == null ? alternative : result;
	}

	@Override
	public void setProperty( String name, Value value ) {
		getPropertiesMap().put( name, value );
	}

	@Override
	public void setProperty( String name, String value ) {
		setProperty( name, new Value( value ) );
	}

	@Override
	public void setProperty( String name, boolean value ) {
		setProperty( name, new Value( value ) );
	}

	@Override
	public void removeProperty( String name ) {
		getPropertiesMap().remove( name );
	}

	@Override
	public FieldProperties getProperties() {
		// The field itself answers the FieldProperties questions from its own properties.
		return this;
	}


	//
	// derived from properties
	//

	@Override
	public boolean isVisible() {
		// Defaults: Visible and Enabled true, Required false, NullAllowed true.
		return getBoolean( "Visible", true );
	}

	@Override
	public boolean isEnabled() {
		return getBoolean( "Enabled", true );
	}

	@Override
	public boolean isRequired() {
		return getBoolean( "Required", false );
	}

	@Override
	public String getSQLName() {
		return getString( "SQLName" );
	}

	@Override
	public boolean getNullAllowed() {
		return getBoolean( "NullAllowed", true );
	}

	@Override
	public String getAllowedDocumentType() {
		return getString( "AllowedDocumentType" );
	}

	@Override
	public boolean hasAllowedDocumentType() {
		return getAllowedDocumentType() != null;
	}

	/**
	 * A comma separated list of types; without it, the single AllowedDocumentType.
	 */
	@Override
	public String getAllowedDocumentTypes() {
		String types = getString( "AllowedDocumentTypes" );
		// Example: with AllowedDocumentTypes unset and AllowedDocumentType "Order", the result is
		// "Order".
		return types != null ? types : getAllowedDocumentType();
	}

	/**
	 * The datastore part of "Datastore.Type" in AllowedDocumentType, or null without one.
	 */
	@Override
	public String getTargetDatastore() {
		String allowed = getAllowedDocumentType();
		// Splits at the first dot: "Sales.Order" gives datastore "Sales" and type "Order", while
		// "Order" gives datastore null and type "Order".
		if( allowed == null || allowed.indexOf( '.' ) == -1 )
			return null;
		return allowed.substring( 0, allowed.indexOf( '.' ) );
	}

	@Override
	public String getTargetDocumentType() {
		String allowed = getAllowedDocumentType();
		if( allowed == null || allowed.indexOf( '.' ) == -1 )
			return allowed;
		return allowed.substring( allowed.indexOf( '.' ) + 1 );
	}

	@Override
	public boolean getUnspecifiedLinkType() {
		// A link field without AllowedDocumentType may point to any type.
		return getAllowedDocumentType() == null;
	}

	@Override
	public String getRelationName() {
		return getString( "Relation" );
	}

	@Override
	public boolean hasValueSelection() {
		return getString( "Collection" ) != null;
	}

	@Override
	public ValueList getAvailableValues( Application application ) {
		return getAvailableValues( application, null, null );
	}

	/**
	 * The values of the collection named by the Collection property, or null without one.
	 */
	@Override
	public ValueList getAvailableValues( Application application, Document document, FieldComponent component ) {
		String collection = getString( "Collection" );
		if( collection == null )
			return null;
		// Without a document only the collection name is used; with one, the document goes to the
		// collection manager as well.
		if( document == null )
			return application.getCollectionManager().getCollection( collection );
		return application.getCollectionManager().getCollection( collection, document, null );
	}

	/**
	 * Plain fields have no multi-select source; only the multi-select views supply one.
	 */
	@Override
	public MultiSelectSource getAvailableValueSource( Application application ) {
		return null;
	}

	@Override
	public boolean getLinkingAllowed() {
		return getBoolean( "LinkingAllowed", true );
	}

	/**
	 * The CaptionsCategory property; without it, the category "Value." followed by the collection
	 * name, else "Document".
	 */
	@Override
	public String getCaptionsCategory() {
		String category = getString( "CaptionsCategory" );
		if( category != null )
			return category;
		String collection = getString( "Collection" );
		// Example: Collection "Colors" without CaptionsCategory gives "Value.Colors".
		return collection != null ? "Value." + collection : "Document";
	}

	/**
	 * One action per name in the comma separated Actions property, keyed per field in the ACL.
	 */
	@Override
	public Set<SimpleAction> getActions() {
		Set<SimpleAction> actions = new LinkedHashSet<SimpleAction>();
		for( String actionName : getList( "Actions" ) ) {
			SimpleAction action = new SimpleAction( actionName, null, new LocalizedString( "Document", actionName ),
					new DocumentFieldActionKey( getDocumentType(), getName(), actionName ), actionName );
			// The action also records the field name, besides the per-field key built above.
			action.setFieldName( getName() );
			actions.add( action );
		}
		return actions;
	}

	/**
	 * The FilterType property; without it, ranges for numbers and dates, a selection for booleans
	 * and fields with a collection, and a text search otherwise.
	 */
	@Override
	public FilterComponentType getFilterType() {
		String filterType = getString( "FilterType" );
		// The text is upper-cased before Enum.valueOf, so "range" and "RANGE" both work; a name
		// that is no constant throws IllegalArgumentException.
		if( filterType != null )
			return FilterComponentType.valueOf( filterType.toUpperCase() );
		byte fieldType = getType();
		// Booleans and fields with a collection are checked first, so an integer field with a
		// Collection property gets SELECTION, not RANGE.
		if( fieldType == Type.BOOLEAN || hasValueSelection() )
			return FilterComponentType.SELECTION;
		if( fieldType == Type.INTEGER || fieldType == Type.FLOAT || fieldType == Type.DATE
				|| fieldType == Type.DATETIME || fieldType == Type.TIME )
			return FilterComponentType.RANGE;
		return FilterComponentType.LIKE;
	}

	@Override
	public List<String> getLinkedFilters() {
		return getList( "LinkedFilters" );
	}

	@Override
	public boolean getAllowDuplicates() {
		// Defaults: no duplicates, no circles, documents rather than URLs.
		return getBoolean( "AllowDuplicates", false );
	}

	@Override
	public boolean getAllowCircles() {
		return getBoolean( "AllowCircles", false );
	}

	@Override
	public boolean getPreferUrl() {
		return getBoolean( "PreferUrl", false );
	}

	@Override
	public Set<String> getAllowedExtensions() {
		// Duplicate extensions are dropped and order is kept; a missing property gives an empty
		// set.
		return new LinkedHashSet<String>( getList( "AllowedExtensions" ) );
	}

	@Override
	public String getMandatoryCondition() {
		return getString( "MandatoryCondition" );
	}

	@Override
	public ListStyle getListStyle() {
		String style = getString( "ListStyle" );
		// Unlike FilterType the text is not upper-cased, so it must match a ListStyle constant
		// exactly.
		return style == null ? null : ListStyle.valueOf( style );
	}

	@Override
	public boolean getForceLayout() {
		return getBoolean( "ForceLayout", false );
	}

	@Override
	public Collection<String> getTabs() {
		// Tabs come from the singular property "Tab", as a comma-separated list.
		return getList( "Tab" );
	}

	@Override
	public ValueType getValueType() {
		return ValueType.forLegacy( getType() );
	}

	@Override
	public Boolean getUnicode() {
		Value unicode = getProperty( "Unicode" );
		// Three states: null when unset or null-valued, else the property's boolean.
		return unicode == null || unicode.isNull() ? null : unicode.booleanValue();
	}


	//
	// formatting
	//

	@Override
	public String formatAndLocalize( Translator t, Value value ) {
		return DocumentUtils.formatAndLocalize( t, value, this );
	}

	@Override
	public String formatAndLocalize( String language, Value value ) {
		return DocumentUtils.formatAndLocalize( language, value, this );
	}

	@Override
	public String delocalizeValue( Application application, String value ) {
		return DocumentUtils.delocalizeValue( value, this, application );
	}

	@Override
	public String format( Translator translator, Value value ) {
		// Formatting here is the same as formatAndLocalize.
		return formatAndLocalize( translator, value );
	}

	/**
	 * Takes the user's text back to the stored language and converts it to the field type.
	 */
	@Override
	public Value parse( Translator translator, String userInput, int gridRow ) {
		// Only an Application can delocalize the text; with any other translator the input is
		// taken as it is, then converted to the field type.
		String text = translator instanceof Application ? delocalizeValue( (Application)translator, userInput ) : userInput;
		Value value = new Value( text );
		value.convertTo( getType() );
		return value;
	}

	@Override
	public boolean showDocumentTypes() {
		return DocumentUtils.showDocumentTypes( this );
	}

	@Override
	public Value boxValue( Object boxingSource ) {
		return DocumentUtils.boxValue( this, boxingSource );
	}

	@Override
	public String toString() {
		return getName();
	}


	//
	// helpers
	//

	private boolean getBoolean( String property, boolean defaultValue ) {
		Value value = getProperty( property );
		// A missing or null-valued property gives the default; for example, Visible unset gives
		// true.
		return value == null || value.isNull() ? defaultValue : value.booleanValue();
	}

	private String getString( String property ) {
		Value value = getProperty( property );
		// Missing and null-valued properties both give null, so callers can test for null alone.
		return value == null || value.isNull() ? null : value.stringValue();
	}

	private List<String> getList( String property ) {
		List<String> result = new ArrayList<String>();
		String text = getString( property );
		if( text != null ) {
			// Elements are trimmed and blank ones dropped: "pdf, ,doc " gives pdf and doc.
			for( String element : text.split( "," ) ) {
				if( element.trim().length() > 0 )
					result.add( element.trim() );
			}
		}
		return result;
	}

}
