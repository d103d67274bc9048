package com.cyteto.v20.multiclient;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.application.components.impl.ApplicationFactory;
import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.multiclient.impl.AllClients;
import com.cyteto.v20.multiclient.impl.DocumentBasedClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Registry of the clients of the server: the client documents (type and fields as set in the
 * {@link ClientManagerConfig}) of the "Default" datastore, read on first use and on reload. It also
 * holds the number of clients the license allows (0 for no limit) and initializes or deletes the
 * data of a client in the multi-client datastores.
 */
public class ClientManager implements ServerComponent {

  /**
   * Datastores without stored data of their own; they are never initialized per client.
   */
  public static final Set<String> VIRTUAL_DATASTORES =
      Collections.unmodifiableSet( new HashSet<String>( Arrays.asList( "Temp", "Config", "Memory" ) ) );

  /**
   * Whether SQL tables of multi-client datastores are migrated to the multi-client layout
   * automatically (system property bsm.multiclient.autoMigration, default on).
   */
  public static final boolean AUTO_MIGRATION =
      Boolean.parseBoolean( System.getProperty( "bsm.multiclient.autoMigration", "true" ) );

  private static ClientManager instance;

  private final ApplicationFactory applicationFactory;

  private ClientManagerConfig config;

  private int licenses;

  private Map<String, Client> clients;

  private final Map<String, Boolean> initialized = new HashMap<String, Boolean>();

  public ClientManager( ApplicationFactory applicationFactory ) {
    this.applicationFactory = applicationFactory;
    instance = this;
  }

  public static ClientManager getInstance() {
    if( instance == null )
      instance = Server.getServer().getComponentOfType( ClientManager.class );
    return instance;
  }

  public ClientManagerConfig getConfig() {
    if( config == null )
      config = ClientManagerConfig.getInstance();
    return config;
  }

  public void setConfig( ClientManagerConfig config ) {
    this.config = config;
    reload();
  }

  public boolean getMultiClientEnabled() {
    return getConfig().getMultiClientEnabled();
  }

  /**
   * @return the number of clients the license allows to log in; 0 for no limit
   */
  public int getLicenses() {
    return licenses;
  }

  public void setLicenses( int licenses ) {
    this.licenses = licenses;
  }

  /**
   * Drops the known clients; they are read again on the next request.
   */
  @Override
  public synchronized void reload() {
    clients = null;
    initialized.clear();
  }

  private synchronized Map<String, Client> getClientMap() {
    if( clients == null ) {
      Map<String, Client> result = new LinkedHashMap<String, Client>();
      if( getMultiClientEnabled() ) {
        ClientManagerConfig config = getConfig();
        Query query = Query.create( false, config.getClientDocumentType() );
        query.setClientAccess( AllClients.ALL_CLIENTS );
        CollectionDocument documents = applicationFactory.create( "0" ).perform( query, "Default" );
        for( Document document : documents ) {
          Client client = new DocumentBasedClient( document, config );
          if( client.getId() != null )
            result.put( client.getId(), client );
        }
      }
      clients = result;
    }
    return clients;
  }

  /**
   * @return the client of the given id, or null if there is no such client
   */
  public Client get( String clientId ) {
    return clientId == null ? null : getClientMap().get( clientId.trim() );
  }

  public Collection<Client> getClients() {
    return new ArrayList<Client>( getClientMap().values() );
  }

  /**
   * @param initClientOnly only the datastores configured to be initialized for new clients
   * @return the datastores that keep the data of each client apart
   */
  public Iterator<Datastore> getMultiClientDatastores( boolean initClientOnly ) {
    List<Datastore> result = new ArrayList<Datastore>();
    for( Datastore datastore : applicationFactory.create( "0" ).getDatastores().getAll() ) {
      if( datastore.getConfig().getMultiClientDatastore()
          && ( !initClientOnly || datastore.getConfig().getInitClient() ) )
        result.add( datastore );
    }
    return result.iterator();
  }

  /**
   * A client is initialized when all datastores checked by
   * {@link Client#figureDatastoresInitialized()} hold its data. The answer is kept until reload
   * or until the client is initialized or deleted here.
   */
  public synchronized boolean isInitialized( Client client ) {
    Boolean result = initialized.get( client.getId() );
    if( result == null ) {
      result = client.figureDatastoresInitialized() == null;
      initialized.put( client.getId(), result );
    }
    return result;
  }

  /**
   * Copies the data of the template client into each multi-client datastore of the client.
   * Without force, datastores already initialized for the client are left alone and noted in the
   * log as errors.
   */
  public void initializeClient( Client client, Client template, MemoryLog log, boolean force ) {
    Iterator<Datastore> i = getMultiClientDatastores( true );
    while( i.hasNext() ) {
      Datastore datastore = i.next();
      if( VIRTUAL_DATASTORES.contains( datastore.getName() ) )
        continue;
      if( !force && datastore.isInitializedForClient( client, false ) ) {
        log.log( LogLevel.ERROR, new LocalizedString( "MultiClient", "Datastore '$0' is already initialized", datastore.getName() ) );
        continue;
      }
      datastore.initialize( client, template, log );
    }
    synchronized( this ) {
      initialized.remove( client.getId() );
    }
  }

  /**
   * Deletes the data of the client in all multi-client datastores; failures are logged.
   */
  public void deleteClientData( Client client, MemoryLog log ) {
    Iterator<Datastore> i = getMultiClientDatastores( false );
    while( i.hasNext() ) {
      Datastore datastore = i.next();
      if( VIRTUAL_DATASTORES.contains( datastore.getName() ) )
        continue;
      try {
        datastore.deleteClientData( client );
        log.log( LogLevel.INFO, new LocalizedString( "MultiClient", "Data of datastore '$0' deleted", datastore.getName() ) );
      }
      catch( DatastoreException ex ) {
        log.log( LogLevel.ERROR, new LocalizedString( "MultiClient", "Error while deleting data of datastore '$0'", datastore.getName() ), ex );
      }
    }
    synchronized( this ) {
      initialized.remove( client.getId() );
    }
  }

}
