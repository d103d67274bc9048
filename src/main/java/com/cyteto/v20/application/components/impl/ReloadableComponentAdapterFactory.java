package com.cyteto.v20.application.components.impl;

import java.io.Serializable;

import org.picocontainer.ComponentAdapter;
import org.picocontainer.Parameter;
import org.picocontainer.defaults.ComponentAdapterFactory;
import org.picocontainer.defaults.ConstructorInjectionComponentAdapter;

/**
 * Makes a container build its components by constructor injection and keep each one in a
 * {@link ReloadableComponentAdapter}.
 */
public class ReloadableComponentAdapterFactory implements ComponentAdapterFactory, Serializable {

  private static final long serialVersionUID = 1L;


  @Override
  public ComponentAdapter createComponentAdapter( Object componentKey, Class componentImplementation,
    Parameter[] parameters ) {
    return new ReloadableComponentAdapter(
      new ConstructorInjectionComponentAdapter( componentKey, componentImplementation, parameters ) );
  }

}
