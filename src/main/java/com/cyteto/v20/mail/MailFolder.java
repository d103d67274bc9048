package com.cyteto.v20.mail;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryIterator;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.mail.mail2.MailReference;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A folder of the mails of one user, e.g. INBOX or SENT. It keeps references to its mails, read
 * from the "Mail" datastore on reload.
 */
public class MailFolder {

  /**
   * Order of the mails by their timestamp.
   */
  public static enum MailSorting {
    NEWEST_FIRST, OLDEST_FRIST
  }


  private Application application;

  private String name;

  private Map<String, MailReference> mails;


  /**
   * @param application the session of the owner
   * @param name the folder name
   * @param load true to read the mails now, false to read them on first use
   */
  public MailFolder( Application application, String name, boolean load ) {
    this.application = application;
    this.name = name;
    if ( load ) {
      reload( application );
    }
  }


  public String getName() {
    return name;
  }


  /**
   * The translated folder name.
   */
  public String getCaption() {
    return Loc.local( "Mail", name ).toString( application );
  }


  /**
   * Reads the references of all mails of the user in this folder again.
   */
  public synchronized void reload( Application application ) {
    final Map<String, MailReference> loaded = new LinkedHashMap<>();
    Query query = new Query();
    query.setType( "Mail" );
    query.setAccessControl( false );
    query.add( Query.exp( "CurrentOwner", "=", new Value( application.getUser().getName() ) ) );
    query.add( Query.exp( "Folder", "=", new Value( name ) ) );
    Datastore datastore = application.getDatastore( "Mail" );
    datastore.query( query, new QueryIterator() {
      @Override
      public boolean iterate( Document document, boolean useAccessControl ) {
        MailReference reference = new MailReference( document );
        loaded.put( reference.getMailId(), reference );
        return true;
      }
    } );
    mails = loaded;
  }


  private synchronized Map<String, MailReference> getMap( Application application ) {
    if ( mails == null ) {
      reload( application );
    }
    return mails;
  }


  /**
   * @param sorting the order, or null for the order of reading
   */
  public synchronized Collection<MailReference> getMails( Application application, MailSorting sorting ) {
    return sort( new ArrayList<>( getMap( application ).values() ), sorting );
  }


  public synchronized Collection<MailReference> getUnreadMails( Application application, MailSorting sorting ) {
    List<MailReference> unread = new ArrayList<>();
    for ( MailReference reference : getMap( application ).values() ) {
      if ( !reference.getRead() ) {
        unread.add( reference );
      }
    }
    return sort( unread, sorting );
  }


  public synchronized int getUnreadCount( Application application ) {
    return getUnreadMails( application, null ).size();
  }


  public synchronized int size( Application application ) {
    return getMap( application ).size();
  }


  /**
   * Takes over a saved mail: kept when it lies in this folder, dropped otherwise.
   */
  public synchronized void update( MailReference reference ) {
    if ( mails == null ) {
      return;
    }
    if ( name.equals( reference.getFolder() ) ) {
      mails.put( reference.getMailId(), reference );
    } else {
      mails.remove( reference.getMailId() );
    }
  }


  /**
   * Drops a deleted mail.
   */
  public synchronized void remove( String mailId ) {
    if ( mails != null ) {
      mails.remove( mailId );
    }
  }


  private static List<MailReference> sort( List<MailReference> references, MailSorting sorting ) {
    if ( sorting != null ) {
      Comparator<MailReference> byTime = Comparator.comparing( MailReference::getTimestamp,
          Comparator.nullsFirst( Comparator.<Date>naturalOrder() ) );
      references.sort( sorting == MailSorting.NEWEST_FIRST ? byTime.reversed() : byTime );
    }
    return references;
  }

}
