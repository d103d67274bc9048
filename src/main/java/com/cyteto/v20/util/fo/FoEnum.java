package com.cyteto.v20.util.fo;

/**
 * Marker for enums whose toString gives the FO attribute value.
 */
public interface FoEnum {
}
