package com.cyteto.v20.document;

/**
 * The validity levels of documents and fields. Higher levels are worse; a document up to level
 * WARNING may still be saved.
 */
public interface DocumentValidityTypes {

    byte VALID = 0;

    byte WARNING = 1;

    byte INVALID = 2;

}
