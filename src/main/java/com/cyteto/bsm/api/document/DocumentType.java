package com.cyteto.bsm.api.document;

import com.cyteto.v20.document.DocumentLink;

/**
 * A document type within its datastore. Two document types are equal when datastore and type
 * name are equal, so a set of them holds each type once.
 */
public class DocumentType {

  private final String datastore;

  private final String type;

  public DocumentType( String datastore, String type ) {
    this.datastore = datastore;
    this.type = type;
  }

  /**
   * The type of the document the link points to.
   */
  public DocumentType( DocumentLink link ) {
    this( link.getDatastore(), link.getDocumentType() );
  }

  public String getDatastore() {
    return datastore;
  }

  public String getType() {
    return type;
  }

  @Override
  public boolean equals( Object o ) {
    if ( !( o instanceof DocumentType ) ) {
      return false;
    }
    DocumentType other = (DocumentType) o;
    return java.util.Objects.equals( datastore, other.datastore ) && java.util.Objects.equals( type, other.type );
  }

  @Override
  public int hashCode() {
    return java.util.Objects.hash( datastore, type );
  }

  /**
   * "Datastore.Type", the form AllowedDocumentType takes; just the type when there is no
   * datastore.
   */
  @Override
  public String toString() {
    return datastore == null ? type : datastore + "." + type;
  }

}
