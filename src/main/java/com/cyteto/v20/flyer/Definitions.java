package com.cyteto.v20.flyer;

/**
 * Marks the classes of the Flyer folder model.
 */
public interface Definitions {

}
