/*
 * Deprecated abstract ComponentLoader adding nothing; subclasses supply any interface methods.
 */
package com.cyteto.v20.application.components.impl;

import com.cyteto.v20.application.components.ComponentLoader;

@Deprecated
public abstract class DocumentBasedComponentLoader implements ComponentLoader {

}
