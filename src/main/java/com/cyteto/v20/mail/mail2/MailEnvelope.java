/*
 * Describes a mail's addressing: recipient, CC and BCC lists that grow one address at a time, plus
 * single sender, from and reply-to addresses.
 */
package com.cyteto.v20.mail.mail2;

public interface MailEnvelope {

  public MailRecipient[] getRecipients();
  public void addRecipient( MailRecipient newRecipient );
  public MailRecipient[] getCC();
  public void addCC( MailRecipient newCc );
  public MailRecipient[] getBCC();
  public void addBCC( MailRecipient newBcc );

  public MailRecipient getSender();
  public void setSender( MailRecipient sender );
  
  public void setReplyTo( MailRecipient replyTo );
  public MailRecipient getReplyTo();
  
  public MailRecipient getFrom();
  public void setFrom( MailRecipient from );
  
  public void clearRecipients();
  
}
