package com.cyteto.v20.application.components;

/**
 * Loads components from a configuration into a container.
 */
@Deprecated
public interface ComponentLoader {

}
