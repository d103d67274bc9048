package com.cyteto.v20.application.components;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.ValueList;

/**
 * A collection that belongs to one session. It is registered under its name in the collection
 * manager of its application when created.
 */
public class SimpleApplicationCollection extends ValueList implements RegisteredCollection, ApplicationComponent {

  private static final long serialVersionUID = 1L;

  private final String collectionName;


  public SimpleApplicationCollection( Application application, String collectionName ) {
    super( application );
    this.collectionName = collectionName;
    application.getCollectionManager().put( collectionName, this );
  }


  @Override
  public String getCollectionName() {
    return collectionName;
  }

}
