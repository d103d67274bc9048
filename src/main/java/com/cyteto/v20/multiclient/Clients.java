/*
 * Keeps one ClientData per client id, created on the first request; reload drops them all.
 */
package com.cyteto.v20.multiclient;

import com.cyteto.v20.application.components.ServerComponent;

import java.util.HashMap;
import java.util.Map;

/**
 * Server component holding one {@link ClientData} per client id, created on first request.
 */
public class Clients implements ServerComponent {

  private final Map<String, ClientData> clients = new HashMap<String, ClientData>();

  public synchronized ClientData get( String clientId ) {
    // A null id is treated as the standard client "0", so get(null) and get("0") share one entry.
    String id = clientId == null ? "0" : clientId;
    ClientData data = clients.get( id );
    if( data == null ) {
      data = new ClientData( id );
      clients.put( id, data );
    }
    return data;
  }

  @Override
  public synchronized void reload() {
    clients.clear();
  }

}
