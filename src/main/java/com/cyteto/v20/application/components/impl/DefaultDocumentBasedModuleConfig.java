package com.cyteto.v20.application.components.impl;

import com.cyteto.v20.application.BsmRuntimeException;
import com.cyteto.v20.application.components.DocumentBasedModuleConfig;
import com.cyteto.v20.document.Document;

/**
 * Module config whose settings are the values of the module's config document
 * (config/Module_&lt;name&gt;.xml). Subclasses read their settings from {@link #document}.
 */
public class DefaultDocumentBasedModuleConfig implements DocumentBasedModuleConfig {

  private static final long serialVersionUID = 1L;

  protected Document document;


  public DefaultDocumentBasedModuleConfig( Document document ) {
    this.document = document;
  }


  @Override
  @Deprecated
  public Document getDocument() {
    return document;
  }


  @Override
  public void save() {
    try {
      document.save( true );
    }
    catch ( Exception ex ) {
      throw new BsmRuntimeException( ex );
    }
  }

}
