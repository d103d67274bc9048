package com.cyteto.v20.mail.util;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.log.LogMessage;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.log.base.Log4JLog;
import com.cyteto.v20.mail.BsmMailer;
import com.cyteto.v20.mail.mail2.MailPart;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.mail.mail2.base.SimpleMail;
import com.cyteto.v20.mail.mail2.base.SimpleMailEnvelope;
import com.cyteto.v20.mail.mail2.recipient.InternalMailRecipient;

import java.io.File;
import java.util.Iterator;

/**
 * Collects sender, subject, parts and recipients of a mail step by step and sends it.
 */
public class MailBuilder {

  private Application application;

  private SimpleMailEnvelope envelope;

  private SimpleMail mail;


  private MailBuilder( Application application ) {
    this.application = application;
    envelope = new SimpleMailEnvelope( MailUtils.getRecipient( application ) );
    mail = new SimpleMail( application, envelope, null, (byte) 1 );
  }


  /**
   * A builder whose sender is the user of the session until another is set.
   */
  public static MailBuilder create( Application application ) {
    return new MailBuilder( application );
  }


  public void setSender( User sender ) {
    envelope.setSender( new InternalMailRecipient( sender ) );
  }

  public void setSubject( String subject ) {
    mail.setSubject( subject );
  }

  public void addMailPart( MailPart part ) {
    mail.addPart( part );
  }

  public void addText( String text ) {
    mail.addPart( new MailPart( text ) );
  }

  public void addAttachment( File file ) {
    mail.addPart( new MailPart( file ) );
  }

  public void addRecipient( MailRecipient recipient ) {
    envelope.addRecipient( recipient );
  }


  /**
   * @return true when the mail was sent without errors; the messages go to the log of the session
   */
  public boolean send() {
    MemoryLog log = new MemoryLog( application );
    application.getComponentOfType( BsmMailer.class ).send( mail, log );
    Log4JLog applicationLog = application.getComponentOfType( Log4JLog.class );
    if ( applicationLog != null ) {
      Iterator<LogMessage> messages = log.getMessages();
      while ( messages.hasNext() ) {
        applicationLog.log( messages.next() );
      }
    }
    return !log.getMessages( LogLevel.ERROR ).hasNext();
  }

}
