package com.cyteto.v20.application.components;

import com.cyteto.v20.document.Document;

/**
 * Main interface for module configuration save with the componentconfig
 * datastore of a module. For further information see {@link ModuleConfig}.
 */
public interface DocumentBasedModuleConfig extends ModuleConfig {
  
  /**
   * Get the document of the given ModuleConfig
   * @return the document which is used for getting all values
   */
  @Deprecated
  Document getDocument();
  
  /**
   * Saves the given config
   */
  void save();

}
