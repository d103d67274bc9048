/*
 * Puts the client id of the document being numbered into the auto number. The id is zero-filled by
 * default and counts as fixed in size only when LENGTH is set.
 */
package com.cyteto.v20.util.autonumber;

import com.cyteto.v20.document.Document;

public class DocumentClientElement extends NumberFormatElement {

    public DocumentClientElement( Document specification )
    throws FormatException {

        super( specification );

    }

    protected void assureValues() {

        if ( !specification.hasFILL() ) {

            specification.setFILL( "0" );

        }

    }

    /**
     * Passes true as format's second argument, the slot that DocumentFieldElement fills from
     * FILLLEFT.
     */
    public String getValue( Document actualDocument, String delimeter ) {

        return format( actualDocument.getClientId(), true, delimeter );

    }

    public boolean isValid( String value, Document actualDocument, String delimeter ) {

        return true;

    }

    protected boolean isValidAttribute( String attribute, String value ) {

        return isValidAttribute( specification.getDocumentType(), attribute, value );

    }

    protected boolean isFixedSize() {

        if ( specification.hasLENGTH() ) {

            return true;

        }

        return false;

    }

    /**
     * Without LENGTH this returns -1, the case in which isFixedSize returns false.
     */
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
