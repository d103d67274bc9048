/*
 * Marker interface with no methods, returned as a document's identifier.
 */
package com.cyteto.bsmapi;

public interface BsmDocumentId {
}
