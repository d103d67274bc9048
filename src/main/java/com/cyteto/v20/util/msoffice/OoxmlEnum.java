package com.cyteto.v20.util.msoffice;

/**
 * Enums implementing this interface are restricted to some specific OOXML values.
 */
public interface OoxmlEnum {
}
