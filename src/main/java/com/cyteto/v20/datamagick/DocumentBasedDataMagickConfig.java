/*
 * Module configuration backed by a Document; the constructor hands the document to the default
 * document-based module config and adds nothing else.
 */
package com.cyteto.v20.datamagick;

import com.cyteto.v20.application.components.impl.DefaultDocumentBasedModuleConfig;
import com.cyteto.v20.document.Document;

public class DocumentBasedDataMagickConfig
  extends
  DefaultDocumentBasedModuleConfig {
  

  public DocumentBasedDataMagickConfig(Document document) {
    super( document );
  }

}
