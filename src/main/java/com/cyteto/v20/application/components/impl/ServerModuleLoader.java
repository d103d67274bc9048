package com.cyteto.v20.application.components.impl;

import com.cyteto.v20.application.components.ModuleLoader;
import com.cyteto.v20.application.components.ServerComponent;

/**
 * Registers the configured modules in the server container; the modules get the server as their
 * application.
 */
public class ServerModuleLoader extends ModuleLoader implements ServerComponent {

}
