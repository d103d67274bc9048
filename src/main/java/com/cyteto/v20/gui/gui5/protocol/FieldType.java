package com.cyteto.v20.gui.gui5.protocol;

/**
 * Legacy field types of the client, replaced by {@link Xtype}.
 */
@Deprecated
public enum FieldType {

    STRING,
    INTEGER,
    FLOAT,
    BOOLEAN,
    DATE,
    DATETIME,
    TIME,
    DOCUMENT_LINK,
    COLLECTION

}
