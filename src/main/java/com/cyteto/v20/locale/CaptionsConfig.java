package com.cyteto.v20.locale;

import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.components.ServerComponent;

import java.io.File;

/**
 * Where the caption files are read from: the directory set by the system property
 * bsm.captionsDir, by default "captions".
 */
public class CaptionsConfig implements ServerComponent {

  private static CaptionsConfig instance;


  public CaptionsConfig () {
    instance = this;
  }


  public File getDirectory () {
    return new File (System.getProperty ("bsm.captionsDir", "captions"));
  }


  /**
   * Without a running server a config with the default settings is used.
   */
  public static CaptionsConfig getInstance () {
    if (instance == null && Server.getServer () != null)
      instance = Server.getServer ().getComponentOfType (CaptionsConfig.class);
    if (instance == null)
      instance = new CaptionsConfig ();
    return instance;
  }

}
