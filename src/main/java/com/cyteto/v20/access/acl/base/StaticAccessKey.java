package com.cyteto.v20.access.acl.base;

import com.cyteto.v20.access.acl.RootKey;
import com.cyteto.v20.locale.LocalizedString;

/**
 * Key with a fixed access level and no stored entry. The access control list answers its level
 * directly instead of looking up an action.
 */
public class StaticAccessKey extends SimpleKey {

  private static final long serialVersionUID = 1L;

  /**
   * For entries that every user may see and use (level 5).
   */
  public static final StaticAccessKey ALL_RIGHTS_KEY = new StaticAccessKey(
    "allRights",
    new LocalizedString( "ACL", "All rights"),
    (byte)5
  );

  private final byte accessLevel;


  public StaticAccessKey( String name, LocalizedString description, byte accessLevel) {
    super( RootKey.ROOT, name, description);
    this.accessLevel = accessLevel;
  }


  public byte getAccessLevel() {
    return accessLevel;
  }
}
