package com.cyteto.v20.openoffice.pool;

import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.openoffice.OOConnection;
import com.cyteto.v20.openoffice.OOConnectionType;
import com.cyteto.v20.openoffice.config.DefaultOfficeConfig;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Hands out connections to the office server, at most bsm.openoffice.poolSize (default 1) at a
 * time; fetch waits until one is released. Released connections are kept for reuse.
 */
public class OOConnectionPool implements ServerComponent {

  private static OOConnectionPool instance;

  private DefaultOfficeConfig config;
  private OOConnectionType connectionType;
  private Deque<OOConnection> idle = new ArrayDeque<OOConnection>();
  private int inUse;


  public OOConnectionPool( DefaultOfficeConfig config, OOConnectionType connectionType ) {
    this.config = config;
    this.connectionType = connectionType;
    instance = this;
  }


  public static OOConnectionPool getInstance() {
    if ( instance == null ) {
      instance = Server.getServer().getComponentOfType( OOConnectionPool.class );
    }
    return instance;
  }


  public synchronized OOConnection fetch() throws InterruptedException {
    int size = Math.max( 1, Integer.parseInt( System.getProperty( "bsm.openoffice.poolSize", "1" ).trim() ) );
    while ( inUse >= size ) {
      wait();
    }
    inUse++;
    OOConnection connection = idle.poll();
    if ( connection == null ) {
      connection = new OOConnection( connectionType.getConnectionString( config.getHost(), config.getPort() ) );
    }
    return connection;
  }


  /**
   * Returns a fetched connection; null is ignored.
   */
  public synchronized void release( OOConnection connection ) {
    if ( connection == null ) {
      return;
    }
    inUse--;
    idle.push( connection );
    notifyAll();
  }


  /**
   * Drops the kept connections, so they are made again with the reloaded configuration.
   */
  @Override
  public synchronized void reload() {
    idle.clear();
  }

}
