package com.cyteto.v20.mail.mail2;

import com.cyteto.v20.access.User;

/**
 * A mail ready to be sent: envelope, subject and parts, owned by the user who writes it.
 */
public interface Mail {

  public MailEnvelope getEnvelope();

  public String getSubject();

  public MailPart[] getMailParts();

  public void addPart( MailPart part );

  /**
   * @return the user the mail belongs to; links in the mail are written for this user's client
   */
  public User getCurrentOwner();

  /**
   * @return 1 for a mail, 2 for an SMS
   */
  public byte getMailType();

}
