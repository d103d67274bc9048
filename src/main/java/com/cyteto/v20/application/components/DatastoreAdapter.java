/*
 * Deprecated pairing of a name with the Datastore it exposes.
 */
package com.cyteto.v20.application.components;

import com.cyteto.v20.datastore.Datastore;

@Deprecated
public interface DatastoreAdapter {

  public abstract String getName();

  public abstract Datastore getDatastore();

}
