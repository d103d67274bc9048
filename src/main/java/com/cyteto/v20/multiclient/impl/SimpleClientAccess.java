/*
 * Holds a client id together with an access mask, both normalized once in the constructor. The
 * access queries then delegate to ClientUtils using the stored mask. Equality compares id and mask
 * against any ClientAccess implementation.
 */
package com.cyteto.v20.multiclient.impl;

import com.cyteto.v20.multiclient.Client;
import com.cyteto.v20.multiclient.ClientAccess;
import com.cyteto.v20.multiclient.InvalidMultiClientIdException;
import com.cyteto.v20.multiclient.util.ClientUtils;

import java.io.Serializable;

public class SimpleClientAccess implements ClientAccess, Serializable {

  private static final long serialVersionUID = 1L;

  private String id;
  private String accessMask;
  private boolean isMultiClient;

  public SimpleClientAccess( Client client ) {
    this( client.getId() );
  }

  public SimpleClientAccess( String id ) {
    this( id, id );
  }

  public SimpleClientAccess( String id, String accessMask ) {

    try {
      // Normalization failures are rethrown unchecked, so the constructors do not declare
      // InvalidMultiClientIdException.
      id = ClientUtils.normalizeId( id );
    }
    catch( InvalidMultiClientIdException ex ) {
      throw new RuntimeException( ex );
    }

    // A null or blank id falls back to "0", which isStandardClient treats as the standard client.
    if( id == null || id.trim().length() == 0 )
      id = "0";

    this.id = id;

    // A null mask defaults to the already normalized id.
    if( accessMask == null )
      accessMask = id;

    try {
      this.accessMask = ClientUtils.normalizeMask( accessMask );
    }
    catch( InvalidMultiClientIdException ex ) {
      throw new RuntimeException( ex );
    }

    // Computed from the mask as passed in, or from the id fallback, rather than from the
    // normalized mask stored above.
    this.isMultiClient = ClientUtils.isMultiClient( accessMask );
  }

  @Override
  public String getClientId() {
    return id;
  }

  @Override
  public String getAccessMask() {
    return accessMask;
  }

  @Override
  public boolean isMultiClient() {
    return isMultiClient;
  }

  @Override
  public boolean hasAccessTo( String name ) {
    return ClientUtils.contains( accessMask, name );
  }

  @Override
  public boolean isAllClients() {
    return ClientUtils.isAllClients( accessMask );
  }

  @Override
  public boolean isStandardClient() {
    return id.equals( "0" );
  }

  @Override
  public String toString() {
    // Prints the id followed by the mask in parentheses.
    return id + " (" + accessMask + ")";
  }

  @Override
  public boolean equalClientAccess( ClientAccess other ) {
    return id.equals( other.getClientId() ) && accessMask.equals( other.getAccessMask() );
  }

  @Override
  public boolean equals( Object o ) {
    // Any ClientAccess implementation can be equal to this one when both its id and its mask
    // match.
    return o instanceof ClientAccess && equalClientAccess( (ClientAccess)o );
  }
}
