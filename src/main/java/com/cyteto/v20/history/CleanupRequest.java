package com.cyteto.v20.history;

import com.cyteto.v20.document.DocumentLink;

/**
 * A request queued in HistoryCleanup: delete the history entries of one document of one client.
 */
public class CleanupRequest
{
  private final String clientId;
  private final DocumentLink documentLink;

  public CleanupRequest (String clientId, DocumentLink documentLink)
  {
    this.clientId = clientId;
    this.documentLink = documentLink;
  }

  public String getClientId ()
  {
    return clientId;
  }

  public DocumentLink getDocumentLink ()
  {
    return documentLink;
  }
}
