/*
 * Defines the credential with id "DataProtection" and a localized name, with one shared instance
 * in CREDENTIAL.
 */
package com.cyteto.v20.gui.util;

import com.cyteto.v20.access.acl.Credential;
import com.cyteto.v20.locale.Loc;

public class DataProtectionCredential extends Credential {
  public static final DataProtectionCredential CREDENTIAL = new DataProtectionCredential();
  
  public DataProtectionCredential() {
    super ("DataProtection", Loc.name ("Privacy and data protection"));
  }
}
