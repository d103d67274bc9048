/*
 * Presents a Document as a DocumentTemplate: lookups of fields, types, keys and properties are
 * delegated to the document, and each field is handed out as a new DocumentBasedField around the
 * document and a position. The datastore name and the persistence flag are held here, and the
 * access rights are taken from the document at construction and can then be replaced on the
 * template alone. Derived lists such as key positions, early-load positions, figure fields and
 * search or drop-down names are recomputed on every call by scanning positions 0 to size() - 1.
 * Paths through link fields are followed one template at a time through followLink, which needs
 * the document's application to find each target.
 */
package com.cyteto.v20.document.template.impl;

import com.cyteto.bsm.api.document.DocumentProperty;
import com.cyteto.v20.access.model.CreateAccessRights;
import com.cyteto.v20.access.model.GeneralAccessRights;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.FieldPath;
import com.cyteto.v20.document.template.NoSuchPathException;
import com.cyteto.v20.document.util.DocumentUtils;
import com.cyteto.v20.locale.Translator;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A template whose structure is a document: every value of the template document is a field,
 * holding the field's type and default value, and its field properties describe the field. The
 * template properties are the document properties.
 */
public class DocumentBasedTemplate implements DocumentTemplate, Serializable {

	private static final long serialVersionUID = 1L;

	private Document document;
	private String datastore;
	private boolean persistent;
	/**
	 * Taken from the document at construction; the setters below replace them only on this
	 * template, not on the document.
	 */
	private GeneralAccessRights generalAccessRights;
	private CreateAccessRights createAccessRights;


	/**
	 * @param document the document defining the structure
	 * @param datastore name of the datastore owning this template
	 * @param persistent whether documents of this type are stored
	 */
	public DocumentBasedTemplate( Document document, String datastore, boolean persistent ) {
		this.document = document;
		this.datastore = datastore;
		this.persistent = persistent;
		// Read once here, so later changes to the document's rights do not reach this template.
		this.generalAccessRights = document.getGeneralAccessRights();
		this.createAccessRights = document.getCreateAccessRights();
	}


	/**
	 * The document defining this template.
	 */
	public Document getDocument() {
		return document;
	}

	/**
	 * The link of the document defining this template.
	 */
	public DocumentLink getDocumentLink() {
		// A new link is created on each call.
		return document.createDocumentLink();
	}


	@Override
	public boolean hasValue( String fullname ) {
		return document.hasValue( fullname );
	}

	@Override
	public boolean has( String fullname ) {
		return document.has( fullname );
	}

	@Override
	public boolean hasValue( int id ) {
		// Valid ids are 0 to size() - 1; for size 3 that is 0, 1 and 2, and -1 or 3 give false.
		return id >= 0 && id < size();
	}

	@Override
	public int size() {
		return document.size();
	}

	@Override
	public String getType() {
		return document.getType();
	}

	@Override
	public DocumentField getField( int id ) {
		// A new wrapper on each call; wrappers of the same position compare equal through
		// DocumentBasedField.equals.
		return new DocumentBasedField( document, id );
	}

	/**
	 * Null when the template has no field of this name.
	 */
	@Override
	public DocumentField getField( String name ) {
		int index = getIndex( name );
		// getIndex gives -1 for an unknown name.
		return index == -1 ? null : new DocumentBasedField( document, index );
	}

	@Override
	public String getName( int id ) {
		return document.getName( id );
	}

	@Override
	public int getIndex( String name ) {
		return document.getIndex( name );
	}

	/**
	 * The SQLName template property; without it null, and the datastore names the table.
	 */
	@Override
	public String getSQLName() {
		Value sqlName = getProperty( "SQLName" );
		// Both a missing property and a null-valued one give null.
		return sqlName != null && !sqlName.isNull() ? sqlName.stringValue() : null;
	}

	@Override
	public int getEarlyLoadCount() {
		// Counts fields by the document's EarlyLoad flag, read through a new wrapper for each
		// position.
		int count = 0;
		for( int i = 0; i < size(); i++ ) {
			if( getField( i ).isEarlyLoad() )
				count++;
		}
		return count;
	}

	@Override
	public boolean isKey( int id ) {
		return document.isKey( id );
	}

	@Override
	public boolean isKey( String name ) {
		return document.isKey( name );
	}

	@Override
	public byte getType( int id ) {
		return document.getType( id );
	}

