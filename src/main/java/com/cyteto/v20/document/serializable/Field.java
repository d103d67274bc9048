package com.cyteto.v20.document.serializable;

import java.util.ArrayList;
import java.util.List;

/**
 * A field of a serializable document: its name, properties and either a value as text or, for
 * collections, its entries.
 */
public class Field {

  private String name;
  private String value;
  private Properties properties = new Properties();
  private List<CollectionEntry> collectionEntries = new ArrayList<CollectionEntry>();

  public Field( String name ) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }

  public void setValue( String value ) {
    this.value = value;
  }

  public Properties getProperties() {
    return properties;
  }

  public void addProperty( Property property ) {
    properties.add( property );
  }

  public List<CollectionEntry> getCollectionEntries() {
    return collectionEntries;
  }

  public void addCollectionEntry( CollectionEntry entry ) {
    collectionEntries.add( entry );
  }

}
