/*
 * Module that adds nothing to SimpleModule: its one constructor passes the application and the
 * document-based DataMagick config to the parent.
 */
package com.cyteto.v20.datamagick;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.impl.SimpleModule;

public class DataMagickModule extends SimpleModule {
  

  public DataMagickModule(
    Application application,
    DocumentBasedDataMagickConfig config) {
    super( application, config );
  }
  
  

}
