package com.cyteto.v20.mail.mail2;

import com.cyteto.v20.access.User;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.Translator;

import javax.mail.Message;

public interface MailRecipient {

  
  public boolean isInternal();
  
  public String getEMailAddress();

  public User getUser();

  /**
   * This overloads rather than overrides Object.equals, so collections comparing with
   * equals(Object) do not use it.
   */
  public boolean equals( MailRecipient otherRecipient );
  
  public Value getPersistentAddress();
  
  public String getCaption( Translator translator );

  
  public static enum Type {
    TO, CC, BCC;

    public Message.RecipientType toRecipientType() {
      switch ( this ) {
        case TO:
          return Message.RecipientType.TO;
        case CC:
          return Message.RecipientType.CC;
        case BCC:
          return Message.RecipientType.BCC;
        // Falls back to TO.
        default:
          return Message.RecipientType.TO;
      }
    }
    
  }
  
  
  /**
   * Implementations that do not override getType and setType always report TO, whatever type is
   * set.
   */
  public default Type getType() {
    return Type.TO;
  }
  
  
  /**
   * This property can be ignored by most mail recipient implementations (e.g. when this
   * recipient is used as a sender).
   * 
   * @param newType
   */
  public default void setType( Type newType ) { }
  

}
