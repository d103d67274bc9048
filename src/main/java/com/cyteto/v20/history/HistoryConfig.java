package com.cyteto.v20.history;

import com.cyteto.v20.application.components.ConfigDatastore;
import com.cyteto.v20.document.Document;

/**
 * The configuration of the history module: the config document "Module"/"History", read once
 * from the config directory and shared by the history manager and the history daemon.
 */
public class HistoryConfig {

  private static HistoryConfig instance;

  private final Document document;


  private HistoryConfig( Document document ) {
    this.document = document;
  }


  /**
   * Reads the configuration on the first call. A configuration that cannot be read makes the
   * call fail, as the history cannot work without it.
   */
  public static synchronized HistoryConfig getInstance() {
    if( instance == null ) {
      try {
        instance = new HistoryConfig( ConfigDatastore.readConfigDocument( "Module", "History" ) );
      }
      catch( Exception ex ) {
        throw new RuntimeException( ex );
      }
    }
    return instance;
  }


  /**
   * The configuration document, with fields such as HistoryFor, HistoryNotFor, CleanUpHistory,
   * HistoryLimits and GlobalHistoryLimit.
   */
  public Document getDocument() {
    return document;
  }

}
