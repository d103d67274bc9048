/*
 * Lists command kinds, each with a fixed flag: bshclass and groovy use the one-argument
 * constructor with true, and every other constant uses the no-argument one, which sets false.
 */
package com.cyteto.bsm.api.action;

public enum CommandType {
  actionEvent,
  java,
  document,
  idql,
  namedidql,
  namedquery,
  create,
  bshfile,
  bshclass( true ),
  bsh,

  groovy( true ),

  pico,

  javascript,

  velocitylink,

  callback,



  /**
   * Reference to another link.
   */
  ref
  ;

  private boolean supportsExtraParams;

  private CommandType() {
    this.supportsExtraParams = false;
  }

  private CommandType(boolean supportsExtraParams) {
    this.supportsExtraParams = supportsExtraParams;
  }

  public boolean getSupportsExtraParams() {
    return supportsExtraParams;
  }

}
