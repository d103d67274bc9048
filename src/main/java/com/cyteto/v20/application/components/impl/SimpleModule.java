package com.cyteto.v20.application.components.impl;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.Module;
import com.cyteto.v20.application.components.ModuleConfig;

/**
 * A module that holds its application and its config. The container creates it by constructor
 * injection; subclasses narrow the config type in their constructor.
 */
public class SimpleModule implements Module {

  private static final long serialVersionUID = 1L;

  protected transient Application application;

  protected ModuleConfig config;


  public SimpleModule( Application application, ModuleConfig config ) {
    this.application = application;
    this.config = config;
  }

}
