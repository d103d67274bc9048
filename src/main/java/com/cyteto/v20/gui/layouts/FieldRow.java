package com.cyteto.v20.gui.layouts;

import com.cyteto.v20.action.impl.SimpleAction;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.gui5.json.Style;
import com.cyteto.v20.gui.layouts.base.SimpleField;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Group of fields that reside in the same row on the Page / Form
 * (or dialog, tooltip...)
 */
public class FieldRow implements Iterable<Field> {

	/**
	 * For multiple fields, this is the name of the row. for a single field way,
	 *  we can derive it.
	 */
	private String name;

	/**
	 * The caption of the row, used when the row has more than one field.
	 */
	private LocalizedString caption = null;

	/**
	 * Like the HTML-Text on the caption resources.
	 */
	private String rawHtmlCaption;

	/**
	 * The style to apply to the raw html.
	 */
	private Style captionStyle;

	/**
	 * The fields that belong to this <code>FieldRow</code>.
	 */
	private List<Field> fields = new ArrayList<Field>();


	/**
	 * Constructs a FieldRow.
	 *
	 * @param name
	 * 		the name of this fieldrow (= a document's scalar attribute
	 * 		name)
	 * @param caption
	 * 		this rows caption in a crude two-caption scenario.
	 */
	public FieldRow(String name, LocalizedString caption) {

		this.name = name;
		this.caption = caption;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	public void setCaption( LocalizedString caption ) {
		this.caption = caption;
	}

	public LocalizedString getCaption() {
		// A row with one field shows that field's caption and ignores the row caption. An empty
		// row throws here.
		if( size() > 1 ) {
			return caption;
		} else {
			return fields.get( 0 ).getCaption();
		}
	}

	public Style getCaptionStyle() {
		return captionStyle;
	}

	public void setCaptionStyle( Style style ) {
		this.captionStyle = style;
	}

	public String getRawHtmlCaption() {
		return rawHtmlCaption;
	}

	public void setRawHtmlCaption( String rawHtml ) {
		this.rawHtmlCaption = rawHtml;
	}

	@Override
	public Iterator<Field> iterator() {
		return fields.iterator();
	}


	/**
	 * Creates a new <code>SimpleField</code> from the given base
	 * <code>Field</code> and adds it to this <code>FieldRow</code>.
	 *
	 * @param baseField
	 * 		the <code>Field</code> to copy
	 * @param name
	 * 		the name of the new <code>Field</code> - not necessarily
	 * 		the same as the name of the base <code>Field</code>!
	 * @return the new <code>Field</code>
	 */
	public SimpleField add(Field baseField, String name) {

		// The copy keeps only baseField and the new name. Every other override is passed as null
		// or false.
		SimpleField field = new SimpleField( baseField, name, null,
				null, null, null, null, null, null, null, null, null, null,
				null, null, false, false );
		add( field);
		return field;
	}

	/**
	 * Returns the number of fields in this row.
	 *
	 * @return the number of <code>Field</code>s
	 */
	public int size() {
		return fields.size();
	}

	public boolean containsField( Field field ) {
		return containsField( field.getName() );
	}

	/**
	 * Finds the index of a field in the list.
	 *
	 * @param field
	 * 		the field to search for
	 * @return the index or -1
	 */
	public int getIndex(Field field) {

		return getIndex( field.getName() );
	}

	/**
	 * Finds the index of a field in the list.
	 *
	 * @param fieldName
	 * 		the name of the field to search for
	 * @return the index or -1
	 */
	public int getIndex(String fieldName) {

		// Matches by name, not identity, and returns the first match. A different Field instance
		// with the same name is found too.
		for( Field f : fields) {
			if( f.getName().equals(fieldName)) {
				return fields.indexOf( f );
			}
		}
		return -1;
	}

	/**
	 * Returns the field at the given index.
	 *
	 * @param index
	 * 		the index to resolve
	 * @return the field, or <code>null</code> if the index is out of range
	 */
	public Field get(int index) {

		// An out-of-range index gives null here, while remove(int) throws for the same index.
		if( index >= 0 && index < fields.size()) {
			return fields.get( index );
		} else {
			return null;
		}
	}

	/**
	 * Removes the given field from this <code>FieldRow</code>.
	 * @param field the field to remove
	 */
	public void remove(Field field) {

		// Removal uses List.remove and so Field.equals, not the name match used by containsField.
		fields.remove( field );
	}

	/**
	 * Removes the field at the given index from this <code>FieldRow</code>.
	 * @param index the index of the <code>Field</code> to remove
	 * @return the removed <code>Field</code>
	 */
	public Field remove(int index) {

		return fields.remove( index );
	}

	/**
	 * Details the first separator above of the fields in this row
	 *
	 * @return the separator above me
	 */
	public Separator getSeparatorAbove() {

		// The first non-null separator in field order wins, and those of later fields are ignored.
		for (Field cf : this) {
			if (cf.getSeparatorAbove() != null) {
				return cf.getSeparatorAbove();
			}
		}
		return null;
	}

	/**
	 * Details the first separator below of the fields in this row
	 *
	 * @return the separator below me
	 */
	public Separator getSeparatorBelow() {

		for (Field cf : this) {
			if (cf.getSeparatorBelow() != null) {
				return cf.getSeparatorBelow();
			}
		}
		return null;
	}

	/**
	 * Details the first fieldset of the fields in this row.
	 *
	 * @return the fieldset for this row
	 */
	public String getFieldSet() {

		for (Field cf : this) {
			if (cf.getFieldSet() != null) {
				return cf.getFieldSet();
			}
		}
		return null;
	}

	/**
	 * Details the actions of all fields in this row
	 *
	 * @return the actions if any
	 */
	public List<SimpleAction> getActions() {

		// Fields that return null actions add nothing. Actions shared by several fields appear
		// once per field.
		List<SimpleAction> actions = new ArrayList<SimpleAction>();
		for (Field cf : this) {
			if (cf.getActions() != null) {
				actions.addAll(cf.getActions());
			}
		}
		return actions;
	}

	/**
	 * @return the name of the field OR the row.
	 */
	public String getName( Field preferredField ) {
		// A null preferredField falls back to the first field. If the row's own name equals one of
		// its field names, the preferred field's name is returned. Example: a row "Address"
		// holding "Street" and "City" gives "Address", while a row named "Street" gives the
		// preferred field's name.
		if( preferredField == null ) {
			preferredField = fields.get( 0 );
		}
		if( containsField( this.name) ) {
			return preferredField.getName();
		}
		return name;
	}

	public LocalizedString getCaption( Field preferredField ) {
		if( preferredField == null ) {
			preferredField = fields.get( 0 );
		}
		if( containsField( this.name ) ) {
			return preferredField.getCaption();
		} else {
			return caption;
		}
	}

	public boolean containsField( String name ) {
		for( Field ff : fields ) {
			if( ff.getName().equals( name ) ) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Is the preferred (or first) field of this row required?
	 */
	public boolean getRequired( Document document, Field preferredField ) {
		// On an empty row get(0) throws, so the null check below only catches a null entry in the
		// list.
		if( preferredField == null ) {
			preferredField = fields.get( 0 );
		}

		if( preferredField != null && preferredField.getRequired( document ) ) {
			// a field in a group only counts when its caption duplicates the group item
			if( preferredField.getGroupItem() == null || hasDuplicateCaption( preferredField ) ) {
				return true;
			}
		}
		return false;
	}

	public boolean hasDuplicateCaption( Field preferredField ) {
		// get(0) runs even when preferredField is given, so an empty row always throws here.
		Field ff = this.fields.get( 0 );
		LocalizedString duplicateCaption = null;
		if( preferredField != null ) {
			ff = preferredField;
		}
		if( ff != null ) {
			// The duplicate caption is built from the "Document" category and the group item, e.g.
			// group item "Customer" gives LocalizedString("Document", "Customer"). It is compared
			// with the row caption and with getCaption(ff).
			duplicateCaption = new LocalizedString( "Document", ff.getGroupItem() );
		}
		if( this.caption != null && duplicateCaption != null ) {
			if( this.caption.equals( duplicateCaption ) ) {
				return true;
			}
		}
		LocalizedString otherCaption = getCaption( ff );
		if( duplicateCaption != null && otherCaption != null ) {
			if( duplicateCaption.equals( otherCaption ) ) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Compiles a single field row from a copy of the provided field
	 *
	 * @return the new row
	 */
	public static FieldRow singleField( Field field, String name ) {
		// With a null field, the caption is the untranslated name and the SimpleField gets a null
		// base.
		FieldRow result = new FieldRow( name, field==null?Loc.untranslated( name ):field.getCaption() );
		SimpleField simpleField= new SimpleField( field, name, null, null, null,
				null, null, null, null, null, null, null, null, null, null, false, false );
		result.add( simpleField );
		return result;
	}

	/**
	 * Adds a field at the end of the current row.
	 */
	public void add( Field field ) {
		fields.add( field );
	}

	public void add( int position, Field field ) {
		fields.add( position, field );
	}

	/**
	 * Compiles a single field row from the provided field
	 * @param field
	 *
	 * @return the new row
	 */
	public static FieldRow singleField( Field field ) {
		// Unlike singleField(Field, String), this adds the given field itself, not a copy, so
		// later changes to it show in the row.
		FieldRow result = new FieldRow( field.getName(), field.getCaption() );
		result.add( field );
		return result;
	}

	/**
	 * Defaults to true, and no method of this class reads it.
	 */
	private boolean autoGroup = true;

	/**
	 * @return the autoGroup
	 */
	public boolean getAutoGroup() {
		return autoGroup;
	}

	/**
	 * @param autoGroup the autoGroup to set
	 */
	public void setAutoGroup( boolean autoGroup ) {
		this.autoGroup = autoGroup;
	}

	@Override
	public String toString() {
		return fields.toString();
	}

}
