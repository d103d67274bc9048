/*
 * Turns the application's mail inbox into dated entries for the consolidation view, reports the
 * oldest unread mail as overdue, and opens or creates mail documents on request. The inbox is
 * looked up once in the constructor from the folder cache and reused by every later query, so
 * loadEntries and findEarliestOverdue both read that same inbox. The mailer kept here decides
 * whether new entries are supported (only a full mailer) and fetches a mail by id when an entry's
 * action fires.
 */
package com.cyteto.v20.mail.consolidate;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.intro.consolidate.ConsolidateEntry;
import com.cyteto.v20.intro.consolidate.ConsolidatePlugin;
import com.cyteto.v20.mail.BsmMailer;
import com.cyteto.v20.mail.Definitions;
import com.cyteto.v20.mail.MailFolder;
import com.cyteto.v20.mail.cache.MailFolderCache;
import com.cyteto.v20.mail.impl.Inbox;
import com.cyteto.v20.mail.mail2.MailReference;
import com.cyteto.v20.mail.mail2.persistency.PersistentMail;
import com.cyteto.v20.util.DateTime;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class MailPlugin implements ConsolidatePlugin, Definitions, ApplicationComponent {

  private BsmMailer mailServer;
  
  private Application application;
  
  private Inbox inbox;

  
  /**
   * @param application
   * @param mailServer
   * @param mailFolderCache
   */
  public MailPlugin( Application application, BsmMailer mailServer, MailFolderCache mailFolderCache ) {
    
    this.application = application;
    this.mailServer = mailServer;
    
    inbox = mailFolderCache.getInbox( application );
    
  }

  
  @Override
  public String getName() {
    return "Mails";
  }

  @Override
  public String getType() {
    return null;
  }

  
  @Override
  public List<ConsolidateEntry> loadEntries( Date start, Date end, boolean loadClosed ) {

    // Entries are collected keyed by timestamp, so the returned list follows the map's ordering of
    // DateTime keys rather than the inbox's newest-first order.
    SortedMap<DateTime,MailEntry> sorted = new TreeMap<DateTime,MailEntry>();

    Collection<MailReference> mails = null;
    // With loadClosed every inbox mail is considered, otherwise only the unread ones.
    if ( loadClosed ) {
      mails = inbox.getMails( application, MailFolder.MailSorting.NEWEST_FIRST );
    } else {
      mails = inbox.getUnreadMails( application, MailFolder.MailSorting.NEWEST_FIRST );
    }

    for ( MailReference reference : mails ) {

      Date javaDate = reference.getTimestamp();
      // A missing timestamp stays null, and such a mail passes the range check below because that
      // check only runs when a timestamp exists. A null start or end leaves that side open, and
      // both bounds are inclusive: with start at 09:00, a mail stamped 09:00 is kept.
      DateTime timestamp = javaDate == null ? null : new DateTime( javaDate );

      // skip mails outside of the requested time range
      if ( timestamp != null && ( ( start != null && timestamp.getTime().before( start ) ) ||
                ( end != null && timestamp.getTime().after( end ) ) ) ) {
        continue;
      }
      
      MailEntry entry = MailEntry.createEntry( application, this, reference );
      // createEntry may return null, and such mails are left out of the result.
      if ( entry != null ) {
        sorted.put( timestamp, entry );
      }

    }

    return new ArrayList<>( sorted.values() );

  }

  
  @Override
  public java.util.Date findEarliestOverdue() {
    
    // Only the first mail of the oldest-first unread list is read, so the result is the oldest
    // unread timestamp, or null when nothing is unread.
    Collection<MailReference> mails = inbox.getUnreadMails( application, MailFolder.MailSorting.OLDEST_FRIST );
    for ( MailReference reference : mails ) {
      return reference.getTimestamp();
    }
    
    return null;
    
  }
  
  
  @Override
  public boolean getSupportsNewEntry() {
    return mailServer.getConfig().isFullMailer();
  }
  
  @Override
  public void createNew( DateTime date, String context ) {

    // The new draft gets the context as both subject and text and is scheduled for the given date;
    // a failure to open it is displayed instead of thrown.
    PersistentMail mail = PersistentMail.createNew( application, (byte) 1, "DRAFTS" );
    mail.setSubject( context );
    mail.setText( context );
    mail.setScheduled( date );

    try {
      application.show( mail.getDocument() );
    } catch ( ApplicationException ex ) {
      application.show( ex );
    }
    
  }
  
  
  @Override
  public boolean getSupportsAutoClose() {
    return true;
  }
  
  
  @Override
  public void actionPerformed( java.awt.event.ActionEvent actionEvent ) throws Exception {
    
    // The action command carries the mail id; a missing mail or denied access is shown in the
    // current view rather than propagated.
    String entryId = actionEvent.getActionCommand();
    try {
      application.show( mailServer.getMail( application, entryId ).getDocument() );
    } catch ( DataNotFoundException ex ) {
      application.getCurrentView().show( ex );      
    } catch ( AccessException ex ) {
      application.getCurrentView().show( ex );
    }

  }
  
  
  public BsmMailer getMailServer() {
    return mailServer;
  }
  
}
