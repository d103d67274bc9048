/*
 * Kinds of script source reported by ContextParameters.getSoureType.
 */
package com.cyteto.v20.scripting.bsh;

public enum SourceType {
    UNDEFINED,
    DOCUMENT,
    FIELD,
    OVERVIEW
}
