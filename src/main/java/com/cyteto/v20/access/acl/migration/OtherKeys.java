package com.cyteto.v20.access.acl.migration;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.access.acl.RootKey;
import com.cyteto.v20.access.acl.base.SimpleKey;
import com.cyteto.v20.locale.LocalizedString;

/**
 * Keys for actions whose names have no dotted path; the ACL tree shows them below "other".
 */
public class OtherKeys {

  public static final AccessControlKey OTHER = new SimpleKey(
    RootKey.ROOT,
    "other",
    new LocalizedString( "ACL", "Other actions")
  );
}
