package com.cyteto.v20.multiclient;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;

/**
 * Identifies a stored document across clients: its link together with its client id. Used as key
 * for locking a document while it is written.
 */
public class MultiClientDocumentKey {

  private final String clientId;
  private final DocumentLink link;

  public MultiClientDocumentKey( Document document ) {
    this.clientId = document.getClientId() == null ? "0" : document.getClientId();
    this.link = new DocumentLink( document );
  }

  @Override
  public boolean equals( Object o ) {
    if( !( o instanceof MultiClientDocumentKey ) )
      return false;
    MultiClientDocumentKey other = (MultiClientDocumentKey)o;
    return clientId.equals( other.clientId ) && link.equals( other.link );
  }

  @Override
  public int hashCode() {
    return clientId.hashCode() * 31 + link.hashCode();
  }

}
