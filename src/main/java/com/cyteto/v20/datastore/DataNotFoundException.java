/*
 * Datastore exception for a document that could not be found, carrying the link, the document or
 * both. Every constructor funnels into the four-argument one, which builds the message with
 * createMessage before the fields are set. An explicit message is used as given; otherwise the
 * message is composed from the document's own link or from the supplied link.
 */
package com.cyteto.v20.datastore;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;

public class DataNotFoundException
  extends DatastoreException {
  
  private static final long serialVersionUID = 1L;
  private DocumentLink documentLink;
  private Document document;
  
  
  public DataNotFoundException(
    DocumentLink documentLink,
    Document document,
    LocalizeableObject msg,
    Throwable rootCause) {
    super( rootCause, createMessage( documentLink, document, msg ) );
    this.document = document;
    this.documentLink = documentLink;
  }
  
  
  /**
   * When no message is given, builds a localized one from the link's type and keys. For a link of
   * type T with keys 1 and 2 the text reads "Document not found in datastore: T 1 2 (" plus the
   * link's string form plus ")". A given document takes precedence, because its link is created
   * fresh and replaces the supplied one.
   */
  private static LocalizeableObject createMessage(
    DocumentLink documentLink,
    Document document,
    LocalizeableObject msg) {
    if (msg != null) {
      return msg;
    } else {
      if (document != null) {
        documentLink = document.createDocumentLink();
      }
      if (documentLink != null) {
        LocalizedString result = new LocalizedString(
          "Error",
          "Document not found in datastore" );
        if (documentLink != null) {
          result.append( new LocalizedString( null, ": " ) );
          result.append( new LocalizedString( "Document", documentLink.getType() ) );
          for (int i = 0; i < documentLink.getKeyCount(); i++) {
            result.append( new LocalizedString( null, " " ) );
            result.append( new LocalizedString( null, documentLink.getKey( i ) ) );
          }
          result.append( " (" + documentLink + ")" );
        }
        return result;
      }
    }
    // With no message, document or link, null is passed to the parent as the message.
    return null;
  }
  
  
  public DataNotFoundException(DocumentLink documentLink) {
    this( documentLink, null, null, null );
  }
  
  
  public DataNotFoundException(Document document) {
    this( null, document, null, null );
  }
  
  
  public DataNotFoundException(
    DocumentLink documentLink,
    LocalizeableObject msg) {
    this( documentLink, null, msg, null );
  }
  
  
  public DataNotFoundException(Document document, LocalizeableObject msg) {
    this( null, document, msg, null );
  }
  
  
  public DataNotFoundException(LocalizeableObject msg) {
    this( null, null, msg, null );
  }
  
  
  public DocumentLink getDocumentLink() {
    return this.documentLink;
  }
  
  
  public Document getDocument() {
    return this.document;
  }

}
