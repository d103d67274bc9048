package com.cyteto.v20.mail.cache;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.mail.impl.Inbox;
import com.cyteto.v20.mail.mail2.MailReference;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Keeps the inbox of each session, so that menus, plug-ins and views of a session share one
 * inbox, and saved or deleted mails reach the inboxes of their owner.
 */
public class MailFolderCache implements ServerComponent {

  private final Map<Application, Inbox> inboxes = new WeakHashMap<>();


  public synchronized Inbox getInbox( Application application ) {
    Inbox inbox = inboxes.get( application );
    if ( inbox == null ) {
      inbox = new Inbox( application, null );
      inboxes.put( application, inbox );
    }
    return inbox;
  }


  /**
   * Passes a saved mail to the cached inboxes of its owner.
   */
  public void update( String owner, MailReference reference ) {
    for ( Inbox inbox : getInboxes( owner ) ) {
      inbox.update( reference );
    }
  }


  /**
   * Removes a deleted mail from the cached inboxes of its owner.
   */
  public void remove( String owner, String mailId ) {
    for ( Inbox inbox : getInboxes( owner ) ) {
      inbox.remove( mailId );
    }
  }


  private synchronized List<Inbox> getInboxes( String owner ) {
    List<Inbox> result = new ArrayList<>();
    for ( Map.Entry<Application, Inbox> entry : inboxes.entrySet() ) {
      Application application = entry.getKey();
      if ( application != null && application.getUser() != null && application.getUser().getName().equals( owner ) ) {
        result.add( entry.getValue() );
      }
    }
    return result;
  }

}
