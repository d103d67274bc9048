package com.cyteto.v20.gui;

/**
 * Marks classes that build or are {@link View}s, so that they share the view constants.
 */
public interface Views {

}
