package com.cyteto.v20.application.components;

/**
 * Marks a component of which every lookup creates a new instance (no caching in the container).
 */
public interface InstantiatingComponent {

}
