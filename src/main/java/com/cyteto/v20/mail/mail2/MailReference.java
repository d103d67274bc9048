/*
 * Holds what a folder needs of one stored "Mail" document: its Id, Folder, Timestamp and Read
 * fields. They are read once in the constructor, so later changes to the document do not show
 * here. The id is enough to load the full mail again through the link that createLink builds.
 */
package com.cyteto.v20.mail.mail2;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.mail.mail2.persistency.PersistentMail;
import com.cyteto.v20.util.DateTime;

import java.util.Date;

/**
 * What a folder keeps of a stored mail without holding its document: id, folder, time and read
 * flag.
 */
public class MailReference implements MailId {

  private String mailId;

  private String folder;

  private Date timestamp;

  private boolean read;


  public MailReference( PersistentMail mail ) {
    this( mail.getDocument() );
  }


  /**
   * @param document a "Mail" document
   */
  public MailReference( Document document ) {
    mailId = document.stringValue( "Id" );
    folder = document.stringValue( "Folder" );
    DateTime time = document.dateValue( "Timestamp" );
    // A document without a Timestamp gives a null timestamp here instead of an error.
    timestamp = time == null ? null : time.getTime();
    read = document.booleanValue( "Read" );
  }


  @Override
  public String getMailId() {
    return mailId;
  }

  public String getFolder() {
    return folder;
  }

  public Date getTimestamp() {
    return timestamp;
  }

  public boolean getRead() {
    return read;
  }

  /**
   * The link names the "Mail" datastore and type, with the id as its only key; PersistentMail.load
   * passes this link to the application to reload the document.
   */
  public DocumentLink createLink() {
    return new DocumentLink( "Mail", "Mail", new Value( mailId ) );
  }

}
