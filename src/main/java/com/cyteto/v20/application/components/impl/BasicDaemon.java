package com.cyteto.v20.application.components.impl;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.components.Daemon;
import com.cyteto.v20.application.components.PicoRepositories;
import com.cyteto.v20.application.components.Reloadable;
import com.cyteto.v20.document.Document;

/**
 * A daemon that runs {@link #work()} in a thread of its own. work should return soon after
 * {@link #stopRequest()} becomes true. Before each start the daemon reads its configuration with
 * {@link #reload()}.
 */
public abstract class BasicDaemon implements Daemon, Reloadable {

  protected Application application;

  protected Document config;

  private String name;

  private volatile boolean stopRequest;

  private Thread thread;


  /**
   * Creates the daemon described by a "Daemon" config document: "Classname" names the class (a
   * prefix "pico:" takes the instance from the server container instead of creating one), "Name"
   * its name.
   */
  public static Daemon create( Application application, Document config ) throws Exception {
    String classname = config.stringValue( "Classname" );
    boolean pico = classname.startsWith( "pico:" );
    Class<?> daemonClass = Class.forName( PicoRepositories.getClassName( classname ) );
    Object daemon = pico
      ? Server.getServer().getComponentOfType( daemonClass )
      : daemonClass.getDeclaredConstructor().newInstance();
    if ( daemon instanceof BasicDaemon ) {
      BasicDaemon basicDaemon = (BasicDaemon) daemon;
      basicDaemon.application = application;
      basicDaemon.config = config;
      basicDaemon.name = config.stringValue( "Name" );
    }
    return (Daemon) daemon;
  }


  /**
   * The work of the daemon; it runs until it returns or the daemon is stopped.
   */
  public abstract void work();


  @Override
  public String getName() {
    return name != null ? name : getClass().getSimpleName();
  }


  @Override
  public synchronized void start() {
    if ( thread != null && thread.isAlive() ) {
      return;
    }
    stopRequest = false;
    if ( application == null ) {
      application = Server.getServer();
    }
    reload();
    thread = new Thread( this::run, "Daemon " + getName() );
    thread.setDaemon( true );
    thread.start();
  }


  private void run() {
    try {
      work();
    }
    catch ( Exception ex ) {
      BsmLogger.logger.error( "Daemon '" + getName() + "' ended with an error", ex );
    }
  }


  @Override
  public void stop() {
    stopRequest = true;
  }


  @Override
  public boolean stop( int seconds ) {
    stop();
    Thread t = thread;
    if ( t == null ) {
      return true;
    }
    try {
      t.join( seconds * 1000L );
    }
    catch ( InterruptedException ex ) {
      Thread.currentThread().interrupt();
    }
    return !t.isAlive();
  }


  @Override
  public void kill() {
    stop();
    Thread t = thread;
    if ( t != null ) {
      t.interrupt();
    }
  }


  /**
   * @return true once the daemon has been asked to stop
   */
  protected boolean stopRequest() {
    return stopRequest;
  }

}
