package com.cyteto.v20.application.components;

/**
 * The component repositories an application (a product built on the core) adds to the core's
 * components. Its class is named in ApplicationConfig and created by reflection, so an
 * implementation needs a public no-argument constructor.
 */
public interface ApplicationComponents {

  /**
   * @return the components added to the server container
   */
  ComponentRepository getServerRepository();

  /**
   * @return the components added to the container of each session
   */
  ComponentRepository getApplicationRepository();

}
