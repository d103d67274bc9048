package com.cyteto.v20.util.autonumber;

import com.cyteto.v20.document.Document;

import java.util.UUID;

/**
 * Auto number element that outputs a new random UUID (36 characters, e.g.
 * "3f2504e0-4f89-11d3-9a0c-0305e82c3301") on every call.
 */
public class UniqueIdElement extends NumberFormatElement {

    private static final int UID_LENGTH = 36;

    public UniqueIdElement( Document specification )
    throws FormatException {

        super( specification );

    }

    protected void assureValues() {
    }

    public String getValue( Document actualDocument, String delimeter ) {

        return format( UUID.randomUUID().toString(), true, delimeter );

    }

    /**
     * Without LENGTH a value must have the form of a UUID.
     */
    public boolean isValid( String value, Document actualDocument, String delimeter ) {

        if ( value == null ) {

            return false;

        }

        if ( specification.hasLENGTH() ) {

            return value.length() == specification.getLENGTH();

        }

        try {

            UUID.fromString( value );
            return value.length() == UID_LENGTH;

        }
        catch ( IllegalArgumentException ex ) {

            return false;

        }

    }

    protected boolean isValidAttribute( String attribute, String value ) {

        return isValidAttribute( specification.getDocumentType(), attribute, value );

    }

    protected boolean isFixedSize() {

        return true;

    }

    protected int getLength( Document actualDocument, String delimeter ) {

        if ( specification.hasLENGTH() ) {

            return specification.getLENGTH();

        }

        return UID_LENGTH;

    }

    protected boolean isFixedValue() {

        return false;

    }

    /**
     * Random values have no order, so there is no current number to keep.
     */
    protected boolean allowSaveCurrentNumber() {

        return false;

    }

}
