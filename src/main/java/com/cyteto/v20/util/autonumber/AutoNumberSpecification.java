/*
 * Wraps the document of one number-format element and gives typed access to each attribute through
 * has, get and set methods. All of these go through a few private helpers that turn a missing
 * attribute into null, 0 or false; getMAXAsLong and getIDTYPE add -1 and null for text they cannot
 * read. Setters write text into the same document, so the wrapper keeps no state of its own.
 * getSTART and getSTARTAsInt give a text view and an integer view of the same attribute.
 */
package com.cyteto.v20.util.autonumber;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;

/**
 * Typed access to the attributes of one element of a number format. The element's document
 * (built by Parser) has the element type as document type and one value per attribute, e.g.
 * "${AUTO:LENGTH=4:FILL=0}" gives type AUTO with LENGTH "4" and FILL "0".
 * <br>
 * Values are kept as text, so that checkSpecification sees defaults as they would be written:
 * flags are set as "1" or "0". Flags read as true for "1", "true" and "yes" in any case.
 */
public class AutoNumberSpecification {

    /**
     * The reference is held as given, so every setter changes the caller's document in place.
     */
    private final Document document;


    public AutoNumberSpecification( Document document ) {
	this.document = document;
    }


    /* ------------------------------------------------------------------------
     * Access to the underlying document
     * ------------------------------------------------------------------------ */

    public Application getApplication() {
	return document.getApplication();
    }

    /**
     * The element type, e.g. AUTO, DATE or a dotted field path.
     */
    public String getDocumentType() {
	return document.getType();
    }

    public int size() {
	return document.size();
    }

    public String getName( int index ) {
	return document.getName( index );
    }

    public String stringValue( int index ) {
	return document.getValue( index ).stringValue();
    }


    /* ------------------------------------------------------------------------
     * Generic helpers
     * ------------------------------------------------------------------------ */

    private boolean has( String name ) {
	return document.hasValue( name );
    }

    /**
     * A missing attribute gives null, which is how callers can tell it apart from one that holds
     * empty text.
     */
    private String get( String name ) {
	if ( !document.hasValue( name ) ) {
	    return null;
	}
	return document.getValue( name ).stringValue();
    }

    /**
     * A missing attribute reads as 0, the same as an explicit "0". Use the matching has method to
     * tell the two apart.
     */
    private int getInt( String name ) {
	if ( !document.hasValue( name ) ) {
	    return 0;
	}
	return document.getValue( name ).intValue();
    }

    private boolean getFlag( String name ) {
	String value = get( name );
	if ( value == null ) {
	    return false;
	}
	// Trimming comes first, so " 1 " counts as true. Text such as "2", "on" or "" reads as false,
	// the same as a missing flag.
	value = value.trim();
	return value.equals( "1" ) || value.equalsIgnoreCase( "true" ) || value.equalsIgnoreCase( "yes" );
    }

    /**
     * Both branches end with the attribute holding the value, so callers need no duplicate
     * handling. If addValue still reports a duplicate, the value is overwritten instead.
     */
    private void set( String name, String value ) {
	if ( document.hasValue( name ) ) {
	    document.setValue( name, new Value( value ) );
	} else {
	    try {
		document.addValue( name, new Value( value ), false );
	    } catch ( DuplicateValueException ex ) {
		// checked with hasValue before
		document.setValue( name, new Value( value ) );
	    }
	}
    }


    /* ------------------------------------------------------------------------
     * Attributes
     * ------------------------------------------------------------------------ */

    public boolean hasTEXT() {
	return has( "TEXT" );
    }

    public String getTEXT() {
	return get( "TEXT" );
    }

    public boolean hasTYPE() {
	return has( "TYPE" );
    }

    public String getTYPE() {
	return get( "TYPE" );
    }

    public boolean hasSUBTYPE() {
	return has( "SUBTYPE" );
    }

    public String getSUBTYPE() {
	return get( "SUBTYPE" );
    }

    public void setSUBTYPE( String subType ) {
	set( "SUBTYPE", subType );
    }

    public boolean hasIDTYPE() {
	return has( "IDTYPE" );
    }

    /**
     * @return the id type, or null if IDTYPE names none
     */
    public IdType getIDTYPE() {
	// The text is trimmed and upper-cased before the lookup, so "x " and "X" map to the same
	// constant. Text that names no constant returns null, the same as a missing IDTYPE, so only
	// hasIDTYPE tells the two apart.
	String value = get( "IDTYPE" );
	if ( value == null ) {
	    return null;
	}
	try {
	    return IdType.valueOf( value.trim().toUpperCase() );
	} catch ( IllegalArgumentException ex ) {
	    return null;
	}
    }

    public void setIDTYPE( IdType idType ) {
	set( "IDTYPE", idType.name() );
    }

    /**
     * Writes IDTYPE back in upper case, so that its check and later reads agree.
     */
    public void makeIdTypeUpperCase() {
	// get cannot return null here because existence is checked first. After this call the stored
	// text is exactly what getIDTYPE looks up.
	if ( has( "IDTYPE" ) ) {
	    set( "IDTYPE", get( "IDTYPE" ).trim().toUpperCase() );
	}
    }