	@Override
	public byte getType( String fieldName ) {
		return document.getType( fieldName );
	}

	@Override
	public List<Integer> getKeyIndexes() {
		// Key positions in ascending order; getPrimaryKeys and getDescriptiveNames build on this
		// list.
		List<Integer> result = new ArrayList<Integer>();
		for( int i = 0; i < size(); i++ ) {
			if( isKey( i ) )
				result.add( i );
		}
		return result;
	}

	@Override
	public GeneralAccessRights getGeneralAccessRights() {
		return generalAccessRights;
	}

	@Override
	public void setGeneralAccessRights( GeneralAccessRights generalAccessRights ) {
		this.generalAccessRights = generalAccessRights;
	}

	@Override
	public CreateAccessRights getCreateAccessRights() {
		return createAccessRights;
	}

	@Override
	public void setCreateAccessRights( CreateAccessRights createAccessRights ) {
		this.createAccessRights = createAccessRights;
	}

	@Override
	public boolean getUseAccessRights() {
		return document.getUseAccessRights();
	}

	/**
	 * Position of the field among the early-load fields, or -1 if it is loaded late.
	 */
	@Override
	public int real2early( int id ) {
		// Example: with fields 0, 2 and 3 early-load, real2early(3) counts fields 0 and 2 before
		// it and returns 2, and real2early(1) returns -1.
		if( !getField( id ).isEarlyLoad() )
			return -1;
		int early = 0;
		for( int i = 0; i < id; i++ ) {
			if( getField( i ).isEarlyLoad() )
				early++;
		}
		return early;
	}

	@Override
	public int early2real( int id ) {
		// Starts at -1 so that the first early-load field brings it to 0; && short-circuits, so
		// early is raised only for early-load fields. With fields 0, 2 and 3 early-load,
		// early2real(1) returns 2, and an id past the last early-load field returns -1.
		int early = -1;
		for( int i = 0; i < size(); i++ ) {
			if( getField( i ).isEarlyLoad() && ++early == id )
				return i;
		}
		return -1;
	}

	@Override
	public Value getProperty( String name ) {
		return document.getProperty( name );
	}

	@Override
	public Value getProperty( DocumentProperty property ) {
		return document.getProperty( property );
	}

	@Override
	public Map<String,Value> getProperties() {
		return document.getProperties();
	}

	/**
	 * The template named by the AllowedDocumentType of the link field, looked up through the
	 * application of the template document; null without either.
	 */
	@Override
	public DocumentTemplate followLink( int fieldId ) {
		// Target templates are found through the application, so a document without one cannot
		// follow links.
		Application application = document.getApplication();
		if( application == null )
			return null;
		// The field and this template's datastore name are handed to DocumentUtils, which does the
		// lookup.
		return DocumentUtils.findTargetTemplate( application, getField( fieldId ), datastore );
	}

	@Override
	public Document createNew( Application application, Datastore datastore ) {
		// The two flags are what tells the creators apart: createNew passes false, false,
		// createQuietly false, true and createEarly true, true.
		return new Document( this, application, datastore, false, false );
	}

	@Override
	public Document createNew( Application application, Datastore datastore, String clientId ) {
		return new Document( this, application, datastore, false, false, clientId );
	}

	@Override
	public Document createQuietly( Application application, Datastore datastore ) {
		return new Document( this, application, datastore, false, true );
	}

	@Override
	public Document createQuietly( Application application, Datastore datastore, String clientId ) {
		return new Document( this, application, datastore, false, true, clientId );
	}

	@Override
	public Document createEarly( Application application, Datastore datastore ) {
		return new Document( this, application, datastore, true, true );
	}

	@Override
	public String getDatastore() {
		return datastore;
	}

	/**
	 * The index of the field whose localized caption or name equals the given text, else -1.
	 */
	@Override
	public int getIndexForLocalizedField( String fullName, Translator translator ) {
		// An exact field name wins before any caption is compared; without a translator only exact
		// names match.
		int index = getIndex( fullName );
		if( index != -1 || translator == null )
			return index;
		for( int i = 0; i < size(); i++ ) {
			// Captions are compared in position order, so the first field whose localized caption
			// matches wins.
			if( fullName.equals( getField( i ).getCaption().toString( translator ) ) )
				return i;
		}
		return -1;
	}

