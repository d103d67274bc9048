/*
 * Server component that passes document created, changed and deleted notifications on to each
 * registered DatastoreListener, in the order the WeakArray iterates them. It caches a static
 * instance: the constructor sets it, reload() clears it, and getInstance() fills it on demand by
 * looking the component up on the server.
 */
package com.cyteto.v20.datastore.event;

import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.util.collections.WeakArray;

/**
 * Server component that fires events whenever a datastore is manipulated and
 * broadcast to registered listeners.
 */
public class DatastoreEventManager implements ServerComponent {


  private final WeakArray<DatastoreListener> listeners = new WeakArray<>();

  private static DatastoreEventManager instance;


  public DatastoreEventManager() {

    instance = this;

  }

  public void addListener( DatastoreListener listener ) {

    listeners.add( listener );

  }

  protected boolean contains( DatastoreListener listener ) {
    return listeners.contains( listener );
  }


  @Override
  public void reload() {

    // Clearing the cache makes the next getInstance() fetch whichever component the server holds
    // after the reload.
    instance = null;

  }
  
  
  public void wasCreated( Document document ) {
    
    for ( DatastoreListener listener : listeners ) {
      listener.wasCreated( document );
    }
    
  }


  public void wasChanged( Document document ) {
    
    for ( DatastoreListener listener : listeners ) {
      listener.wasChanged( document );
    }
    
  }


  public void wasDeleted( Document document ) {
    
    for ( DatastoreListener listener : listeners ) {
      listener.wasDeleted( document );
    }
    
  }


  public static DatastoreEventManager getInstance() {
    
    if ( instance == null ) {
      instance = Server.getServer().getComponentOfType( DatastoreEventManager.class );
    }
    
    return instance;

  }

}
