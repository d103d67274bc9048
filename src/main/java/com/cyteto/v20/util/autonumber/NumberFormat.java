/*
 * Builds and reads identifiers made of an ordered list of format elements, at most one of them an
 * auto-number counter. To generate a number, it gathers candidate values: seeds passed in, or
 * field values found in the datastore. It parses each back into its elements to find the highest
 * counter, then asks each element for its text and lets the counter element increase past that
 * highest. The public getNewNumber can repeat this against the datastore until no other document
 * holds the result. The element list, filled only through addElement, drives every build and parse
 * step.
 */
package com.cyteto.v20.util.autonumber;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.FindFields;
import com.cyteto.v20.datastore.FindIterator;
import com.cyteto.v20.datastore.FindRow;
import com.cyteto.v20.datastore.IteratorControl;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.datastore.SingleQuery;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * This class holds all elements to generate the next Number and parse the
 * current number
 */
public class NumberFormat {

    /**
     * Elements in the order their text appears in a number; parseNumber relies on this order to
     * split a string by position.
     */
    protected Vector<NumberFormatElement> formatElements;
    protected Application application;
    /**
     * Set once an AutoNumberElement is added, so a second one is rejected.
     */
    protected boolean hasAuto;
    /**
     * Cleared for good as soon as any added element refuses saving of the current number; from
     * then on the private getNewNumber ignores a passed currentValue.
     */
    protected boolean allowsSaving;

    public NumberFormat( Application application_ ) {
	this.application = application_;
	formatElements = new Vector<>();
	hasAuto = false;
	allowsSaving = true;
    }

    public boolean allowsSaving() {
	return allowsSaving;
    }

    /**
     * Enforces two rules. A non-fixed-size element may only be followed by an element that is
     * fixed in both size and value, so its end can be found by the next element's text. And there
     * may be at most one counter element. When a FormatException is thrown, the element is not
     * added and the flags are unchanged.
     */
    public void addElement( NumberFormatElement element ) throws FormatException {
	if (
		formatElements.size() != 0 &&
		!( element.isFixedSize() && element.isFixedValue() ) &&
		!( (NumberFormatElement) formatElements.get( formatElements.size() - 1 ) ).isFixedSize()
	) {
	    throw new FormatException( "Elements of variable size must be followed by elements of fixed size and fixed value" );
	}
	if (
		hasAuto &&
		element instanceof AutoNumberElement
	) {
	    throw new FormatException( "Only one AutoNumber element is allowed" );
	}
	if ( element instanceof AutoNumberElement ) {
	    hasAuto = true;
	}
	if ( !element.allowSaveCurrentNumber() ) {
	    allowsSaving = false;
	}
	formatElements.addElement( element );
    }

    /**
     * Returns a new number for the given document field. If autoCheckExistence
     * is set, the number is increased until no other document uses it.
     *
     * @param actualDocument The actual document
     * @param documentField The name of the field
     * @param currentValue The current value of document.getValue(
     * documentField )
     * @return The new auto number
     * @throws NumberExceededException if no unused number can be generated
     */
    public String getNewNumber(
	    Document actualDocument, String documentField, String parentField,
	    String documentValue, String currentValue, boolean autoCheckExistence, boolean increaseAuto, boolean fillGaps
    )
	    throws NumberExceededException {
	// With fillGaps the stored current number is dropped, so the private method seeds only from
	// documentValue and skips the datastore scan rather than starting from the highest stored
	// number.
	if ( fillGaps ) {
	    currentValue = null;
	}
	String newIDString = getNewNumber( actualDocument, documentField, parentField, documentValue, currentValue, autoCheckExistence, null, increaseAuto, fillGaps );
	if (
		autoCheckExistence
	) {
	    boolean checkOk = false;
	    Datastore datastore = actualDocument.getDatastore();
	    if ( datastore == null ) {
		datastore = application.getCurrentDatastore();
	    }
	    // Each pass looks for another document of the same type and client that already holds the
	    // candidate, including marked and deleted ones and ignoring access control. A hit makes
	    // the candidate both the new seed and lastNumber, so a step that cannot produce a
	    // different value ends in NumberExceededException instead of looping forever.
	    while ( !checkOk ) {
		Query query = new Query();
		query.setAccessControl( false );
		query.setClientId( actualDocument.getClientId() );
		query.setDocumentType( actualDocument.getType() );
		query.setShowMarkedDocuments( true );
		query.setShowDeletedDocuments( true );
		query.addQueryExpression( new QueryExpression( documentField, (byte) 0, new Value( newIDString ) ) );
		// Only for a non-zero state is the document itself excluded, so its own stored value is
		// not counted as a clash.
		if ( actualDocument.getState() != 0 ) {
		    query.add( Query.isNot( actualDocument ) );
		}
		if (
			datastore.hasResult( query )
		) {
		    // In gap-filling mode the taken candidate becomes currentValue, so the next attempt
		    // counts up from it; otherwise currentValue keeps its earlier value.
		    if ( fillGaps ) {
			currentValue = newIDString;
		    }
		    newIDString = getNewNumber( actualDocument, documentField, parentField, newIDString, currentValue, autoCheckExistence, newIDString, true, fillGaps );
		} else {
		    checkOk = true;
		}
	    }
	}
	return newIDString;
    }

