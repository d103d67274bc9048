package com.cyteto.v20.gui.layouts;

import com.cyteto.v20.access.acl.Credential;
import com.cyteto.v20.locale.Loc;

/**
 * Grants editing the form layout of documents.
 */
public class FormLayouterCredential extends Credential {
  /**
   * Shared instance, named FormLayouter with a localized caption.
   */
  public static final FormLayouterCredential CREDENTIAL = new FormLayouterCredential();

  public FormLayouterCredential() {
    super ("FormLayouter", Loc.name ("Edit form layout"));
  }
}
