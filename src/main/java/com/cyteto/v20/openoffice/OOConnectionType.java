package com.cyteto.v20.openoffice;

import com.cyteto.v20.application.components.ServerComponent;

/**
 * How the office server is reached: the system property bsm.openoffice.connectionType is
 * "socket" (default, host and port of DefaultOfficeConfig) or "pipe" (named pipe
 * bsm.openoffice.pipe, default "bsm_office"). Read again on reload.
 */
public class OOConnectionType implements ServerComponent {

  private boolean pipe;
  private String pipeName;


  public OOConnectionType() {
    reload();
  }


  @Override
  public void reload() {
    pipe = "pipe".equalsIgnoreCase( System.getProperty( "bsm.openoffice.connectionType", "socket" ).trim() );
    pipeName = System.getProperty( "bsm.openoffice.pipe", "bsm_office" );
  }


  /**
   * The connection part of a UNO URL, e.g. "socket,host=localhost,port=8100".
   */
  public String getConnectionString( String host, int port ) {
    return pipe ? "pipe,name=" + pipeName : "socket,host=" + host + ",port=" + port;
  }

}
