package com.cyteto.v20.mail.gui;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.mail.cache.MailFolderCache;

/**
 * The notice about new mails in the inbox of the session's user.
 */
public class MailMessage implements ApplicationComponent {

  private Application application;

  private MailFolderCache mailFolderCache;


  public MailMessage( Application application, MailFolderCache mailFolderCache ) {
    this.application = application;
    this.mailFolderCache = mailFolderCache;
  }


  /**
   * @return e.g. "3 new messages", or null when there is no unread mail
   */
  public LocalizedString getMessage() {
    int unread = mailFolderCache.getInbox( application ).getUnreadCount( application );
    if ( unread <= 0 ) {
      return null;
    }
    return unread == 1 ?
        Loc.local( "Mail", "1 new message" ) :
        Loc.local( "Mail", "$0 new messages", unread );
  }


  public LocalizedString getNoMailMessage() {
    return Loc.local( "Mail", "No new messages" );
  }

}
