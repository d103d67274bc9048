package com.cyteto.v20.multiclient;

import com.cyteto.v20.document.DocumentLink;

import java.awt.Color;
import java.util.List;

/**
 * A client (tenant) of a multi-client server, as registered with the {@link ClientManager}.
 */
public interface Client {

  String getId();

  String getDescription();

  Color getAccentColor();

  boolean isStandardClient();

  boolean getAllowLogin();

  boolean isInitialized();

  DocumentLink getDefaultSmtpServer();

  /**
   * @return Names of the datastores not initialized for this client, or null if all are.
   */
  List<String> figureDatastoresInitialized();

}
