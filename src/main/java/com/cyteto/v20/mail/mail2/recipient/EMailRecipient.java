/*
 * Recipient outside the system, known only by its trimmed address. The same address is its
 * persistent value and its caption, and it has no user. Its type starts as TO and is changed by an
 * envelope when it is added as CC or BCC.
 */
package com.cyteto.v20.mail.mail2.recipient;

import com.cyteto.v20.access.User;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.mail.mail2.MailRecipient;

/**
 * Recipient outside the system, known only by an e-mail address.
 */
public class EMailRecipient implements MailRecipient {

  private String email;

  private Type type = Type.TO;


  /**
   * @param email the address, with or without "mailto:"
   */
  public EMailRecipient( String email ) {
    // Only surrounding whitespace is removed; otherwise the address is kept exactly as given.
    this.email = email == null ? null : email.trim();
  }


  @Override
  public boolean isInternal() {
    return false;
  }

  @Override
  public String getEMailAddress() {
    return email;
  }

  @Override
  public User getUser() {
    return null;
  }

  /**
   * Addresses are compared without case.
   */
  @Override
  public boolean equals( MailRecipient otherRecipient ) {
    return otherRecipient != null
        && !otherRecipient.isInternal()
        && getEMailAddress() != null
        && getEMailAddress().equalsIgnoreCase( otherRecipient.getEMailAddress() );
  }

  @Override
  public Value getPersistentAddress() {
    // Subclasses that stand for an entity override this to store the entity link instead of the
    // address.
    return new Value( getEMailAddress() );
  }

  @Override
  public String getCaption( Translator translator ) {
    return getEMailAddress();
  }

  @Override
  public Type getType() {
    return type;
  }

  @Override
  public void setType( Type newType ) {
    type = newType;
  }

}