	@Override
	public DocumentTemplate getLinkedTemplate( FieldPath fieldPath, boolean getIndex ) throws NoSuchPathException {
		return getLinkedTemplateLocalized( fieldPath, null, getIndex );
	}

	/**
	 * Follows every link of the path but the last element; with getIndex, the last element is
	 * followed too.
	 */
	@Override
	public DocumentTemplate getLinkedTemplateLocalized( FieldPath fieldPath, Translator translator, boolean getIndex )
			throws NoSuchPathException {
		DocumentTemplate template = this;
		// Example: for the path Customer.Address.City, size 3, without getIndex it follows
		// Customer and Address and returns the template holding City; with getIndex it also
		// follows City, which must then be a link field.
		int links = getIndex ? fieldPath.size() : fieldPath.size() - 1;
		for( int i = 0; i < links; i++ ) {
			String element = fieldPath.get( i );
			// Each element is looked up in the template reached so far, by name or localized
			// caption.
			int index = template.getIndexForLocalizedField( element, translator );
			if( index == -1 )
				throw new NoSuchPathException( fieldPath, template, element );
			// followLink gives null when the field leads to no template or the document has no
			// application; both end the path with NoSuchPathException.
			DocumentTemplate next = template.followLink( index );
			if( next == null )
				throw new NoSuchPathException( fieldPath, template, element );
			template = next;
		}
		return template;
	}

	@Override
	public DocumentField getLinkedField( FieldPath fieldPath ) throws NoSuchPathException {
		return getLinkedFieldLocalized( fieldPath, null );
	}

	@Override
	public DocumentField getLinkedFieldLocalized( FieldPath fieldPath, Translator translator ) throws NoSuchPathException {
		// For a one-element path the loop above runs zero times, so the last element is looked up
		// in this template.
		DocumentTemplate template = getLinkedTemplateLocalized( fieldPath, translator, false );
		// The path must hold at least one element.
		String last = fieldPath.get( fieldPath.size() - 1 );
		int index = template.getIndexForLocalizedField( last, translator );
		if( index == -1 )
			throw new NoSuchPathException( fieldPath, template, last );
		return template.getField( index );
	}

	@Override
	public boolean isPersistent() {
		return persistent;
	}

	@Override
	public String getIcon() {
		Value icon = getProperty( "Icon" );
		return icon == null || icon.isNull() ? null : icon.stringValue();
	}

	/**
	 * Persistent templates are kept by the server that holds their datastore.
	 */
	@Override
	public boolean isServerBased() {
		// Same flag as isPersistent.
		return persistent;
	}

	@Override
	public Iterator<String> getNames() {
		return getNamesAsList().iterator();
	}

	@Override
	public List<String> getNamesAsList() {
		List<String> names = new ArrayList<String>();
		for( int i = 0; i < size(); i++ )
			names.add( getName( i ) );
		return names;
	}

	@Override
	public boolean getMultiClient() {
		Value multiClient = getProperty( "MultiClient" );
		// A missing or null MultiClient property falls back to the interface default.
		return multiClient == null || multiClient.isNull() ? DEFAULT_MULTI_CLIENT_TEMPLATE : multiClient.booleanValue();
	}

	@Override
	public boolean getInitClient() {
		Value initClient = getProperty( "InitClient" );
		return initClient == null || initClient.isNull() ? DEFAULT_INIT_CLIENT : initClient.booleanValue();
	}

	@Override
	public boolean hasFigures() {
		// True as soon as one field of either kind exists.
		return hasViewFigures() || hasSubFigures();
	}

	@Override
	public boolean hasViewFigures() {
		for( int i = 0; i < size(); i++ ) {
			// View figures are figure fields not marked as SubFigure.
			if( isFigure( i ) && !isSubFigure( i ) )
				return true;
		}
		return false;
	}

	@Override
	public boolean hasSubFigures() {
		for( int i = 0; i < size(); i++ ) {
			if( isFigure( i ) && isSubFigure( i ) )
				return true;
		}
		return false;
	}

	@Override
	public Set<String> getFigureFields( boolean viewFigure, boolean subFigures, boolean includeHidden ) {
		Set<String> result = new LinkedHashSet<String>();
		for( int i = 0; i < size(); i++ ) {
			// includeHidden is inverted into showFigure's hidePrefixed flag.
			if( showFigure( i, viewFigure, subFigures, !includeHidden ) )
				result.add( getName( i ) );
		}
		return result;
	}

