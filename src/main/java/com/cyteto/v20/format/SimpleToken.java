package com.cyteto.v20.format;

/**
 * Marks a nested token that carries its whole content itself, so it is written complete and
 * never needs to be closed.
 */
public interface SimpleToken {

}
