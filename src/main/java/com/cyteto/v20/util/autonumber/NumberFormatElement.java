package com.cyteto.v20.util.autonumber;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.StringUtils;

/**
 * An Element of a NumberFormat (see NumberFormat)
 */
public abstract class NumberFormatElement {

    /**
     * AutoNumberSpecification for this Element
     */
    protected AutoNumberSpecification specification;

    /**
     * Returns an appropriate NumberFormatElement for the Document which was
     * passed as specification in.
     *
     * @param specification Document which contains Specification
     * @return A NumberFormatElement for the given specification
     */
    public static NumberFormatElement createElement( Document specification )
	    throws FormatException {

	String type = specification.getType();
	if ( type == null ) {
	    throw new FormatException( "No type for format set" );
	}
	type = type.toUpperCase().trim();

	if ( type.equals( "AUTO" ) ) {
	    return new AutoNumberElement( specification );
	} else if ( type.equals( "UID" ) ) {
	    return new UniqueIdElement( specification );
	} else if ( type.equals( "NICE_UID" ) ) {
	    return new NiceUidElement( specification );
	} else if ( type.equals( "NAME" ) ) {
	    return new DocumentNameElement( specification );
	} else if ( type.equals( "CLIENT" ) ) {
	    return new DocumentClientElement( specification );
	} else if ( type.equals( "YY" ) ) {
	    return DateNumberElement.createElement( specification );
	} else if ( type.equals( "YYYY" ) ) {
	    return DateNumberElement.createElement( specification );
	} else if ( type.equals( "MM" ) ) {
	    return DateNumberElement.createElement( specification );
	} else if ( type.equals( "MMM" ) ) {
	    return DateNumberElement.createElement( specification );
	} else if ( type.equals( "DD" ) ) {
	    return DateNumberElement.createElement( specification );
	} else if ( type.equals( "DDD" ) ) {
	    return DateNumberElement.createElement( specification );
	} else if ( type.equals( "CW" ) ) {
	    return DateNumberElement.createElement( specification );
	} else if ( type.equals( "DATE" ) ) {
	    return DateNumberElement.createElement( specification );
	} else if ( type.equals( "TIME" ) ) {
	    return DateNumberElement.createElement( specification );
	} else if ( type.equals( "YYYYROMAN" ) ) {
	    return DateNumberElement.createElement( specification );
	} else if ( type.equals( "$" ) ) {
	    return new FixedNumberElement( specification, "$" );
	} else if ( type.equals( "FIXED" ) ) {
	    return new FixedNumberElement( specification );
	} else if ( type.indexOf( "." ) != -1 ) {
	    return new DocumentFieldElement( specification );
	} else {
	    throw new FormatException( "Invalid type for format:\"" + type + "\"" );
	}
    }

    /**
     * Checks an attribute of an Element
     *
     * @param type
     * @param attribute
     * @param value
     * @return true if this attribute/value combination is valid
     */
    protected static boolean isValidAttribute( String type, String attribute, String value ) {
	// Checks shared by every element. Unknown attributes are rejected. Values are uppercased, so
	// value matching ignores case.
	if ( type == null ) {
	    return false;
	}
	if ( attribute == null ) {
	    return false;
	}
	if ( value == null ) {
	    return false;
	}
	type = type.toUpperCase().trim();
	attribute = attribute.toUpperCase().trim();
	value = value.toUpperCase();

	// ONCHANGE is accepted only for types other than AUTO and FIXED, and only with RESET or
	// CONTINUE.
	if (
		!type.equals( "AUTO" ) &&
		!type.equals( "FIXED" ) &&
		attribute.equals( "ONCHANGE" ) &&
		( value.equals( "RESET" ) || value.equals( "CONTINUE" ) )
	) {
	    return true;
	}

	if (
		attribute.equals( "UPPERCASE" ) ||
		attribute.equals( "LOWERCASE" )
	) {
	    return true;
	} else if ( attribute.equals( "LENGTH" ) ) {
	    // LENGTH and MINLENGTH must parse to a positive integer.
	    if ( new Value( value ).intValue() > 0 ) {
		return true;
	    } else {
		return false;
	    }
	} else if ( attribute.equals( "MINLENGTH" ) ) {
	    if ( new Value( value ).intValue() > 0 ) {
		return true;
	    } else {
		return false;
	    }
	} else if ( attribute.equals( "FILL" ) ) {
	    if ( value.length() == 1 ) {
		return true;
	    } else {
		return false;
	    }
	} else if ( attribute.equals( "FILLLEFT" ) ) {
	    if (
		    value.equals( "1" ) ||
		    value.equals( "0" )
	    ) {
		return true;
	    } else {
		return false;
	    }
	} else {
	    return false;
	}
    }

    /**
     * Returns the value of this NumberElement for the passed document.
     *
     * @param actualDocument The actual document
     * @param delimeter A fixed string following this NumberFormatElement or null if there is none.
     * @return The value for this element from the given document
     */
    public abstract String getValue(
	    Document actualDocument, String delimeter
    );

