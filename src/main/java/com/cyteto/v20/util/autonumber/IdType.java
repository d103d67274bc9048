package com.cyteto.v20.util.autonumber;

/**
 * The kind of counter of an AUTO element (attribute IDTYPE).
 */
public enum IdType {

    /** Letters: A, B, ..., Z, AA, AB, ... */
    ALPHA,

    /** Decimal numbers: 1, 2, 3, ... */
    DECIMAL,

    /** Roman numerals from I to MMMCMXCIX. */
    ROMAN

}
