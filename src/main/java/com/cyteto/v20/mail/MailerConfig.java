package com.cyteto.v20.mail;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

/**
 * Settings of the mailer, read from the system properties "bsm.mailer.*": whether the full mailer
 * (folders, drafts, sending) is offered, whether its menu is shown and where attachments are kept.
 */
public class MailerConfig {

  private static MailerConfig instance;

  private Document document;


  private MailerConfig() {
    document = new Document( (Application) null );
    document.setType( "MailerConfig" );
    document.addValue( "FullMailer",
        new Value( Value.toBoolean( System.getProperty( "bsm.mailer.fullMailer", "1" ) ) ), false );
    document.addValue( "AttachmentsRoot",
        new Value( System.getProperty( "bsm.mailer.attachmentsRoot", "mail/attachments" ) ), false );
    if ( System.getProperty( "bsm.mailer.showMenu" ) != null ) {
      document.addValue( "ShowMenu",
          new Value( Value.toBoolean( System.getProperty( "bsm.mailer.showMenu" ) ) ), false );
    }
  }


  public static synchronized MailerConfig getInstance() {
    if ( instance == null ) {
      instance = new MailerConfig();
    }
    return instance;
  }


  /**
   * @return the settings as a document; optional settings are present only when set
   */
  public Document getDocument() {
    return document;
  }


  public boolean isFullMailer() {
    return document.booleanValue( "FullMailer" );
  }


  public String getAttachmentsRoot() {
    return document.stringValue( "AttachmentsRoot" );
  }

}