    /**
     * Builds one candidate number. The highest counter is only looked up when increaseAuto is set
     * and a counter element exists, and lastNumber is used only to detect that the result did not
     * change.
     */
    private String getNewNumber(
	    Document actualDocument, String documentField, String parentField,
	    String documentValue, String currentValue, boolean autoCheckExistence, String lastNumber, boolean increaseAuto, boolean fillGaps )
	    throws NumberExceededException {
	String highest = null;
	if (
		increaseAuto &&
		needToCalculateHighest()
	) {
	    Datastore datastore = actualDocument.getDatastore();
	    if ( datastore == null ) {
		datastore = application.getCurrentDatastore();
	    }

	    List<String> values = new ArrayList<>();

	    // documentValue is always a seed when non-null. currentValue is a second seed when it is
	    // non-null and saving is allowed; otherwise, unless fillGaps is set, the datastore
	    // supplies every stored value of the field.
	    if ( documentValue != null ) {
		values.add( documentValue );
	    }

	    Vector<String> estimatedElements = null;
	    if (
		    allowsSaving() &&
		    currentValue != null
	    ) {
		values.add( currentValue );
	    } else if ( !fillGaps ) {
		// The scan covers the same type and client, including marked and deleted documents, and
		// with a parentField only documents sharing the actual document's parent value.
		SingleQuery query = new SingleQuery( actualDocument.getType() );
		query.setClientId( actualDocument.getClientId() );
		query.setAccessControl( false );
		query.setSpecialProperty( "SQL_FieldRequired", new Value( documentField ) );
		query.setShowMarkedDocuments( true );
		query.setShowDeletedDocuments( true );
		if ( parentField != null ) {
		    query.addQueryExpression( new QueryExpression( parentField, (byte) 0, actualDocument.getValue( parentField ) ) );
		}

		estimatedElements = getEstimatedElements( actualDocument );

		// startString joins the known element texts before the first null entry, and endString
		// joins those after the last one; each is added as a condition when non-empty. Example:
		// ["INV-", null, "-X"] gives start "INV-" and end "-X"; with no null entry both equal the
		// whole joined text.
		String startString = "";
		String endString = "";
		boolean increaseStart = true;
		for ( int i = 0; i < estimatedElements.size(); i++ ) {
		    String s = (String) estimatedElements.get( i );
		    if ( s == null ) {
			increaseStart = false;
			endString = "";
		    } else {
			endString = endString + s;
			if ( increaseStart ) {
			    startString = startString + s;
			}
		    }
		}
		if ( startString.length() > 0 ) {
		    query.add( new QueryExpression( documentField, (byte) 6, new Value( startString ) ) );
		}
		if ( endString.length() > 0 ) {
		    query.add( new QueryExpression( documentField, (byte) 7, new Value( endString ) ) );
		}

		// One inequality per key field of the actual document; a single one is added directly,
		// while several are wrapped in one combined expression.
		Vector<QueryExpression> keyFields = new Vector<>();
		for ( int i = 0; i < actualDocument.size(); i++ ) {
		    if ( actualDocument.isKey( i ) ) {
			keyFields.addElement( Query.exp( actualDocument.getName( i ), "!=", actualDocument.getValue( i ) ) );
		    }
		}
		if ( keyFields.size() != 0 ) {
		    if ( keyFields.size() == 1 ) {
			query.add( keyFields.get( 0 ) );
		    } else {
			QueryExpression[] expressions = new QueryExpression[ keyFields.size() ];
			for ( int i = 0; i < keyFields.size(); i++ ) {
			    expressions[ i ] = keyFields.get( i );
			}
			query.add( new QueryExpression( false, expressions ) );
		    }
		}

		datastore.find( query, new FindFields( actualDocument, documentField ), new MyIterator( values, documentField ) );
	    }
	    // On the currentValue or gap-filling paths the estimate was not built yet, and parseNumber
	    // needs it to compare known elements by exact text.
	    if ( estimatedElements == null ) {
		estimatedElements = getEstimatedElements( actualDocument );
	    }
	    // Each seed is parsed against the running highest. A seed not matching the format leaves
	    // highest unchanged, so with no matching seed highest stays null.
	    for ( int i = 0; i < values.size(); i++ ) {
		String v = (String) values.get( i );
		highest = parseNumber( v, highest, actualDocument, estimatedElements );
	    }
	}

	StringBuffer newID = new StringBuffer();
	for ( int i = 0; i < formatElements.size(); i++ ) {
	    NumberFormatElement element = (NumberFormatElement) formatElements.get( i );
	    // Only a variable-size element that is not last gets the next element's text as delimiter;
	    // fixed-size and last elements get null.
	    String delimeter = null;
	    if (
		    !element.isFixedSize() &&
		    i != formatElements.size() - 1
	    ) {
		delimeter = ( (NumberFormatElement) formatElements.get( i + 1 ) ).getValue( actualDocument, null );
	    }
	    if (
		    element instanceof AutoNumberElement
	    ) {
		// Without increasing, the counter piece parsed from documentValue is reused, so only the
		// other elements are recomputed.
		if ( increaseAuto ) {
		    newID.append( ( (AutoNumberElement) element ).increase( actualDocument, highest, delimeter ) );
		} else {
		    String autoNumberValue = parseNumber( documentValue, null, actualDocument );
		    newID.append( autoNumberValue );
		}
	    } else {
		newID.append( element.getValue( actualDocument, delimeter ) );
	    }
	}
	// Trimmed before the lastNumber check, so the comparison is made on the final form.
	String newIDString = trimToFieldSize( actualDocument, documentField, newID.toString() );
	// Getting back the very number just found in use means increasing cannot move on, for instance
	// because trimming to the field size cut the changed characters off, so the caller's loop is
	// stopped.
	if (
		autoCheckExistence &&
		lastNumber != null &&
		lastNumber.equals( newIDString )
	) {
	    throw new NumberExceededException(
		    application.getCaption(
			    "Error", "Unable to generate next Number for '" + actualDocument + "' field '" + documentField + "', current one exists:\"" + lastNumber + "\""
		    )
	    );
	}
	return newIDString;
    }

