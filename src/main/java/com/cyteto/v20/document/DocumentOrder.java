package com.cyteto.v20.document;

/**
 * An order of documents by fields: for each position the field name, the direction and whether
 * texts are compared case sensitively.
 */
public interface DocumentOrder {

    int size();

    String getField( int index );

    boolean getAcending( int index );

    boolean getCaseSensitive( int index );

}
