/*
 * Describes a named source of mail recipients whose entries are loaded for a given application.
 */
package com.cyteto.v20.mail.mail2;

import com.cyteto.v20.application.Application;

import java.util.List;

public interface Addressbook {

  public String getName();
  
  public List<MailRecipient> getEntries( Application application );
  
  public boolean getInternalRecipients();
  
  public String getDocumentType();
  
}
