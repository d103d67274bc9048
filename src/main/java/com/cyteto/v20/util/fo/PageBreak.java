/*
 * Page break values; the constants are named in lower case exactly as they appear in the XML.
 */
package com.cyteto.v20.util.fo;

public enum PageBreak {
    auto,
    always,
    avoid,
    left,
    right
}
