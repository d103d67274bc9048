package com.cyteto.v20.mail.mail2;

/**
 * Anything that names a stored mail; the id keys the mail document and its attachment folder.
 */
public interface MailId {

  public String getMailId();

}
