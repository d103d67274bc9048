package com.cyteto.v20.application.action;

import com.cyteto.v20.datastore.DatastoreType;
import com.cyteto.v20.datastore.impl.SnapshotDatastoreConfiguration;

/**
 * Configuration of the datastore "Action", in which {@link ActionPersister} keeps the actions
 * (folder "actions").
 */
public class ActionDatastoreConfiguration extends SnapshotDatastoreConfiguration {

  private static final long serialVersionUID = 1L;

  public ActionDatastoreConfiguration () {

    setName ( ActionTemplates.DATASTORE_NAME );
    setPath( "actions" );
    setUseCache ( true );
    setType ( DatastoreType.XML );
    setMultiClientDatastore( true );

  }

}
