package com.cyteto.v20.format;

import com.cyteto.v20.J;

/**
 * These are the predefined paper sizes. Their legacy
 * values are the ordinal plus one.
 */
public enum PaperSize {

    A0, A1, A2, A3, A4, A5, A6, A7, A8, A9, A10,
    B0, B1, B2, B3, B4, B5,
    Letter, Note, Legal, Halfletter, Ledger, _11x17;

    /**
     * The legacy code is the ordinal plus one, so A0 is 1 and _11x17 is 23. Inserting or
     * reordering constants changes every stored code.
     */
    public byte toLegacy() {
        return (byte)( ordinal() + 1 );
    }
    
    public String toString() {
        String s = super.toString();
        // Drops the leading underscore, which is there only because a Java name cannot start with
        // a digit.
        if( equals( _11x17 ) ) s = s.substring( 1 );
        return s;
    }
    
    public static PaperSize forName( String _name ) {
        for( PaperSize s : values() ) {
            // Compares against the upper-cased constant name, e.g. "LETTER" or "_11X17". No match
            // returns null.
            if( J.equal( s.name().toUpperCase(), _name ) ) return s;
        }
        return null;
    }
    
}
