/*
 * Implementors supply json(), and both JSONString renderings come from it; the indented form
 * ignores indentFactor and returns the same text as toJSONString.
 */
package com.cyteto.v20.gui;

import com.cyteto.v20.ajax.json.JSONString;
import com.cyteto.v20.json.JsonObject;

public interface JsonProducer extends JSONString {

    JsonObject json();

    @Override
    default String toJSONString() {
        return json().toString();
    }

    @Override
    default String toString( int indentFactor ) {
        return json().toString();
    }
}
