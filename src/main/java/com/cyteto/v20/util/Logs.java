package com.cyteto.v20.util;

/**
 * Marks entries of the legacy log (see {@link Log}).
 */
public interface Logs {

}
