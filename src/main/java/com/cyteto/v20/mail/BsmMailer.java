/*
 * Delivery runs through send: it merges the TO, CC and BCC lists, saves a copy for each internal
 * user under that user's own session, and passes all recipients with an address to one SMTP
 * delivery. If the mail is stored, send then records the outcome on it and files it. Every save
 * goes through wasSaved, which keeps the cached folders of open sessions in step with the
 * datastore. sendScheduled is the daemon's entry point: it finds the stored mails in SCHEDULED and
 * passes each due one back through send.
 */
package com.cyteto.v20.mail;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.LocalTime;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.application.components.impl.ApplicationFactory;
import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.log.Log;
import com.cyteto.v20.mail.cache.MailFolderCache;
import com.cyteto.v20.mail.mail2.Mail;
import com.cyteto.v20.mail.mail2.MailEnvelope;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.mail.mail2.MailReference;
import com.cyteto.v20.mail.mail2.SmtpServer;
import com.cyteto.v20.mail.mail2.persistency.MailerFields;
import com.cyteto.v20.mail.mail2.persistency.PersistentMail;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.EMail;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends mails: internal recipients get a copy in their INBOX, external ones an e-mail through the
 * "Default" SMTP server. A stored mail is afterwards moved to SENT, or to FAILED when nothing
 * could be delivered; a stored mail scheduled for later goes to SCHEDULED and is sent by the
 * MailerDaemon.
 */
public class BsmMailer implements ServerComponent, MailerFields {

  /**
   * Caches are reached only through the shared MailFolderCache, so every save made here must be
   * followed by wasSaved.
   */
  private AccessManager accessManager;

  private DirectoryService directoryService;

  private ApplicationFactory applicationFactory;

  /**
   * Supplies "now" both for the scheduling check in send and for the due check in sendScheduled,
   * so both use the same clock.
   */
  private LocalTime localTime;

  private MailFolderCache mailFolderCache;


  public BsmMailer( AccessManager accessManager, DirectoryService directoryService,
      ApplicationFactory applicationFactory, LocalTime localTime, MailFolderCache mailFolderCache ) {
    this.accessManager = accessManager;
    this.directoryService = directoryService;
    this.applicationFactory = applicationFactory;
    this.localTime = localTime;
    this.mailFolderCache = mailFolderCache;
  }


  public static BsmMailer getInstance() {
    // Returns the instance registered with the server, not a new one, so all callers share the
    // same cache.
    return Server.getServer().getComponentOfType( BsmMailer.class );
  }


  public MailerConfig getConfig() {
    return MailerConfig.getInstance();
  }


  /**
   * Loads a stored mail by its id.
   */
  public PersistentMail getMail( Application application, String mailId ) throws DataNotFoundException, AccessException {
    // The id is the key of the link into the mail datastore; load errors reach the caller
    // unchanged.
    return new PersistentMail( application.load( new DocumentLink( MAIL_DATASTORE, MAIL_TYPE, new Value( mailId ) ) ) );
  }


  /**
   * Tells the cached folders of the owner about a saved mail.
   */
  public void wasSaved( Application application, PersistentMail mail ) {
    // The cache keeps the mail in a folder if the mail's folder name matches and drops it
    // otherwise, so a move shows up as well as a new mail.
    mailFolderCache.update( mail.getCurrentOwnerName(), new MailReference( mail ) );
  }


  /**
   * Tells the cached folders of the owner about a deleted mail.
   */
  public void wasDeleted( Application application, PersistentMail mail ) {
    mailFolderCache.remove( mail.getCurrentOwnerName(), mail.getMailId() );
  }


  /**
   * Delivers the mail to all recipients of its envelope; every delivery and every error is
   * written to the log.
   */
  public void send( Mail mail, Log log ) {

    // Only a stored mail gets its folder, flags and timestamp updated; a plain Mail is delivered
    // and nothing is recorded.
    PersistentMail stored = mail instanceof PersistentMail ? (PersistentMail) mail : null;
    DateTime now = localTime.now();

    // Only a time strictly after now defers the mail: scheduled 10:05 with now 10:00 goes to
    // SCHEDULED, while a time equal to now is sent at once.
    if ( stored != null && stored.getScheduled() != null && stored.getScheduled().compare( now ) > 0 ) {
      stored.setFolder( SCHEDULED );
      saveStored( stored, log );
      log.log( LogLevel.INFO, Loc.local( "Mail", "Mail scheduled for $0", stored.getScheduled() ) );
      return;
    }

    MailEnvelope envelope = mail.getEnvelope();
    // The three lists are appended as they are, so a recipient listed twice is handled twice.
    List<MailRecipient> recipients = new ArrayList<>();
    addAll( recipients, envelope.getRecipients() );
    addAll( recipients, envelope.getCC() );
    addAll( recipients, envelope.getBCC() );

    // With |= the delivery call always runs, and delivered stays true once any single delivery has
    // worked.
    boolean delivered = false;
    List<MailRecipient> external = new ArrayList<>();
    for ( MailRecipient recipient : recipients ) {
      // An internal recipient without a user object falls through to the address check.
      if ( recipient.isInternal() && recipient.getUser() != null ) {
        delivered |= deliverInternal( mail, recipient.getUser(), log );
      } else if ( recipient.getEMailAddress() != null ) {
        external.add( recipient );
      } else {
        // A recipient with neither a user nor an address is only logged and does not count as
        // delivered.
        log.log( LogLevel.ERROR, Loc.error( "No email address for '$0'", String.valueOf( recipient.getUser() ) ) );
      }
    }

    if ( !external.isEmpty() ) {
      // All external recipients go out in one call, so a single failure marks all of them as
      // failed.
      delivered |= deliverExternal( mail, envelope, external, log );
    }

    // read is set to true so the sender's copy in SENT or FAILED does not count as unread; FAILED
    // means that no recipient at all was reached.
    if ( stored != null ) {
      stored.setSent( delivered );
      stored.setRead( true );
      stored.setTimestamp( now );
      stored.setFolder( delivered ? SENT : FAILED );
      saveStored( stored, log );
    }

  }


