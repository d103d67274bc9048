/*
 * Wraps one loaded mail as a consolidated entry. The read flag decides whether the entry counts as
 * closed, and closing or reopening it saves that flag and tells the mail server. Removing it
 * deletes the mail through MailUtils.
 */
package com.cyteto.v20.mail.consolidate;

import com.cyteto.v20.application.Action;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.intro.consolidate.ConsolidateEntry;
import com.cyteto.v20.intro.consolidate.ConsolidatePlugin;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.mail.mail2.MailReference;
import com.cyteto.v20.mail.mail2.persistency.PersistentMail;
import com.cyteto.v20.mail.util.MailUtils;

import java.util.Date;

/**
 * An inbox mail in the consolidated view: shown with its subject at its time; it is closed when
 * read, and may be reopened (marked unread) or removed (deleted). Opening it passes the mail id as
 * action command to the plug-in.
 */
public class MailEntry implements ConsolidateEntry {

  private Application application;

  private MailPlugin plugin;

  private PersistentMail mail;


  /**
   * Private, so entries are made only through createEntry, which skips mails that cannot be
   * loaded.
   */
  private MailEntry( Application application, MailPlugin plugin, PersistentMail mail ) {
    this.application = application;
    this.plugin = plugin;
    this.mail = mail;
  }


  /**
   * @return the entry, or null when the mail cannot be loaded
   */
  public static MailEntry createEntry( Application application, MailPlugin plugin, MailReference reference ) {
    PersistentMail mail = PersistentMail.load( application, reference );
    return mail == null ? null : new MailEntry( application, plugin, mail );
  }


  @Override
  public String getId() {
    return mail.getMailId();
  }

  @Override
  public Date getTime() {
    // Without a timestamp the entry has no time.
    return mail.getTimestamp() == null ? null : mail.getTimestamp().getTime();
  }

  @Override
  public Date getEndTime() {
    return null;
  }

  @Override
  public boolean getHasTime() {
    return true;
  }

  @Override
  public int getPriority() {
    return 0;
  }

  @Override
  public ConsolidatePlugin getPlugin() {
    return plugin;
  }

  @Override
  public Action getAction() {
    String subject = mail.getSubject() == null ? "" : mail.getSubject();
    // The sender prefix appears only when a sender name exists, e.g. "Support: Offer". A missing
    // subject becomes an empty string.
    String sender = mail.getSenderName() == null ? "" : mail.getSenderName() + ": ";
    // The mail id is the action command that the plug-in receives.
    return new Action( "Mail", Loc.untranslated( sender + subject ), getId(), true, true,
        null, null, null, null, "mail", null, (byte) 5 );
  }

  @Override
  public boolean getClosed() {
    return mail.getRead();
  }

  @Override
  public boolean getMayVisit() {
    return true;
  }

  @Override
  public boolean getMayClose() {
    return true;
  }

  @Override
  public boolean getMayReopen() {
    return true;
  }

  @Override
  public boolean getMayRemove() {
    return true;
  }

  @Override
  public void close() {
    setRead( true );
  }

  @Override
  public void reopen() {
    setRead( false );
  }

  @Override
  public void remove() {
    MailUtils.delete( application, getId() );
  }


  /**
   * Saves the flag and then updates the owner's cached folders so unread counts follow. Errors are
   * logged to the session and not thrown.
   */
  private void setRead( boolean read ) {
    try {
      mail.setRead( read );
      mail.save();
      plugin.getMailServer().wasSaved( application, mail );
    } catch ( Exception ex ) {
      application.log( ex );
    }
  }

}
