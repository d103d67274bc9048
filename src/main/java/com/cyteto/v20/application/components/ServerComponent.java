package com.cyteto.v20.application.components;

/**
 * Marks a component that lives once in the server container and is shared by all sessions.
 */
public interface ServerComponent extends Component {

  /**
   * Called when the server container is reloaded, so the component can read its configuration
   * again. Components without configuration keep this default, which does nothing.
   */
  default void reload() {
  }

}
