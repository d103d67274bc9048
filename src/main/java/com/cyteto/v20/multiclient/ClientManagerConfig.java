/*
 * Holds the multi-client switches and the field names used to read client documents, kept in one
 * static instance. getInstance reads the config document once and falls back to an all-off
 * configuration; setInstance replaces the instance. The three sub-switches follow
 * MultiClientEnabled unless the document sets them, and they are never on while MultiClientEnabled
 * is off.
 */
package com.cyteto.v20.multiclient;

import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.components.ConfigDatastore;
import com.cyteto.v20.document.Document;

import java.io.Serializable;

/**
 * Multi-client settings of the server, read from the config document "ClientManagerConfig"
 * named "Default" (config directory). Without that document the server runs single-client.
 */
public class ClientManagerConfig implements Serializable {

  private static final long serialVersionUID = 1L;

  private static ClientManagerConfig instance;

  private boolean multiClientEnabled;
  private boolean multiClientQueries;
  private boolean multiClientCollections;
  private boolean multiClientConditions;

  /**
   * These are the defaults for the client document type and its field names when the config
   * document names no others.
   */
  private String clientDocumentType = "SystemClient";
  private String clientIdField = "ClientId";
  private String allowLoginField = "AllowLogin";
  private String defaultSmtpServerField = "DefaultSmtpServer";

  /**
   * Settings without a config document: every multi-client switch takes the given value, the
   * field names their defaults.
   */
  public ClientManagerConfig( boolean multiClientEnabled ) {
    // With the public constructor all four switches share one value, e.g. all false for a
    // single-client server.
    this.multiClientEnabled = multiClientEnabled;
    this.multiClientQueries = multiClientEnabled;
    this.multiClientCollections = multiClientEnabled;
    this.multiClientConditions = multiClientEnabled;
  }

  /**
   * Settings from the config document; fields it lacks keep their defaults.
   */
  private ClientManagerConfig( Document document ) {
    this( document.booleanValue( "MultiClientEnabled" ) );
    // A listed switch is ANDed with MultiClientEnabled: enabled with MultiClientQueries false
    // gives queries off but collections and conditions on, while disabled with MultiClientQueries
    // true still gives queries off.
    if( document.hasValue( "MultiClientQueries" ) )
      multiClientQueries = multiClientEnabled && document.booleanValue( "MultiClientQueries" );
    if( document.hasValue( "MultiClientCollections" ) )
      multiClientCollections = multiClientEnabled && document.booleanValue( "MultiClientCollections" );
    if( document.hasValue( "MultiClientConditions" ) )
      multiClientConditions = multiClientEnabled && document.booleanValue( "MultiClientConditions" );
    if( document.hasValue( "ClientDocumentType" ) )
      clientDocumentType = document.stringValue( "ClientDocumentType" );
    if( document.hasValue( "ClientIdField" ) )
      clientIdField = document.stringValue( "ClientIdField" );
    if( document.hasValue( "AllowLoginField" ) )
      allowLoginField = document.stringValue( "AllowLoginField" );
    if( document.hasValue( "DefaultSmtpServerField" ) )
      defaultSmtpServerField = document.stringValue( "DefaultSmtpServerField" );
  }

  /**
   * Reads the settings on the first call. A missing or unreadable config document gives a
   * single-client configuration.
   */
  public static synchronized ClientManagerConfig getInstance() {
    // The document is read only once: an error is logged and the single-client fallback is cached,
    // so later calls do not retry unless setInstance sets null.
    if( instance == null ) {
      ClientManagerConfig config = null;
      if( ConfigDatastore.has( "ClientManagerConfig", "Default" ) ) {
        try {
          config = new ClientManagerConfig( ConfigDatastore.readConfigDocument( "ClientManagerConfig", "Default" ) );
        }
        catch( Exception ex ) {
          BsmLogger.logger.error( "ClientManagerConfig could not be read, running single-client", ex );
        }
      }
      instance = config != null ? config : new ClientManagerConfig( false );
    }
    return instance;
  }

  /**
   * A null instance makes the next getInstance read the document again. ClientManager keeps its
   * own reference once fetched, so it needs setConfig to see a new instance.
   */
  public static synchronized void setInstance( ClientManagerConfig config ) {
    instance = config;
  }

  public boolean getMultiClientEnabled() {
    return multiClientEnabled;
  }

  public boolean getMultiClientQueries() {
    return multiClientQueries;
  }

  public boolean getMultiClientCollections() {
    return multiClientCollections;
  }

  public boolean getMultiClientConditions() {
    return multiClientConditions;
  }

  public String getClientDocumentType() {
    return clientDocumentType;
  }

  public String getClientIdField() {
    return clientIdField;
  }

  public String getAllowLoginField() {
    return allowLoginField;
  }

  public String getDefaultSmtpServerField() {
    return defaultSmtpServerField;
  }

}