    public boolean hasSTART() {
	return has( "START" );
    }

    public String getSTART() {
	return get( "START" );
    }

    /**
     * Gives 0 when START is missing. getSTART gives the text as written.
     */
    public int getSTARTAsInt() {
	return getInt( "START" );
    }

    public void setSTART( String start ) {
	set( "START", start );
    }

    public boolean hasSTEP() {
	return has( "STEP" );
    }

    public int getSTEP() {
	return getInt( "STEP" );
    }

    /**
     * The step is stored as text, for example 5 becomes "5", and getSTEP reads it back through
     * getInt.
     */
    public void setSTEP( int step ) {
	set( "STEP", "" + step );
    }

    public boolean hasMAX() {
	return has( "MAX" );
    }

    public String getMAX() {
	return get( "MAX" );
    }

    /**
     * @return MAX as number, or -1 if it is not a decimal number (e.g. for ALPHA)
     */
    public long getMAXAsLong() {
	// -1 stands for both a missing and a non-numeric MAX. For example, "9999" gives 9999, while
	// "ZZZ" gives -1. An explicit "-1" cannot be told apart from these cases.
	String value = get( "MAX" );
	if ( value == null ) {
	    return -1;
	}
	try {
	    return Long.parseLong( value.trim() );
	} catch ( NumberFormatException ex ) {
	    return -1;
	}
    }

    public boolean hasWRAP() {
	return has( "WRAP" );
    }

    public boolean getWRAP() {
	return getFlag( "WRAP" );
    }

    public void setWRAP( boolean wrap ) {
	set( "WRAP", wrap ? "1" : "0" );
    }

    public boolean hasLENGTH() {
	return has( "LENGTH" );
    }

    public int getLENGTH() {
	return getInt( "LENGTH" );
    }

    public void setLENGTH( int length ) {
	set( "LENGTH", "" + length );
    }

    public boolean hasMINLENGTH() {
	return has( "MINLENGTH" );
    }

    public int getMINLENGTH() {
	return getInt( "MINLENGTH" );
    }

    public boolean hasFILL() {
	return has( "FILL" );
    }

    public String getFILL() {
	return get( "FILL" );
    }

    public void setFILL( String fill ) {
	set( "FILL", fill );
    }

    public boolean hasFILLLEFT() {
	return has( "FILLLEFT" );
    }

    public boolean getFILLLEFT() {
	return getFlag( "FILLLEFT" );
    }

    public boolean hasUPPERCASE() {
	return has( "UPPERCASE" );
    }

    public boolean getUPPERCASE() {
	return getFlag( "UPPERCASE" );
    }

    public boolean hasLOWERCASE() {
	return has( "LOWERCASE" );
    }

    public boolean getLOWERCASE() {
	return getFlag( "LOWERCASE" );
    }

    public boolean hasONCHANGE() {
	return has( "ONCHANGE" );
    }

    public boolean getONCHANGEisRESET() {
	// Only the word RESET counts, in any case and with surrounding blanks. Any other ONCHANGE text
	// gives false, the same as a missing one.
	String value = get( "ONCHANGE" );
	return value != null && value.trim().equalsIgnoreCase( "RESET" );
    }

    public boolean hasONNULL() {
	return has( "ONNULL" );
    }

    public String getONNULL() {
	return get( "ONNULL" );
    }

    public void setONNULL( String onNull ) {
	set( "ONNULL", onNull );
    }

    public boolean hasONBROKENLINK() {
	return has( "ONBROKENLINK" );
    }

    public String getONBROKENLINK() {
	return get( "ONBROKENLINK" );
    }

    public void setONBROKENLINK( String onBrokenLink ) {
	set( "ONBROKENLINK", onBrokenLink );
    }

    public boolean hasWITHDOCUMENTTYPE() {
	return has( "WITHDOCUMENTTYPE" );
    }

    public boolean getWITHDOCUMENTTYPE() {
	// Reads through getFlag, so the "0" written by setWITHDOCUMENTTYPE(false) reads back as false.
	return getFlag( "WITHDOCUMENTTYPE" );
    }

    public void setWITHDOCUMENTTYPE( boolean withDocumentType ) {
	set( "WITHDOCUMENTTYPE", withDocumentType ? "1" : "0" );
    }

    public boolean hasONLYIF() {
	return has( "ONLYIF" );
    }

    public String getONLYIF() {
	return get( "ONLYIF" );
    }

    public boolean hasDEFAULT() {
	return has( "DEFAULT" );
    }

    public String getDEFAULT() {
	return get( "DEFAULT" );
    }

    public boolean hasPOSTEVALUATE() {
	return has( "POSTEVALUATE" );
    }

    /**
     * Like DEFAULT and ONLYIF, this value is returned untrimmed as stored, whereas flags, IDTYPE,
     * MAX and ONCHANGE are trimmed before use.
     */
    public String getPOSTEVALUATE() {
	return get( "POSTEVALUATE" );
    }

}
