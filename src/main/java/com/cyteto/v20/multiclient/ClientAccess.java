package com.cyteto.v20.multiclient;

/**
 * The clients a session or query may reach: the client it runs as (id) and the clients its access
 * mask opens ("*" for all clients, a comma separated list otherwise).
 */
public interface ClientAccess {

  String getClientId();

  String getAccessMask();

  boolean isMultiClient();

  boolean hasAccessTo( String name );

  boolean isAllClients();

  boolean isStandardClient();

  boolean equalClientAccess( ClientAccess other );

}
