package com.cyteto.v20.document;

/**
 * Turns objects of another kind into values, for example to fill a ValueList from a collection.
 */
public interface ObjectToValueAdapter {

    Value getValue( Object object );

}
