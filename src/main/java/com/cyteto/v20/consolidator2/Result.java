package com.cyteto.v20.consolidator2;

/**
 * The data gathered for a {@link Request}; the consolidator fills it in its iterate method.
 */
public interface Result {

}
