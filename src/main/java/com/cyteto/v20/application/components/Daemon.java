package com.cyteto.v20.application.components;

/**
 * A background worker of the server, configured by a "Daemon" document of the Config datastore
 * and started and stopped by the server.
 */
public interface Daemon {

  String getName();

  /**
   * Starts the work in a thread of its own.
   */
  void start();

  /**
   * Asks the daemon to stop and returns at once.
   */
  void stop();

  /**
   * Asks the daemon to stop and waits for it at most the given number of seconds.
   *
   * @return true if the daemon has stopped in time
   */
  boolean stop( int seconds );

  /**
   * Ends a daemon which does not react to a stop request.
   */
  void kill();

}
