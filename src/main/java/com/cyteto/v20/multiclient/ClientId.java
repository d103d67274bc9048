package com.cyteto.v20.multiclient;

/**
 * The id of the client a client container belongs to; registered in each client container so its
 * components can tell which client they serve.
 */
public class ClientId {

  private final String id;

  public ClientId( String id ) {
    this.id = id;
  }

  @Override
  public String toString() {
    return id;
  }

}
