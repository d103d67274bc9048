package com.cyteto.v20.document.serializable;

/**
 * One entry of a collection field, with its own type name and its value as text.
 */
public class CollectionEntry {

  private String type;
  private String value;

  public CollectionEntry( String type, String value ) {
    this.type = type;
    this.value = value;
  }

  public String getType() {
    return type;
  }

  public String getValue() {
    return value;
  }

}
