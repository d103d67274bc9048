package com.cyteto.v20.application.components;

import com.cyteto.v20.application.ServerCollectionManager;
import com.cyteto.v20.application.components.impl.ReloadableCollection;

/**
 * A server collection whose values are added by its creator, usually in the constructor of a
 * subclass. It registers itself under its name in the collection manager when created, and keeps
 * its values over a reload of the manager.
 */
public class SimpleServerCollection extends ReloadableCollection {

  private static final long serialVersionUID = 1L;


  public SimpleServerCollection( ServerCollectionManager serverCollectionManager, String name ) {
    serverCollectionManager.setCollection( name, this );
  }


  /**
   * The values were given by the creator and do not depend on any configuration, so there is
   * nothing to read again.
   */
  @Override
  public void reload() {
  }

}