    /**
     * Same build as the private getNewNumber with increasing always on. The highest counter comes
     * only from a datastore scan, with no seeds, no key-field exclusion and no existence check.
     */
    public String getNextNumber( Document document, String field, String parent )
	    throws Exception {
	String highest = null;

	if ( needToCalculateHighest() ) {
	    Datastore datastore = document.getDatastore();
	    if ( datastore == null ) {
		datastore = application.getCurrentDatastore();
	    }

	    List<String> values = new ArrayList<>();

	    SingleQuery query = new SingleQuery( document.getType() );
	    query.setClientId( document.getClientId() );
	    query.setAccessControl( false );
	    query.setSpecialProperty( "SQL_FieldRequired", new Value( field ) );
	    query.setShowMarkedDocuments( true );
	    query.setShowDeletedDocuments( true );
	    if ( parent != null ) {
		query.addQueryExpression( new QueryExpression( parent, (byte) 0, document.getValue( parent ) ) );
	    }
	    Vector<String> estimatedElements = getEstimatedElements( document );

	    String startString = "";
	    String endString = "";
	    boolean increaseStart = true;
	    for ( String s : estimatedElements ) {
		if ( s == null ) {
		    increaseStart = false;
		    endString = "";
		} else {
		    endString = endString + s;
		    if ( increaseStart ) {
			startString = startString + s;
		    }
		}
	    }
	    if ( startString.length() > 0 ) {
		query.addQueryExpression( new QueryExpression( field, (byte) 6, new Value( startString ) ) );
	    }
	    if ( endString.length() > 0 ) {
		query.addQueryExpression( new QueryExpression( field, (byte) 7, new Value( endString ) ) );
	    }

	    datastore.find( query, new FindFields( document, field ), new MyIterator( values, field ) );
	    for ( String v : values ) {
		highest = parseNumber( v, highest, document, estimatedElements );
	    }
	}

	StringBuilder newID = new StringBuilder();
	for ( int i = 0; i < formatElements.size(); i++ ) {
	    NumberFormatElement element = (NumberFormatElement) formatElements.get( i );
	    String delimeter = null;
	    if (
		    !element.isFixedSize() &&
		    i != formatElements.size() - 1
	    ) {
		delimeter = ( (NumberFormatElement) formatElements.get( i + 1 ) ).getValue( document, null );
	    }
	    if (
		    element instanceof AutoNumberElement
	    ) {
		newID.append( ( (AutoNumberElement) element ).increase( document, highest, delimeter ) );
	    } else {
		newID.append( element.getValue( document, delimeter ) );
	    }
	}
	return trimToFieldSize( document, field, newID.toString() );
    }

