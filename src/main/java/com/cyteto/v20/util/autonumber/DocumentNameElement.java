package com.cyteto.v20.util.autonumber;

import com.cyteto.v20.document.Document;

/**
 * Auto number element that outputs the type name of the numbered document.
 */
public class DocumentNameElement extends NumberFormatElement {

    public DocumentNameElement( Document specification )
    throws FormatException {

        super( specification );

    }

    /**
     * Filled on the right with '_', like other text elements.
     */
    protected void assureValues() {

        if ( !specification.hasFILL() ) {

            specification.setFILL( "_" );

        }

    }

    public String getValue( Document actualDocument, String delimeter ) {

        return format( actualDocument.getType(), false, delimeter );

    }

    /**
     * Names of other document types are accepted too, so numbers survive a type change.
     */
    public boolean isValid( String value, Document actualDocument, String delimeter ) {

        return true;

    }

    protected boolean isValidAttribute( String attribute, String value ) {

        return isValidAttribute( specification.getDocumentType(), attribute, value );

    }

    /**
     * The size is fixed only when LENGTH is set. Otherwise getLength returns -1.
     */
    protected boolean isFixedSize() {

        if ( specification.hasLENGTH() ) {

            return true;

        }

        return false;

    }

    protected int getLength( Document actualDocument, String delimeter ) {

        if ( specification.hasLENGTH() ) {

            return specification.getLENGTH();

        }

        return -1;

    }

    protected boolean isFixedValue() {

        return false;

    }

    protected boolean allowSaveCurrentNumber() {

        return true;

    }

}
