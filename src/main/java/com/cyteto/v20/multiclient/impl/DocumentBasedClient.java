/*
 * Presents a client document as a Client. It reads the id, the login permission and the default
 * SMTP server from fields whose names come from the ClientManagerConfig, so the class does not
 * depend on fixed field names. Description and accent colour are read from the document directly,
 * while the standard-client and initialization checks are delegated to ClientUtils and the
 * ClientManager singleton. Each getter reads the document on every call, so later edits to the
 * document show up at once.
 */
package com.cyteto.v20.multiclient.impl;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.multiclient.Client;
import com.cyteto.v20.multiclient.ClientManager;
import com.cyteto.v20.multiclient.ClientManagerConfig;
import com.cyteto.v20.multiclient.util.ClientUtils;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DocumentBasedClient implements Client, Serializable {

  private static final long serialVersionUID = 1L;

  private Document document;
  private ClientManagerConfig config;

  public DocumentBasedClient( Document document, ClientManagerConfig config ) {
    this.document = document;
    this.config = config;
  }

  @Override
  public String getId() {
    return document.stringValue( config.getClientIdField() );
  }

  @Override
  public String getDescription() {
    return document.getDisplayName( false );
  }

  @Override
  public Color getAccentColor() {
    // A stored value of 0 selects a fixed default colour. Any other value is taken as a packed RGB
    // integer, so its top eight bits are ignored and the colour is opaque.
    int color = document.intValue( "AccentColor" );
    if( color == 0 )
      return new Color( 0xDE, 0x61, 0x42 );
    return new Color( color );
  }

  @Override
  public boolean isStandardClient() {
    return ClientUtils.isStandardClient( getId() );
  }

  @Override
  public boolean getAllowLogin() {
    return document.booleanValue( config.getAllowLoginField() );
  }

  @Override
  public boolean isInitialized() {
    return ClientManager.getInstance().isInitialized( this );
  }

  @Override
  public DocumentLink getDefaultSmtpServer() {
    return document.documentLinkValue( config.getDefaultSmtpServerField() );
  }

  /**
   * Checks the Default and Rights datastores whether this client is initialized.
   *
   * @return Names of the datastores not initialized for this client, or null if both are.
   */
  @Override
  public List<String> figureDatastoresInitialized() {
    Application application = document.getApplication();
    List<String> result = new ArrayList<String>();
    // Both datastores are checked even when the first one fails, so the list names every
    // uninitialized datastore.
    if( !application.getDatastore( "Default" ).isInitializedForClient( this, true ) )
      result.add( "Default" );
    if( !application.getDatastore( "Rights" ).isInitializedForClient( this, true ) )
      result.add( "Rights" );
    return result.isEmpty() ? null : result;
  }
}