    /**
     * Collects each row's non-null value of the field as a string into the caller's list, and
     * never stops the scan early.
     */
    private class MyIterator implements FindIterator {

	private List<String> values;
	private String documentField;

	public MyIterator( List<String> values, String documentField ) {
	    this.values = values;
	    this.documentField = documentField;
	}

	@Override
	public IteratorControl iterate( FindRow row ) {

	    Value value = row.get( documentField );
	    if ( !value.isNull() ) {
		values.add( value.stringValue() );
	    }

	    return IteratorControl.CONTINUE;
	}
    }

    /**
     * True when any element is a counter; without one, no highest value is looked up.
     */
    private boolean needToCalculateHighest() {
	for ( NumberFormatElement element : formatElements ) {
	    if ( element instanceof AutoNumberElement ) {
		return true;
	    }
	}
	return false;
    }

    /**
     * Cuts the text to the field's positive Size property, e.g. Size 6 turns "INV-0042" into
     * "INV-00". It then converts the text to the field's type and returns its localized form.
     */
    private String trimToFieldSize( Document document, String field, String newIDString ) {
	Value property = document.getProperty( field, "Size" );
	if ( property != null ) {
	    int size = property.intValue();
	    if (
		    size > 0 &&
		    newIDString.length() > size
	    ) {
		newIDString = newIDString.substring( 0, size );
	    }
	}
	Value idValue = new Value( newIDString, document.getType( field ) );
	return document.getLocalizedValue( field, idValue );
    }

    /**
     * Valid means the text splits into all elements and yields a counter piece, so a format with
     * no counter element accepts nothing.
     */
    public boolean isValid( String number, Document actualDocument ) {
	return parseNumber( number, null, actualDocument ) != null;
    }

    /**
     * Gives, per element, the text known before the number exists: the value of every fixed
     * element and of every non-counter element marked to reset on change. All other elements, and
     * always the counter, yield null. Positions match formatElements so parseNumber can index both
     * lists together.
     */
    protected Vector<String> getEstimatedElements( Document actualDocument ) {
	Vector<String> elements = new Vector<>();
	for ( int i = 0; i < formatElements.size(); i++ ) {
	    String elementString = null;
	    NumberFormatElement element = (NumberFormatElement) formatElements.get( i );
	    if (
		    element.onChangeReset() ||
		    element instanceof FixedNumberElement
	    ) {
		String delimeter = null;
		if (
			!element.isFixedSize() &&
			i != formatElements.size() - 1
		) {
		    delimeter = ( (NumberFormatElement) formatElements.get( i + 1 ) ).getValue( actualDocument, null );
		}
		if (
			!( element instanceof AutoNumberElement )
		) {
		    elementString = element.getValue( actualDocument, delimeter );
		}
	    }
	    elements.addElement( elementString );
	}
	return elements;
    }

    protected String parseNumber( String number, String highest, Document actualDocument ) {
	return parseNumber( number, highest, actualDocument, null );
    }

