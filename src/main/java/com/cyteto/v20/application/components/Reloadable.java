package com.cyteto.v20.application.components;

/**
 * A component that refreshes its state (e.g. from its configuration) when the container is
 * reloaded, instead of being created anew.
 */
public interface Reloadable {

  void reload();

}
