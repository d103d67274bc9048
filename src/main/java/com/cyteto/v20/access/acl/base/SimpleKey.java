/*
 * Holds the parent, name and description given at construction and returns them unchanged, without
 * checking any of them. A null parent makes the key a top key, and AclUtils.getPath leaves such a
 * key out of the names it builds.
 */
package com.cyteto.v20.access.acl.base;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.locale.LocalizeableObject;

import java.io.Serializable;

/**
 * Key given by its parent, its name and a description.
 */
public class SimpleKey implements AccessControlKey, Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Fixed at construction, so the key's place in the tree cannot change afterwards.
   */
  private final AccessControlKey   parent;
  private final String             name;
  private final LocalizeableObject description;


  public SimpleKey( AccessControlKey parent, String name, LocalizeableObject description) {
    this.parent = parent;
    this.name = name;
    this.description = description;
  }


  @Override
  public String getName() {
    return name;
  }


  @Override
  public AccessControlKey getParent() {
    return parent;
  }


  @Override
  public LocalizeableObject getDescription() {
    return description;
  }
}