    /**
     * Splits number left to right with charID as cursor, checking each piece, and returns the
     * counter piece, or the higher of it and highest when highest is given. On any mismatch it
     * returns highest unchanged, so a null highest yields null for a non-matching number; with no
     * counter element it returns null.
     */
    protected String parseNumber( String number, String highest, Document actualDocument, Vector<String> estimatedElements ) {
	Vector<String> local = new Vector<>();
	int charID = 0;
	for ( int i = 0; i < formatElements.size(); i++ ) {
	    NumberFormatElement element = (NumberFormatElement) formatElements.get( i );
	    String estimatedValue = null;
	    if ( estimatedElements != null ) {
		estimatedValue = estimatedElements.get( i );
	    }
	    if ( element.isFixedSize() ) {
		// A known estimate fixes the length; otherwise the element reports it. Too few characters
		// left means no match.
		int length = estimatedValue != null ? estimatedValue.length() : element.getLength( actualDocument, null );
		if ( length + charID > number.length() ) {
		    return highest;
		}
		String value = number.substring( charID, charID + length );
		charID += length;
		if ( estimatedValue != null ) {
		    if ( !estimatedValue.equals( value ) ) {
			return highest;
		    }
		    local.addElement( value );
		} else {
		    if ( !element.isValid( value, actualDocument, null ) ) {
			return highest;
		    }
		    local.addElement( value );
		}
	    } else {
		// The last variable-size element takes all remaining characters.
		if ( i == formatElements.size() - 1 ) {
		    String value = number.substring( charID );
		    if ( !element.isValid( value, actualDocument, null ) ) {
			return highest;
		    }
		    local.addElement( value );
		    charID = number.length();
		} else {
		    // Without an estimate, the piece ends where the next element's text next occurs. E.g.
		    // next text "-" in "AB12-2024" from cursor 0 ends the piece at index 4 with value
		    // "AB12"; the cursor stays on the delimiter for the next element to read.
		    if ( estimatedValue == null ) {
			NumberFormatElement nextElement = (NumberFormatElement) formatElements.get( i + 1 );
			String searchString = nextElement.getValue( actualDocument, null );
			int index = number.indexOf( searchString, charID );
			if ( index == -1 ) {
			    return highest;
			}
			String value = number.substring( charID, index );
			if ( !element.isValid( value, actualDocument, searchString ) ) {
			    return highest;
			}
			local.addElement( value );
			charID = index;
		    } else {
			// With an estimate, the piece must begin exactly at the cursor and be checked against
			// the estimated text.
			int index = number.indexOf( estimatedValue, charID );
			if ( index != charID ) {
			    return highest;
			}
			String value = number.substring( charID, charID + estimatedValue.length() );
			if ( !element.isValid( value, actualDocument, estimatedValue ) ) {
			    return highest;
			}
			local.addElement( value );
			charID += estimatedValue.length();
		    }
		}
	    }
	}
	// local has one entry per element in order, so index i is the counter's piece.
	for ( int i = 0; i < formatElements.size(); i++ ) {
	    NumberFormatElement element = (NumberFormatElement) formatElements.get( i );
	    if ( element instanceof AutoNumberElement ) {
		if ( highest != null ) {
		    return ( (AutoNumberElement) element ).getHigher( highest, (String) local.get( i ) );
		} else {
		    return local.get( i );
		}
	    }
	}
	return null;
    }

    /**
     * Compares only the counter pieces; equal pieces count as higher because getHigher then
     * returns a value equal to value1.
     */
    public boolean isHigherThan( String number1, String number2, Document document ) {
	String value1 = parseNumber( number1, null, document );
	String value2 = parseNumber( number2, null, document );
	for ( int i = 0; i < formatElements.size(); i++ ) {
	    NumberFormatElement element = formatElements.get( i );
	    if ( element instanceof AutoNumberElement ) {
		if ( value1.equals( ( (AutoNumberElement) element ).getHigher( value1, value2 ) ) ) {
		    return true;
		} else {
		    return false;
		}
	    }
	}
	return false;
    }

    /**
     * Returns the whole original string whose counter piece wins; on a tie number1 is returned.
     */
    public String getHigher( String number1, String number2, Document document ) {
	String value1 = parseNumber( number1, null, document );
	String value2 = parseNumber( number2, null, document );
	for ( int i = 0; i < formatElements.size(); i++ ) {
	    NumberFormatElement element = formatElements.get( i );
	    if ( element instanceof AutoNumberElement ) {
		String h = ( (AutoNumberElement) element ).getHigher( value1, value2 );
		if ( value1.equals( h ) ) {
		    return number1;
		} else {
		    return number2;
		}
	    }
	}
	return null;
    }

}
