package com.cyteto.v20.application.components;

import org.picocontainer.MutablePicoContainer;

/**
 * A set of component classes that can be registered in a PicoContainer at once.
 */
public interface ComponentRepository {

  Class<? extends Component>[] getComponentClasses();

  void registerAll( MutablePicoContainer mpc );

}
