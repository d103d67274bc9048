package com.cyteto.v20.json;

/**
 * Blank interface for JSON values.
 *
 */
public interface JsonValue {
}
