/*
 * Lists the absolute-position attribute values, spelled as written.
 */
package com.cyteto.v20.util.fo;

public enum AbsolutePosition {

    auto,
    absolute,
    fixed

}
