/*
 * Defines the credential with id "Support" and a localized name, shared through the CREDENTIAL
 * instance.
 */
package com.cyteto.v20.gui.util;

import com.cyteto.v20.access.acl.Credential;
import com.cyteto.v20.locale.Loc;

public class SupportCredential extends Credential {
  public static final SupportCredential CREDENTIAL = new SupportCredential();
  
  public SupportCredential() {
    super ("Support", Loc.name ("Support features"));
  }
}
