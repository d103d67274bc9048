package com.cyteto.v20.application.components;

import java.io.Serializable;

/**
 * An optional part of the system which is switched on by its configuration document
 * (config/Module_&lt;name&gt;.xml). Modules are registered by the module loaders under the key
 * given by {@link com.cyteto.v20.application.components.impl.SimpleModuleConfig#createComponentKey(String)}.
 */
public interface Module extends Serializable {

}
