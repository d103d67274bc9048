package com.cyteto.v20.util.autonumber;

import com.cyteto.v20.document.Document;

/**
 * Auto number element for literal text: the TEXT of a FIXED element, or the dollar sign written
 * as "${$}".
 */
public class FixedNumberElement extends NumberFormatElement {

    /**
     * Set after the superclass constructor, so assureValues and checkSpecification must not use it.
     */
    private final String text;

    public FixedNumberElement( Document specification )
    throws FormatException {

        super( specification );

        String value = this.specification.getTEXT();
        this.text = value == null ? "" : value;

    }

    public FixedNumberElement( Document specification, String text )
    throws FormatException {

        super( specification );

        this.text = text;

    }

    protected void assureValues() {
    }

    /**
     * The text is returned as written; no format attributes apply.
     */
    public String getValue( Document actualDocument, String delimeter ) {

        return text;

    }

    public boolean isValid( String value, Document actualDocument, String delimeter ) {

        return text.equals( value );

    }

    protected boolean isValidAttribute( String attribute, String value ) {

        if ( attribute != null && attribute.trim().equalsIgnoreCase( "TEXT" ) ) {

            return value != null;

        }

        return isValidAttribute( specification.getDocumentType(), attribute, value );

    }

    protected boolean isFixedSize() {

        return true;

    }

    protected int getLength( Document actualDocument, String delimeter ) {

        return text.length();

    }

    protected boolean isFixedValue() {

        return true;

    }

    protected boolean allowSaveCurrentNumber() {

        return true;

    }

}
