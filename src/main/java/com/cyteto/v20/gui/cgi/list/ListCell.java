/*
 * Holds one displayed list cell: a value, status flags for unresolved, access-denied, open-denied
 * and broken-link entries, and optional formats. Static factories build the special cells with
 * placeholder captions. getHAlign, getValueBasedColor and format derive the alignment, the
 * background colour and the browser-encoded text from the value's type and the formats. The
 * constructors fix the status flags; only readOnly and serverSideSum can change afterwards.
 */
package com.cyteto.v20.gui.cgi.list;

import com.cyteto.v20.application.ApplicationValues;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueFormat;
import com.cyteto.v20.document.format.ValueBasedFormat;
import com.cyteto.v20.document.format.ValueBasedFormats;
import com.cyteto.v20.gui.HAlign;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.locale.encoding.EncodingManager;

import java.awt.Color;

public class ListCell {

	protected Value value;
	
	private boolean accessDenied = false;

	private boolean brokenLink = false;

	private boolean openDenied = false;

	/**
	 * Defaults to true; createUnresolvedListCell sets it to false.
	 */
	private boolean resolved = true;
	
	private ValueFormat valueFormat;
	
	private ValueBasedFormats valueBasedFormats;
	
	private boolean readOnly;
	
	private String serverSideSum;

	public ListCell( Value value ) {
		this( value, true, false, false, false, null, null );
	}
	
	public ListCell( Value value, ValueFormat valueFormat, ValueBasedFormats valueBasedFormats ) {
		this( value, true, false, false, false, valueFormat, valueBasedFormats );
	}	

	public ListCell( Value value, boolean resolved, boolean accessDenied, boolean openDenied, boolean brokenLink,
		ValueFormat valueFormat, ValueBasedFormats valueBasedFormats ) {
			
		this.value = value;
		this.resolved = resolved;
		this.accessDenied = accessDenied;
		this.openDenied = openDenied;
		this.brokenLink = brokenLink;
		this.valueFormat = valueFormat;
		this.valueBasedFormats = valueBasedFormats;
	}
	
	public ListCell cloneCell() {
		// The copy wraps the value in a new Value and keeps the status flags. The format objects
		// are shared by reference, and readOnly and serverSideSum start at their defaults.
		return new ListCell( new Value( value ), resolved, accessDenied, openDenied, brokenLink,
			valueFormat, valueBasedFormats );
	}

	/**
	 * Retrieve the value of this cell.
	 */
	public Value getValue() {
		return value;
	}

	/**
	 * May be false if value is !empty but caption in list could not be resolved. Displays as "..."
	 * @return
	 */
	public boolean isResolved() {
		return resolved;
	}

	/**
	 * Get the alignment when displaying thins cell.
	 *
	 * @return
	 */
	public HAlign getHAlign() {

		// A null value aligns left. Value types 1, 2, 4, 5 and 6 align right, and every other type
		// aligns left.
		if( value == null ) {
			return HAlign.LEFT;
		}

		byte type = value.getType();

		if( type == 1
			|| type == 2
			|| type == 4
			|| type == 5
			|| type == 6 ) {

			return HAlign.RIGHT;
		}
		
		return HAlign.LEFT;
	}
	
	public Color getValueBasedColor( ApplicationValues variables ) {
		// Evaluates the formats against the value and the application variables; returns null when
		// no formats are set or when evaluation yields no format.
		if( valueBasedFormats != null ) {
			ValueBasedFormat format = valueBasedFormats.evaluate( value, variables );
			if( format != null ) {
				return format.getBackgroundColor();
			}
		}
		return null;
	}

	public boolean isAccessDenied() {
		return accessDenied;
	}

	/**
	 * Returns true if it's a broken link to an non-existing document
	 *
	 * @return
	 */
	public boolean isBrokenLink() {
		return brokenLink;
	}

	public boolean isOpenDenied() {
		return openDenied;
	}

	/**
	 * Returns true if it's a type cell, i.e. it displays only the type symbol
	 *
	 * @return
	 */
	public boolean isTypeCell() {
		return false;
	}	
	
	public boolean isReadOnly() {
		return readOnly;
	}
	
	public void setReadOnly( boolean readOnly ) {
		this.readOnly = readOnly;
	}
	
	public static ListCell createUnresolvedListCell() {
		// Shows ... with resolved set to false.
		return new ListCell( new Value( "..." ), false, false, false, false, null, null );
	}

	public static ListCell createTypeListCell( Value value,
		ValueFormat valueFormat, ValueBasedFormats valueBasedFormats ) {

		// For a non-null link value (type 8), the cell shows the linked document's type; for any
		// other value it shows an empty string.
		Value cellValue = null;
		
		// type 8 holds a document link
		if( value.getType() == 8 && ! value.isNull() ) {
			cellValue = Value.create( value.documentLinkValue().getType() );
		} else {
			cellValue = Value.create( "" );
		}

		return new ListCell( cellValue, true, false, false, false, valueFormat, valueBasedFormats );
	}

	public String toString() {
		return "" + value;
	}

	public String format( Translator translator ) {

		if( value == null ) {
			// A null value renders as the literal .null. and skips browser encoding.
			return ".null.";
		}

		// A set value format wins, except for a type 3 value in an editable cell. Otherwise a link
		// value (type 8) uses translator.getCaption with false, and every other value uses
		// toString. For example, a formatted type 3 value is formatted in a read-only cell but
		// falls to toString in an editable one.
		String formatted = null;

		//todo: create readonlylist, check if obj allows same check functionality
		if( valueFormat != null && ( readOnly || value.getType() != 3 ) ) {
			formatted = valueFormat.format( translator, value );

		} else if( value.getType() == 8 ) {
			formatted = translator.getCaption( value.documentLinkValue(), false );

		} else {
			formatted = value.toString();
		}

		// Null from any branch becomes an empty string before it is encoded for the browser.
		if( formatted == null ) {
			formatted = "";
		}

		return EncodingManager.getInstance().unicode2browser( formatted );
	}
	
	public static ListCell createAccessDeniedListCell() {
		// The default caption masks the content with five asterisks.
		return createAccessDeniedListCell( "*****" );
	}
	
	public static ListCell createAccessDeniedListCell( String caption ) {
		// Access-denied cells still count as resolved; only the accessDenied flag is set.
		return new ListCell( new Value( caption ), true, true, false, false, null, null );
	}

	public static ListCell createBrokenLinkListCell( String caption ) {
		return new ListCell( new Value( caption ), true, false, false, true, null, null );
	}
	
	public String getServerSideSum() {
        return serverSideSum;
    }

    public void setServerSideSum( String serverSideSum ) {
        this.serverSideSum = serverSideSum;
    }	
}
