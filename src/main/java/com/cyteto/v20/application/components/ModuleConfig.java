package com.cyteto.v20.application.components;

import java.io.Serializable;

/**
 * Configuration of a module. A module gets its config by constructor injection.
 */
public interface ModuleConfig extends Serializable {

}
