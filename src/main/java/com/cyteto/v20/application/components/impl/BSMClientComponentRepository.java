package com.cyteto.v20.application.components.impl;

import com.cyteto.v20.application.components.Component;

import java.util.Set;

/**
 * List of components for the client containers of the BSM Server (one container per client in a
 * multi-client server). The core has no components of its own in this context; the client
 * containers find everything else in the server container.
 */
public class BSMClientComponentRepository extends AbstractComponentRepository {

  private static final long serialVersionUID = 1L;

  @Override
  protected void addClasses( Set<Class<? extends Component>> classes ) {
  }

  /**
   * Server plus client context: the classes are checked against ClientComponent.
   */
  @Override
  public boolean isServerContext() {
    return true ;
  }

  @Override
  public boolean isClientContext() {
    return true ;
  }

}
