package com.cyteto.v20.application.components.impl;

import org.picocontainer.defaults.InstanceComponentAdapter;

/**
 * Holds a given instance which a reload of the container leaves as it is.
 */
public class NotReloadableComponentAdapter extends InstanceComponentAdapter {

  private static final long serialVersionUID = 1L;


  public NotReloadableComponentAdapter( Object key, Object instance ) {
    super( key, instance );
  }

}
