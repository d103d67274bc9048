package com.cyteto.v20.application.components.impl;

import com.cyteto.v20.application.components.Reloadable;
import com.cyteto.v20.application.components.ServerComponent;

import org.picocontainer.ComponentAdapter;
import org.picocontainer.defaults.DecoratingComponentAdapter;

/**
 * Keeps one instance of its component, like a caching adapter, and takes part in the reload of
 * the container: an instance that is {@link Reloadable} or a {@link ServerComponent} reloads
 * itself, any other instance is dropped, so the next lookup creates it anew from the current
 * configuration.
 */
public class ReloadableComponentAdapter extends DecoratingComponentAdapter {

  private static final long serialVersionUID = 1L;

  private transient Object instance;


  public ReloadableComponentAdapter( ComponentAdapter delegate ) {
    super( delegate );
  }


  @Override
  public synchronized Object getComponentInstance() {
    if ( instance == null ) {
      instance = super.getComponentInstance();
    }
    return instance;
  }


  public synchronized void reload() {
    if ( instance instanceof Reloadable ) {
      ( (Reloadable) instance ).reload();
    }
    else if ( instance instanceof ServerComponent ) {
      ( (ServerComponent) instance ).reload();
    }
    else {
      instance = null;
    }
  }

}
