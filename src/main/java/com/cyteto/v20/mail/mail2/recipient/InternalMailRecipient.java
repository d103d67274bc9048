package com.cyteto.v20.mail.mail2.recipient;

import com.cyteto.v20.access.User;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.mail.mail2.MailRecipient;

/**
 * A user of the system; the mail goes into the user's inbox. It is stored under the user's name.
 */
public class InternalMailRecipient implements MailRecipient {

  private User user;

  private Type type = Type.TO;


  /**
   * @param user
   */
  public InternalMailRecipient( User user ) {
    this.user = user;
  }


  @Override
  public boolean isInternal() {
    return true;
  }

  @Override
  public String getEMailAddress() {
    return user == null ? null : user.getEmail();
  }

  @Override
  public User getUser() {
    return user;
  }

  @Override
  public boolean equals( MailRecipient otherRecipient ) {
    return otherRecipient != null
        && otherRecipient.isInternal()
        && user != null
        && user.equals( otherRecipient.getUser() );
  }

  @Override
  public Value getPersistentAddress() {
    return new Value( user == null ? null : user.getName() );
  }

  /**
   * The description of the user, or the name when there is none.
   */
  @Override
  public String getCaption( Translator translator ) {
    if ( user == null ) {
      return null;
    }
    String description = user.getDescription();
    return description == null || description.trim().isEmpty() ? user.getName() : description;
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
