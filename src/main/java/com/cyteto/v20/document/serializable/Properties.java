package com.cyteto.v20.document.serializable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The properties of a serializable document or field, in the order they were added.
 */
public class Properties {

  private List<Property> properties = new ArrayList<Property>();

  public void add( Property property ) {
    properties.add( property );
  }

  public Collection<Property> getProperties() {
    return properties;
  }

  public int size() {
    return properties.size();
  }

}
