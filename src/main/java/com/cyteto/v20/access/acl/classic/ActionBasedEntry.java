package com.cyteto.v20.access.acl.classic;

import com.cyteto.v20.access.acl.AccessControlEntry;
import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.application.Action;

import java.io.Serializable;

/**
 * Entry backed by an action: the access level is the action's access rights, so changes to the
 * action show at once.
 */
public class ActionBasedEntry implements AccessControlEntry, Serializable {

  private static final long serialVersionUID = 1L;

  private final AccessControlKey key;
  private final Action           action;


  public ActionBasedEntry( AccessControlKey key, Action action) {
    this.key = key;
    this.action = action;
  }


  @Override
  public byte getAccess() {
    return action.getAccessRights();
  }
}