	@Override
	public boolean showFigure( int i, boolean showViewFigures, boolean showSubFigures, boolean hidePrefixed ) {
		if( !isFigure( i ) )
			return false;
		if( hidePrefixed ) {
			// A field is hidden when its caption, or its name when the caption has no text, starts
			// with a dot, as in ".internal".
			Value caption = document.getProperty( i, "Caption" );
			String text = caption != null && caption.stringValue() != null ? caption.stringValue() : getName( i );
			if( text.startsWith( "." ) )
				return false;
		}
		// A figure field is shown only if its kind, sub-figure or view figure, is asked for.
		return isSubFigure( i ) ? showSubFigures : showViewFigures;
	}

	private boolean isFigure( int i ) {
		Value figure = document.getProperty( i, "Figure" );
		// Only the presence of a non-null Figure value counts; its content is not read.
		return figure != null && !figure.isNull();
	}

	private boolean isSubFigure( int i ) {
		Value subFigure = document.getProperty( i, "SubFigure" );
		// SubFigure must be present, not null and true.
		return subFigure != null && !subFigure.isNull() && subFigure.booleanValue();
	}

	@Override
	public Map<String,String> findInheritedFields( String inheritString ) {
		return DocumentUtils.findInheritedFields( document, inheritString );
	}

	@Override
	public void addField( String name, Value defaultValue, boolean sqlField ) {
		document.addValue( name, defaultValue, false, sqlField );
	}

	@Override
	public void add( DocumentField f ) {
		// The field's own default value is passed along as the new document value.
		document.add( f, f.getDefaultValue() );
	}

	@Override
	public boolean removeField( String name ) {
		// A name the document does not hold leaves the document as it is and gives false.
		if( !document.hasValue( name ) )
			return false;
		document.removeValue( name );
		return true;
	}

	@Override
	public List<DocumentField> getPrimaryKeys() {
		List<DocumentField> result = new ArrayList<DocumentField>();
		// One new wrapper per key position, in ascending position order.
		for( Integer index : getKeyIndexes() )
			result.add( getField( index ) );
		return result;
	}

	@Override
	public List<String> getShowInSearchResult() {
		List<String> result = new ArrayList<String>();
		for( int i = 0; i < size(); i++ ) {
			Value show = document.getProperty( i, "ShowInSearchResult" );
			// Only a present, non-null, true ShowInSearchResult property selects a field.
			if( show != null && !show.isNull() && show.booleanValue() )
				result.add( getName( i ) );
		}
		return result;
	}

	@Override
	public List<String> getShowInDropDownList() {
		List<String> result = new ArrayList<String>();
		for( int i = 0; i < size(); i++ ) {
			Value show = document.getProperty( i, "ShowInDropDownList" );
			if( show != null && !show.isNull() && show.booleanValue() )
				result.add( getName( i ) );
		}
		// Without any field marked for drop-down lists it falls back to the descriptive names, and
		// those to the key fields.
		return result.isEmpty() ? getDescriptiveNames( true ) : result;
	}

	/**
	 * The descriptive fields; without any and with default2primaryKey, the key fields.
	 */
	@Override
	public List<String> getDescriptiveNames( boolean default2primaryKey ) {
		List<String> result = new ArrayList<String>();
		for( int i = 0; i < size(); i++ ) {
			if( document.isDescriptive( i ) )
				result.add( getName( i ) );
		}
		if( result.isEmpty() && default2primaryKey ) {
			// Keys are used only when no field is descriptive, never mixed with descriptive
			// fields.
			for( Integer index : getKeyIndexes() )
				result.add( getName( index ) );
		}
		return result;
	}

	@Override
	public Color getBackgroundColor() {
		Value color = getProperty( "BackgroundColor" );
		// A missing or null BackgroundColor gives null rather than a default color.
		return color == null || color.isNull() ? null : color.colorValue();
	}

	@Override
	public Iterator<DocumentField> iterator() {
		// Fields are gathered into a list at call time, so the iterator holds the wrappers made
		// then.
		List<DocumentField> fields = new ArrayList<DocumentField>();
		for( int i = 0; i < size(); i++ )
			fields.add( getField( i ) );
		return fields.iterator();
	}

	@Override
	public String toString() {
		// Example: datastore "Main" and type "Order" give "Main.Order".
		return datastore + "." + getType();
	}

}
