package com.cyteto.v20.access.acl;

/**
 * Stored access rights of one key.
 */
public interface AccessControlEntry {

  /**
   * The access level: at least 1 is visible, at least 3 is enabled (see Action.isVisible and
   * Action.isEnabled), 0 is no access.
   */
  byte getAccess();
}
