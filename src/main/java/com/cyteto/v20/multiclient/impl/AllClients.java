package com.cyteto.v20.multiclient.impl;

import com.cyteto.v20.multiclient.util.ClientUtils;

/**
 * Access to all clients, from the standard client "0" (mask "*"); used by system queries that
 * must see the data of every client.
 */
public class AllClients extends SimpleClientAccess {

  private static final long serialVersionUID = 1L;

  public static final AllClients ALL_CLIENTS = new AllClients();

  private AllClients() {
    super( "0", ClientUtils.ALL_CLIENTS_MASK );
  }

}
