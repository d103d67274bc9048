package com.cyteto.v20.openoffice.config;

import com.cyteto.v20.application.components.ServerComponent;

/**
 * Where the office server listens: the system properties bsm.openoffice.host (default
 * "localhost") and bsm.openoffice.port (default 8100), read again on reload.
 */
public class DefaultOfficeConfig implements ServerComponent {

  private String host;
  private int port;


  public DefaultOfficeConfig() {
    reload();
  }


  @Override
  public void reload() {
    host = System.getProperty( "bsm.openoffice.host", "localhost" );
    port = Integer.parseInt( System.getProperty( "bsm.openoffice.port", "8100" ).trim() );
  }


  public String getHost() {
    return host;
  }


  public int getPort() {
    return port;
  }

}
