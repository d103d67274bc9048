package com.cyteto.v20.util.autonumber;

import com.cyteto.v20.document.Document;

import java.security.SecureRandom;

/**
 * Auto number element that outputs a random id that is easy to read and to type: lower case
 * letters and digits without the easily confused 0, 1, i, l and o. The length is LENGTH, 10 by
 * default. With AutoCheckExistence a taken id is replaced by a new one.
 */
public class NiceUidElement extends NumberFormatElement {

    private static final String CHARACTERS = "23456789abcdefghjkmnpqrstuvwxyz";

    private static final int DEFAULT_LENGTH = 10;

    private static final SecureRandom RANDOM = new SecureRandom();

    public NiceUidElement( Document specification )
    throws FormatException {

        super( specification );

    }

    protected void assureValues() {

        if ( !specification.hasLENGTH() ) {

            specification.setLENGTH( DEFAULT_LENGTH );

        }

    }

    public String getValue( Document actualDocument, String delimeter ) {

        int length = specification.getLENGTH();
        StringBuilder id = new StringBuilder( length );
        for ( int i = 0; i < length; i++ ) {
            id.append( CHARACTERS.charAt( RANDOM.nextInt( CHARACTERS.length() ) ) );
        }
        return format( id.toString(), true, delimeter );

    }

    /**
     * Checked case-insensitively, since UPPERCASE may apply.
     */
    public boolean isValid( String value, Document actualDocument, String delimeter ) {

        if ( value == null || value.length() != specification.getLENGTH() ) {

            return false;

        }

        for ( char c : value.toLowerCase().toCharArray() ) {

            if ( CHARACTERS.indexOf( c ) == -1 ) {

                return false;

            }

        }

        return true;

    }

    protected boolean isValidAttribute( String attribute, String value ) {

        return isValidAttribute( specification.getDocumentType(), attribute, value );

    }

    protected boolean isFixedSize() {

        return true;

    }

    protected int getLength( Document actualDocument, String delimeter ) {

        return specification.getLENGTH();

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
