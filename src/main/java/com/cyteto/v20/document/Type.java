package com.cyteto.v20.document;

/**
 * The byte codes of the value types held by {@link Value}. They are the legacy codes of
 * {@link com.cyteto.bsm.api.document.ValueType}, so ValueType.forLegacy turns each back into its
 * enum constant.
 */
public final class Type {

    public static final byte STRING = 0;

    public static final byte INTEGER = 1;

    public static final byte FLOAT = 2;

    public static final byte BOOLEAN = 3;

    public static final byte DATE = 4;

    public static final byte DATETIME = 5;

    public static final byte TIME = 6;

    public static final byte COLLECTION = 7;

    public static final byte DOCUMENT_LINK = 8;


    private Type() {
    }

}
