/*
 * Holds one piece of mail content, keyed by recipient, subject and sub-title, with an ordered list
 * of parts. Instances come only from create, and the add methods append text, document links or
 * filesets to the parts. CollectedMails.add(MailContent) takes such an object as a whole.
 */
package com.cyteto.v20.timedaction;

import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.util.Fileset;

import java.util.ArrayList;
import java.util.List;

public class MailContent {

  private MailRecipient recipient;
  private String subject;
  private String subTitle;
  
  public static MailContent create( 
    MailRecipient recipient, 
    String subject, 
    String subTitle ) {
    return new MailContent( recipient, subject, subTitle );
  }
  
  /**
   * Parts keep the order of the add calls and mix Strings, DocumentLinks and Filesets, so readers
   * must check each element's type.
   */
  private List<Object> parts = new ArrayList<Object>();
  
  private MailContent(
    MailRecipient recipient, 
    String subject, 
    String subTitle ) {
    
    this.recipient = recipient;
    this.subject = subject;
    this.subTitle = subTitle;
  }
  
  /**
   * Returns this so that calls can be chained, e.g. create(r, s, t).add("intro").add(files) yields
   * two parts in that order.
   */
  public MailContent add( String text ) {
    parts.add( text );
    return this;
  }
  
  public MailContent add( DocumentLink reference ) {
    parts.add( reference );
    return this;
  }
  
  public MailContent add( Fileset files ) {
    parts.add( files );
    return this;
  }
  
  public MailRecipient getRecipient() {
    return recipient;
  }
  
  public String getSubject() {
    return subject;
  }
  
  public String getSubTitle() {
    return subTitle;
  }
  
  /**
   * Returns the internal list itself, so a caller's changes to it show in this object.
   */
  public List<Object> getParts() {
    return parts;
  }
  
}
