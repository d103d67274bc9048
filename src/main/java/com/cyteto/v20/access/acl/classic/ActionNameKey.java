package com.cyteto.v20.access.acl.classic;

import com.cyteto.v20.access.acl.base.SimpleKey;
import com.cyteto.v20.locale.LocalizeableObject;

/**
 * Key whose name is exactly the name of an action, not a path; ActionBasedACL looks the action up
 * by this name as it stands.
 */
public class ActionNameKey extends SimpleKey {

  private static final long serialVersionUID = 1L;


  public ActionNameKey( String actionName, LocalizeableObject description) {
    super( ActionBasedACL.ACTION_NAME_KEYS, actionName, description);
  }
}
