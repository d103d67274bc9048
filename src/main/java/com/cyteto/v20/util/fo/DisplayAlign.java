/*
 * Lists the display-align values, written under their constant names.
 */
package com.cyteto.v20.util.fo;

public enum DisplayAlign {

    after,
    auto,
    before,
    center
}
