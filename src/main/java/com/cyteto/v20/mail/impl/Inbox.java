package com.cyteto.v20.mail.impl;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.mail.BsmMailer;
import com.cyteto.v20.mail.MailFolder;

/**
 * The INBOX folder of the user of a session.
 */
public class Inbox extends MailFolder {

  public Inbox( Application application, BsmMailer mailer ) {
    super( application, "INBOX", true );
  }

}
