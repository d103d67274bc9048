package com.cyteto.v20.application.components.impl;

import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.application.components.ModuleLoader;

/**
 * Registers the configured modules in the container of a session; the modules get that session
 * as their application.
 */
public class ApplicationModuleLoader extends ModuleLoader implements ApplicationComponent {

}
