package com.cyteto.v20.datastore.event;

import com.cyteto.v20.document.Document;

/**
 * Is told by the {@link DatastoreEventManager} about documents that were created, changed or
 * deleted in a datastore.
 */
public interface DatastoreListener {

  public void wasCreated( Document document );

  public void wasChanged( Document document );

  public void wasDeleted( Document document );

}
