package com.cyteto.v20.ajax.json;

/**
 * An object that writes its own JSON text; JSON objects and arrays holding it write this text
 * in its place.
 */
public interface JSONString {


    /**
     * The compact JSON text of the object.
     */
    String toJSONString();


    /**
     * The JSON text of the object, indented by the given number of spaces per level.
     */
    String toString( int indentFactor );


}
