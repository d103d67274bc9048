package com.cyteto.v20.application.components.impl;

/**
 * Naming of module components in the containers.
 */
public class SimpleModuleConfig {

  private static final String KEY_PREFIX = "module:";


  /**
   * @return the key under which the module of the given name is registered in a container
   */
  public static String createComponentKey( String name ) {
    return KEY_PREFIX + name;
  }

}
