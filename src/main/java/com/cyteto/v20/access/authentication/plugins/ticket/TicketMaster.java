package com.cyteto.v20.access.authentication.plugins.ticket;

import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.User;
import com.cyteto.v20.access.authentication.AuthenticationPluginConfig;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.ShellApplication;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.util.DateTime;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Date;

/**
 * Keeps the one-time login tickets in the datastore "TicketMaster". A ticket is a random text
 * bound to one user; redeeming it deletes it, and a ticket older than the plugin's maxTicketAge
 * (minutes, 0 for no limit) is refused.
 */
public class TicketMaster implements ServerComponent {

  private static final SecureRandom RANDOM = new SecureRandom();

  private final AccessManager accessManager;

  private Application application;


  public TicketMaster( AccessManager accessManager ) {
    this.accessManager = accessManager;
  }


  private synchronized Application getApplication() {
    if ( application == null ) {
      application = new ShellApplication();
    }
    return application;
  }


  private Datastore getDatastore() {
    return getApplication().getDatastore( TicketMasterTemplates.DATASTORE_NAME );
  }


  /**
   * Stores a new ticket for the user and returns its text.
   */
  public String createTicket( User user ) throws DatastoreException {
    byte[] bytes = new byte[32];
    RANDOM.nextBytes( bytes );
    String ticket = Base64.getUrlEncoder().withoutPadding().encodeToString( bytes );

    Datastore datastore = getDatastore();
    DocumentTemplate template = Templates.getGlobalTemplate( TicketMasterTemplates.DATASTORE_NAME, TicketMasterTemplates.TEMPLATE_NAME );
    Document document = template.createNew( getApplication(), datastore, user.getClientId() );
    document.setValue( "Ticket", ticket );
    document.setValue( "ClientId", user.getClientId() );
    document.setValue( "UserId", user.getId().intValue() );
    document.setValue( "Login", user.getLogin() );
    document.setValue( "Created", new Value( new DateTime( new Date() ) ) );
    datastore.insert( document );
    return ticket;
  }


  /**
   * The number of stored tickets of the user.
   */
  public int countTickets( User user ) {
    Query query = createQuery();
    query.add( "ClientId", "=", new Value( user.getClientId() ) );
    query.add( "UserId", "=", new Value( user.getId().intValue() ) );
    return getDatastore().query( query ).getDocumentCount();
  }


  /**
   * The active user the ticket was made for, in the given client, or null for an unknown, expired
   * or foreign ticket. A found ticket is deleted in any case, so it works only once.
   */
  public User redeem( String ticket, String clientId ) {
    if ( ticket == null || ticket.isEmpty() ) {
      return null;
    }
    Query query = createQuery();
    query.add( "Ticket", "=", new Value( ticket ) );
    Datastore datastore = getDatastore();
    CollectionDocument found = datastore.query( query );
    if ( found.getDocumentCount() != 1 ) {
      return null;
    }
    Document document = found.getDocument( 0 );
    try {
      datastore.delete( document, null );
    }
    catch ( DatastoreException ex ) {
      // A ticket that cannot be deleted could be used again, so it is refused.
      BsmLogger.log( "Cannot delete login ticket", ex );
      return null;
    }
    if ( isExpired( document ) || !clientId.equals( document.stringValue( "ClientId" ) ) ) {
      return null;
    }
    User user = accessManager.getUserById( clientId, document.intValue( "UserId" ) );
    return user != null && user.getActive() ? user : null;
  }


  /**
   * Deletes all expired tickets.
   */
  public void removeExpired() {
    Datastore datastore = getDatastore();
    CollectionDocument all = datastore.query( createQuery() );
    for ( int i = 0; i < all.getDocumentCount(); i++ ) {
      Document document = all.getDocument( i );
      if ( isExpired( document ) ) {
        try {
          datastore.delete( document, null );
        }
        catch ( DatastoreException ex ) {
          BsmLogger.log( "Cannot delete expired login ticket", ex );
        }
      }
    }
  }


  private static boolean isExpired( Document document ) {
    AuthenticationPluginConfig config = TicketMasterDatastoreConfiguration.getPluginConfig();
    int maxAge = config == null ? 0 : config.getMaxTicketAge();
    if ( maxAge <= 0 ) {
      return false;
    }
    DateTime created = document.dateValue( "Created" );
    if ( created == null || created.isNull() ) {
      return true;
    }
    return System.currentTimeMillis() - created.getTime().getTime() > maxAge * 60_000L;
  }


  private static Query createQuery() {
    Query query = new Query();
    query.setDocumentType( TicketMasterTemplates.TEMPLATE_NAME );
    query.setAccessControl( false );
    return query;
  }

}
