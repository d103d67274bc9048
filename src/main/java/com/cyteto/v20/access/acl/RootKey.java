package com.cyteto.v20.access.acl;

import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;

import java.io.Serializable;

/**
 * The top of all access control keys. It has no parent, so it does not show up in the paths built
 * from keys.
 */
public final class RootKey implements AccessControlKey, Serializable {

  private static final long serialVersionUID = 1L;

  public static final RootKey ROOT = new RootKey();

  private static final LocalizedString DESCRIPTION = new LocalizedString( "ACL", "Root of all access control keys");


  private RootKey() {
  }


  @Override
  public String getName() {
    return "root";
  }


  @Override
  public AccessControlKey getParent() {
    return null;
  }


  @Override
  public LocalizeableObject getDescription() {
    return DESCRIPTION;
  }


  private Object readResolve() {
    return ROOT;
  }
}
