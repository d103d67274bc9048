package com.cyteto.v20.access.acl;

import com.cyteto.v20.access.acl.base.SimpleKey;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;

/**
 * A named right, e.g. "Support" or a field's "Credentials" property, kept below the key
 * "credentials". Without a description the name serves as the key in the "ACL" bundle.
 */
public class Credential extends SimpleKey {

  private static final long serialVersionUID = 1L;

  public static final AccessControlKey CREDENTIALS = new SimpleKey(
    RootKey.ROOT,
    "credentials",
    new LocalizedString( "ACL", "Base for credentials")
  );


  public Credential( String name, LocalizeableObject description) {
    super( CREDENTIALS, name, description == null ? new LocalizedString( "ACL", name) : description);
  }
}
