package com.cyteto.v20.application.components;

/**
 * Something that is published as a named collection in the collection manager.
 */
public interface RegisteredCollection {

  String getCollectionName();

}
