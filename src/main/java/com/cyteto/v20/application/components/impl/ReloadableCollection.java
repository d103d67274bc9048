package com.cyteto.v20.application.components.impl;

import com.cyteto.v20.application.components.Reloadable;
import com.cyteto.v20.document.ValueList;

/**
 * A collection that is registered in the server collection manager and fills itself again each
 * time the manager reloads, so it survives the reload of the "Collections" datastore.
 */
public abstract class ReloadableCollection extends ValueList implements Reloadable {

  private static final long serialVersionUID = 1L;

}
