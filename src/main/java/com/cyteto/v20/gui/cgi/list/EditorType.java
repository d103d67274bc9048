package com.cyteto.v20.gui.cgi.list;

import com.cyteto.bsm.api.document.ValueType;
import com.cyteto.v20.document.template.DocumentField;

/**
 * The kind of editor a list cell is edited with. None marks a column that cannot be edited in
 * the list.
 */
public enum EditorType {

	None,
	Text,
	Selectfield,
	Number,
	Checkbox,
	Date,
	Time,
	DateTime,
	DocumentLink;

	/**
	 * The editor for the field in the GUI 5 grid.
	 */
	public static EditorType forField( DocumentField field ) {
		return forField( field, true );
	}

	/**
	 * The editor for the field: none for a missing, disabled or collection field, a select field
	 * for fields with a value selection, otherwise the editor of its value type. Only GUI 5 edits
	 * date and time in one cell; other GUIs get no editor for such fields.
	 */
	public static EditorType forField( DocumentField field, boolean gui5 ) {
		if ( field == null || !field.isEnabled() ) {
			return None;
		}
		if ( field.hasValueSelection() ) {
			return Selectfield;
		}
		EditorType result = forType( ValueType.forLegacy( field.getType() ) );
		if ( result == DateTime && !gui5 ) {
			return None;
		}
		return result;
	}

	/**
	 * The editor for values of the given type; None for null and for collections.
	 */
	public static EditorType forType( ValueType type ) {
		if ( type == null ) {
			return None;
		}
		switch ( type ) {
			case STRING:
				return Text;
			case INTEGER:
			case FLOAT:
				return Number;
			case BOOLEAN:
				return Checkbox;
			case DATE:
				return Date;
			case TIME:
				return Time;
			case DATETIME:
				return DateTime;
			case DOCUMENT_LINK:
				return DocumentLink;
			default:
				return None;
		}
	}

}