    /**
     * Returns true if this element accepts the passed number-string as a part
     * of an autoNumber
     */
    public abstract boolean isValid( String number, Document actualDocument, String searchString );

    /**
     * Checks an attribute of this element
     *
     * @return true if this attribute/value combination is valid
     */
    protected abstract boolean isValidAttribute( String name, String value );

    /**
     * Sets default values for attributes not set
     */
    protected abstract void assureValues();

    /**
     * Returns true if this Element has always the same length
     */
    protected abstract boolean isFixedSize();

    /**
     * Returns true if this Element has always the same value
     */
    protected abstract boolean isFixedValue();

    /**
     * Returns the length of this Element for the given document
     *
     * @param actualDocument The actual document
     * @param delimeter A fixed string following this NumberFormatElement or null if there is none.
     * @return The length of this element
     */
    protected abstract int getLength( Document actualDocument, String delimeter );

    /**
     * Returning false makes the whole NumberFormat ignore a stored current number.
     */
    protected abstract boolean allowSaveCurrentNumber();

    /**
     * Creates a new NumberFormatElement using the given Specification and checks
     * the Specification
     *
     * @param specification Document which contains Specification
     */
    protected NumberFormatElement( Document specification ) throws FormatException {
	// assureValues runs from this constructor before subclass field initializers run, so it must
	// not rely on them. Running it before checkSpecification means the defaults are validated as
	// well.
	this.specification = new AutoNumberSpecification( specification );

	assureValues();

	checkSpecification();
    }

    /**
     * Checks the Specification Document
     *
     * @throws FormatException if the Specification is not valid
     */
    protected void checkSpecification() throws
	    FormatException {
	if ( specification == null ) {
	    throw new FormatException( "No Specification!" );
	}

	String type = specification.getDocumentType();
	if ( type == null ) {
	    throw new FormatException( "No type for format set" );
	}
	type = type.toUpperCase().trim();

	// Each attribute goes through the subclass check. A single unknown one makes the whole element
	// fail.
	for ( int i = 0; i < specification.size(); i++ ) {
	    if ( !isValidAttribute( specification.getName( i ), specification.stringValue( i ) ) ) {
		throw new FormatException(
			"Error in format: " +
			"type=\"" + type + "\", " +
			"attribute=\"" + specification.getName( i ) + "\", " +
			"value=\"" + specification.stringValue( i ) + "\""
		);
	    }
	}
    }

    /**
     * Formats the string given in consideration of format attributes and
     * returns the formatted string
     *
     * @param value Value
     * @param leftFill true to fill on the left side
     * @param delimeter A fixed string following this NumberFormatElement or null if there is none.
     * @return Formatted field string
     */
    protected String format( String value, boolean leftFill, String delimeter ) {
	// MINLENGTH only pads and never shortens. It takes precedence over LENGTH.
	if ( specification.hasMINLENGTH() ) {
	    int size = specification.getMINLENGTH();
	    String filler = specification.getFILL();
	    while ( value.length() < size ) {
		if ( leftFill ) {
		    value = filler + value;
		} else {
		    value = value + filler;
		}
	    }
	} else if ( specification.hasLENGTH() ) {
	    // LENGTH cuts from the right, then pads. With LENGTH=4, FILL=0 and left fill, "7" becomes
	    // "0007" and "12345" becomes "1234".
	    int size = specification.getLENGTH();
	    String filler = specification.getFILL();
	    if ( value.length() > size ) {
		value = value.substring( 0, size );
	    }
	    while ( value.length() < size ) {
		if ( leftFill ) {
		    value = filler + value;
		} else {
		    value = value + filler;
		}
	    }
	}
	if (
		specification.hasLOWERCASE() &&
		specification.getLOWERCASE()
	) {
	    value = value.toLowerCase();
	}
	// Uppercase is applied last, so it wins when both case options are set.
	if (
		specification.hasUPPERCASE() &&
		specification.getUPPERCASE()
	) {
	    value = value.toUpperCase();
	}

	// replace occurrences of the delimeter so the value can be split again
	if (
		delimeter != null &&
		!isFixedSize()
	) {
	    // The replacement has the delimiter's length and differs from it at every position. Each
	    // character becomes '_', and '_' becomes '-'. With delimiter "-", "A-B" becomes "A_B".
	    StringBuffer replacement = new StringBuffer();
	    for ( int i = 0; i < delimeter.length(); i++ ) {
		if ( delimeter.charAt( i ) == '_' ) {
		    replacement.append( '-' );
		} else {
		    replacement.append( '_' );
		}
	    }
	    value = StringUtils.change( delimeter, replacement.toString(), value );
	}

	return value;
    }

    /**
     * True only when ONCHANGE is set to RESET. CONTINUE and a missing value give false.
     */
    protected boolean onChangeReset() {
	if ( !specification.hasONCHANGE() ) {
	    return false;
	} else if ( specification.getONCHANGEisRESET() ) {
	    return true;
	} else {
	    return false;
	}
    }

}
