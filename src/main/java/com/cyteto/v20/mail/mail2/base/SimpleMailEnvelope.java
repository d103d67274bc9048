/*
 * Keeps an envelope entirely in memory: the sender from the constructor, optional from and
 * reply-to, and separate lists for recipients, cc and bcc. The getters hand out the lists as
 * arrays. Adding to cc or bcc also changes the type stored on the recipient object itself.
 */
package com.cyteto.v20.mail.mail2.base;

import com.cyteto.v20.mail.mail2.MailEnvelope;
import com.cyteto.v20.mail.mail2.MailRecipient;

import java.util.ArrayList;
import java.util.List;

/**
 * Envelope kept in memory. From and reply-to stay null unless set.
 */
public class SimpleMailEnvelope implements MailEnvelope {

  private MailRecipient sender;

  private MailRecipient from;

  private MailRecipient replyTo;

  private List<MailRecipient> recipients = new ArrayList<>();

  private List<MailRecipient> cc = new ArrayList<>();

  private List<MailRecipient> bcc = new ArrayList<>();


  /**
   * @param sender
   */
  public SimpleMailEnvelope( MailRecipient sender ) {
    this.sender = sender;
  }


  @Override
  public MailRecipient[] getRecipients() {
    // A new array is built on each call, so changing it does not change the list.
    return recipients.toArray( new MailRecipient[recipients.size()] );
  }

  @Override
  public void addRecipient( MailRecipient newRecipient ) {
    // Unlike addCC and addBCC, this leaves the recipient's type as it is.
    recipients.add( newRecipient );
  }

  @Override
  public MailRecipient[] getCC() {
    return cc.toArray( new MailRecipient[cc.size()] );
  }

  @Override
  public void addCC( MailRecipient newCc ) {
    // The recipient object passed in is marked CC, so an object added in more than one place keeps
    // only the last type set.
    newCc.setType( MailRecipient.Type.CC );
    cc.add( newCc );
  }

  @Override
  public MailRecipient[] getBCC() {
    return bcc.toArray( new MailRecipient[bcc.size()] );
  }

  @Override
  public void addBCC( MailRecipient newBcc ) {
    newBcc.setType( MailRecipient.Type.BCC );
    bcc.add( newBcc );
  }

  @Override
  public MailRecipient getSender() {
    return sender;
  }

  @Override
  public void setSender( MailRecipient sender ) {
    this.sender = sender;
  }

  @Override
  public void setReplyTo( MailRecipient replyTo ) {
    this.replyTo = replyTo;
  }

  @Override
  public MailRecipient getReplyTo() {
    return replyTo;
  }

  @Override
  public MailRecipient getFrom() {
    return from;
  }

  @Override
  public void setFrom( MailRecipient from ) {
    this.from = from;
  }

  @Override
  public void clearRecipients() {
    // Only the three recipient lists are emptied; sender, from and reply-to stay.
    recipients.clear();
    cc.clear();
    bcc.clear();
  }

}
