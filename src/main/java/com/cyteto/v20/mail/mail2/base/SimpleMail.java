package com.cyteto.v20.mail.mail2.base;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.mail.mail2.Mail;
import com.cyteto.v20.mail.mail2.MailEnvelope;
import com.cyteto.v20.mail.mail2.MailPart;
import com.cyteto.v20.mail.mail2.persistency.PersistentMail;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Mail kept in memory until it is sent, or saved as a stored mail of its owner in a folder.
 */
public class SimpleMail implements Mail {

  private Application application;

  private MailEnvelope envelope;

  private String subject;

  private byte type;

  private String folder = "DRAFTS";

  private List<MailPart> parts = new ArrayList<>();


  /**
   * @param application the session of the writing user
   * @param envelope
   * @param subject
   * @param type 1 for a mail, 2 for an SMS
   */
  public SimpleMail( Application application, MailEnvelope envelope, String subject, byte type ) {
    this.application = application;
    this.envelope = envelope;
    this.subject = subject;
    this.type = type;
  }


  @Override
  public MailEnvelope getEnvelope() {
    return envelope;
  }

  @Override
  public String getSubject() {
    return subject;
  }

  public void setSubject( String subject ) {
    this.subject = subject;
  }

  @Override
  public MailPart[] getMailParts() {
    return parts.toArray( new MailPart[parts.size()] );
  }

  @Override
  public void addPart( MailPart part ) {
    parts.add( part );
  }

  @Override
  public User getCurrentOwner() {
    return application.getUser();
  }

  @Override
  public byte getMailType() {
    return type;
  }

  /**
   * @param folder the folder that save stores the mail in
   */
  public void setFolder( String folder ) {
    this.folder = folder;
  }


  /**
   * Stores this mail as a new mail of the owner in the folder set, DRAFTS by default.
   */
  public PersistentMail save() throws ApplicationException, DatastoreException, IOException {
    PersistentMail mail = new PersistentMail( this, application );
    mail.setFolder( folder );
    mail.save();
    return mail;
  }

}