  private static void addAll( List<MailRecipient> list, MailRecipient[] recipients ) {
    if ( recipients != null ) {
      for ( MailRecipient recipient : recipients ) {
        list.add( recipient );
      }
    }
  }


  /**
   * Stores a copy of the mail in the INBOX of the user.
   */
  private boolean deliverInternal( Mail mail, User user, Log log ) {
    // The copy is saved in the recipient's session so that it belongs to that user. Any exception
    // only makes this recipient fail, and the loop goes on with the others.
    try {
      Application application = applicationFactory.create( user );
      PersistentMail copy = new PersistentMail( mail, application );
      copy.setFolder( INBOX );
      copy.setRead( false );
      copy.setSent( true );
      copy.setSender( mail.getEnvelope().getSender() );
      copy.save();
      // Updates the recipient's open inboxes, so their unread counts include the new mail.
      wasSaved( application, copy );
      log.log( LogLevel.INFO, Loc.local( "Mail", "Mail delivered to $0", user.getName() ) );
      return true;
    } catch ( Exception ex ) {
      log.log( LogLevel.ERROR, Loc.error( "Mail could not be delivered to $0", user.getName() ), ex );
      return false;
    }
  }


  /**
   * Sends one e-mail to all external recipients; CC and BCC go by their type.
   */
  private boolean deliverExternal( Mail mail, MailEnvelope envelope, List<MailRecipient> recipients, Log log ) {
    try {
      User owner = mail.getCurrentOwner();
      // Without an owner, the server session is used to load the SMTP settings.
      Application application = owner == null ? Server.getServer() : applicationFactory.create( owner );
      SmtpServer smtp = SmtpServer.load( application, "Default" );
      if ( smtp == null ) {
        log.log( LogLevel.ERROR, Loc.error( "Email server not properly configured" ) );
        return false;
      }
      // Only TO recipients are passed as the explicit target list; the envelope goes along as
      // well.
      List<MailRecipient> to = new ArrayList<>();
      for ( MailRecipient recipient : recipients ) {
        if ( recipient.getType() == MailRecipient.Type.TO ) {
          to.add( recipient );
        }
      }
      EMail email = new EMail( mail, application.getSystemConfig(), application );
      email.sendTo( envelope, to.toArray( new MailRecipient[to.size()] ), smtp, log );
      // These success entries are written only after sendTo has returned normally, and there is
      // one for each external recipient, including CC and BCC.
      for ( MailRecipient recipient : recipients ) {
        log.log( LogLevel.INFO, Loc.local( "Mail", "Mail sent to $0", recipient.getEMailAddress() ) );
      }
      return true;
    } catch ( Exception ex ) {
      log.log( LogLevel.ERROR, Loc.error( "Mail could not be sent" ), ex );
      return false;
    }
  }


  /**
   * A failed save is logged and does not stop send. The cache is updated only after a successful
   * save, using the session of the mail's own document.
   */
  private void saveStored( PersistentMail mail, Log log ) {
    try {
      mail.save();
      wasSaved( mail.getDocument().getApplication(), mail );
    } catch ( Exception ex ) {
      log.log( LogLevel.ERROR, Loc.error( "Mail could not be saved" ), ex );
    }
  }


  /**
   * Sends the stored mails of all users that are due, used by the MailerDaemon.
   */
  void sendScheduled( Application application, Log log ) {
    // Access control is off, so the query covers the mails of every owner that are in SCHEDULED.
    DateTime now = localTime.now();
    com.cyteto.v20.datastore.Query query = new com.cyteto.v20.datastore.Query();
    query.setType( MAIL_TYPE );
    query.setAccessControl( false );
    query.add( com.cyteto.v20.datastore.Query.exp( "Folder", "=", new Value( SCHEDULED ) ) );
    final List<PersistentMail> due = new ArrayList<>();
    application.getDatastore( MAIL_DATASTORE ).query( query, ( document, useAccessControl ) -> {
      PersistentMail mail = new PersistentMail( document );
      // A missing schedule time counts as due; send then delivers the mail at once, because it
      // does not defer a null time.
      if ( mail.getScheduled() == null || mail.getScheduled().compare( now ) <= 0 ) {
        due.add( mail );
      }
      return true;
    } );
    // Sending starts only after the query has finished, so the saves made by send never run inside
    // the iteration.
    for ( PersistentMail mail : due ) {
      send( mail, log );
    }
  }

}
