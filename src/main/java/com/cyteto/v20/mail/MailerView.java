package com.cyteto.v20.mail;

/**
 * A view that edits mails: recipient changes of the mail it shows are checked by it.
 */
public interface MailerView {

  /**
   * @return the view on the mail shown, or null
   */
  public MailView getMailView();

  /**
   * Resolves the recipients of the mail shown and reports those that are unknown.
   */
  public void checkRecipients();

}
