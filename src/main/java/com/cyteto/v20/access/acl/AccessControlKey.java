package com.cyteto.v20.access.acl;

import com.cyteto.v20.locale.LocalizeableObject;

/**
 * One node in the tree of access controlled things. The path of names from the top key down to a
 * key identifies the entry that holds its access rights.
 */
public interface AccessControlKey {

  /**
   * Name of this key, unique among the children of its parent.
   */
  String getName();

  /**
   * The key above this one, null for the top key.
   */
  AccessControlKey getParent();

  /**
   * Shown to administrators when an entry for this key is created.
   */
  LocalizeableObject getDescription();
}
